package V3

internal abstract class g_2 {

    companion object {
        // New array of the given size with the same component type as reference
        @JvmStatic
        fun <T> a(reference: Array<T>, size: Int): Array<T> {
            // Reflection keeps the runtime component type, so the cast back to Array<T> holds.
            return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
        }

        @JvmStatic
        fun b(toIndex: Int, size: Int) {
            // toIndex equal to size is allowed because it is an exclusive end.
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }
    }
}
