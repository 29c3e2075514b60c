/*
 * Builds maps from key/value pairs, collections or existing maps, picking the result by entry
 * count: zero entries give C_2.d, one entry goes to an E_2 helper, and more fill a LinkedHashMap
 * in iteration order. j and l fill a caller-given destination through g and h, which put each
 * pair's a() as key and b() as value, so a later pair with an equal key overwrites an earlier one.
 */
package V3

import U3.l_2

internal abstract class F_2 : E_2() {

    companion object {
        @JvmStatic
        fun <K, V> d(): Map<K, V> {
            return y_2.n as Map<K, V>
        }

        @JvmStatic
        fun <K, V> e(vararg pairs: l_2<K, V>): Map<K, V> {
            // With no pairs nothing is allocated; otherwise the LinkedHashMap is sized by
            // C_2.a(pairs.size).
            return if (pairs.size > 0) l(pairs, LinkedHashMap<K, V>(C_2.a(pairs.size))) else C_2.d<K, V>()
        }

        @JvmStatic
        fun <K, V> f(map: Map<K, V>): Map<K, V> {
            val size = map.size
            if (size != 0) {
                if (size == 1) {
                    return E_2.c(map)
                }
                // Two or more entries return the same map object uncopied, unlike k, which passes
                // it to C_2.m.
                return map
            } else {
                return C_2.d<K, V>()
            }
        }

        @JvmStatic
        fun <K, V> g(map: MutableMap<in K, in V>, pairs: Iterable<l_2<K, V>>) {
            for (pair in pairs) {
                map.put(pair.a(), pair.b())
            }
        }

        @JvmStatic
        fun <K, V> h(map: MutableMap<in K, in V>, pairs: Array<out l_2<K, V>>) {
            for (pair in pairs) {
                map.put(pair.a(), pair.b())
            }
        }

        @JvmStatic
        fun <K, V> i(iterable: Iterable<l_2<K, V>>): Map<K, V> {
            if (iterable is Collection) {
                val size = iterable.size
                if (size != 0) {
                    if (size != 1) {
                        return j(iterable, LinkedHashMap<K, V>(C_2.a(iterable.size)))
                    } else {
                        // A single-element list is read by index and any other collection through
                        // its iterator, so no map is filled.
                        return E_2.b<K, V>(
                            if (iterable is List) iterable[0] else iterable.iterator().next()
                        )
                    }
                } else {
                    return C_2.d<K, V>()
                }
            }
            // A plain iterable's size is unknown, so pairs are gathered first and f then picks by
            // count; an empty sequence yields C_2.d, not the empty LinkedHashMap.
            return f(j(iterable, LinkedHashMap<K, V>()))
        }

        @JvmStatic
        fun <K, V, M : MutableMap<in K, in V>> j(iterable: Iterable<l_2<K, V>>, destination: M): M {
            g(destination, iterable)
            return destination
        }

        @JvmStatic
        fun <K, V> k(map: Map<K, V>): Map<K, V> {
            val size = map.size
            if (size != 0) {
                if (size != 1) {
                    return C_2.m(map)
                } else {
                    return E_2.c(map)
                }
            } else {
                return C_2.d<K, V>()
            }
        }

        @JvmStatic
        fun <K, V, M : MutableMap<in K, in V>> l(pairs: Array<out l_2<K, V>>, destination: M): M {
            h(destination, pairs)
            return destination
        }

        @JvmStatic
        fun <K, V> m(map: Map<out K, V>): MutableMap<K, V> {
            // Copies into a new LinkedHashMap, so writes to the result leave the source unchanged.
            return LinkedHashMap<K, V>(map)
        }
    }
}
