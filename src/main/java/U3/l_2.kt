/*
 * Keeps two values fixed at construction; a returns the first, b the second.
 */
package U3

internal class l_2<A, B>(private val first: A, private val second: B) {

    fun a(): A = first

    fun b(): B = second
}
