package V3

internal abstract class C_2 {

    companion object {
        // Initial LinkedHashMap capacity that holds the given number of entries without a rehash
        // at the default load factor of 0.75
        @JvmStatic
        fun a(size: Int): Int {
            // Below 3, one more than the size: 2 entries give 3.
            if (size < 3) {
                return size + 1
            }
            // From 2^30 on, the capacity saturates at Int.MAX_VALUE.
            if (size < (1 shl 30)) {
                // 12 entries give 12 / 0.75 + 1 = 17.
                return (size / 0.75f + 1.0f).toInt()
            }
            return Int.MAX_VALUE
        }

        @JvmStatic
        fun <K, V> d(): Map<K, V> {
            // The shared empty map of y_2, cast unchecked to the caller's types.
            return y_2.n as Map<K, V>
        }

        @JvmStatic
        fun <K, V> m(map: Map<out K, V>): Map<K, V> {
            // A mutable copy that keeps the source's iteration order.
            return LinkedHashMap<K, V>(map)
        }
    }
}
