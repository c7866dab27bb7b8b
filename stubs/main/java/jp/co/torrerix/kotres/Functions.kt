// Stand-in for the outside library jp.co.torrerix.kotres: the two-argument forms of mp and ap
// (a file of their own, as their JVM signatures equal those of the infix forms).
package jp.co.torrerix.kotres

fun <A, B, E : Exception> mp(f: (A) -> B, a: Result<A, E>): Result<B, E> = f.mp(a)

fun <A, B, E : Exception> ap(f: Result<(A) -> B, E>, a: Result<A, E>): Result<B, E> = f.ap(a)
