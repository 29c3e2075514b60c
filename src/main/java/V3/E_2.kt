package V3

import U3.l_2
import java.util.Collections

internal abstract class E_2 {

    companion object {
        // Read-only map of the single pair
        @JvmStatic
        fun <K, V> b(pair: l_2<K, V>): Map<K, V> {
            return Collections.singletonMap(pair.a(), pair.b())
        }

        // Read-only copy of a map that holds exactly one entry
        @JvmStatic
        fun <K, V> c(map: Map<out K, V>): Map<K, V> {
            // An empty map throws NoSuchElementException here, and any entries after the first are
            // dropped.
            val entry = map.entries.iterator().next()
            return Collections.singletonMap(entry.key, entry.value)
        }
    }
}
