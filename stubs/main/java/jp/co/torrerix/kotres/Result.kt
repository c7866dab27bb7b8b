// Stand-in for the outside library jp.co.torrerix.kotres (a Result type), which can't be had:
// only the members the app calls, written from its callers.
package jp.co.torrerix.kotres

sealed class Result<out T, out E : Exception> {
    abstract val value: T?
    abstract val exception: E?

    class Success<out T, out E : Exception>(override val value: T) : Result<T, E>() {
        override val exception: E? get() = null
    }

    class Failure<out T, out E : Exception>(override val exception: E) : Result<T, E>() {
        override val value: T? get() = null
    }

    fun <U> map(f: (T) -> U): Result<U, E> = when (this) {
        is Success -> Success(f(value))
        is Failure -> Failure(exception)
    }

    fun <U> flatMap(f: (T) -> Result<U, @UnsafeVariance E>): Result<U, E> = when (this) {
        is Success -> f(value)
        is Failure -> Failure(exception)
    }
}

infix fun <A, B, E : Exception> ((A) -> B).mp(a: Result<A, E>): Result<B, E> = a.map(this)

infix fun <A, B, E : Exception> Result<(A) -> B, E>.ap(a: Result<A, E>): Result<B, E> = flatMap { f -> a.map(f) }

fun <T, E : Exception> Result<Result<T, E>, E>.flatten(): Result<T, E> = flatMap { it }

/** This result if it is a success, otherwise the other one. */
infix fun <T, E : Exception> Result<T, E>.or(other: Result<T, E>): Result<T, E> = if (this is Result.Success) this else other
