/*
 * Holds exactly three doubles read from a JSON array, and turns every problem into a Result
 * failure instead of an exception.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.Result.Failure
import jp.co.torrerix.kotres.Result.Success
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kotres.or

data class Vector3(val vector: List<Double>) {
    companion object {
        /**
         * init throws when the size is wrong, so create catches it; [1.0, 2.0] yields an
         * IllegalValueException instead of a throw.
         */
        fun create(vector: List<Double>): Result<Vector3, JsonException> {
            return try {
                Success(Vector3(vector))
            } catch (e: Throwable) {
                Failure<Vector3, JsonException>(IllegalValueException("3 List<Double>", vector))
            }
        }
    }

    init {
        if (vector.size != 3) {
            throw Throwable()
        }
    }
}

/**
 * A non-array node, or any element that is not a double, gives a Vector3 type mismatch; length is
 * checked by create, and flatten merges the nested Result.
 */
val Json.vector3: Result<Vector3, JsonException>
    get() = (this as? Json.Array)?.let {
        ({ vector: List<Double> -> Vector3.create(vector) } mp
                (list { it.double } or Failure(TypeMismatchException(this, "Vector3", null))))
                        .flatten()
    } ?: Failure(TypeMismatchException(this, "Vector3", null))

val Result<Json, JsonException>.vector3: Result<Vector3, JsonException>
    get() = when (this) {
        is Success -> value.vector3
        is Failure -> Failure(exception)
    }
