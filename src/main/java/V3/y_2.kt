package V3

internal abstract class y_2 {

    companion object {
        // The one shared empty map
        @JvmField
        val n: Map<Any?, Any?> = emptyMap()
    }
}
