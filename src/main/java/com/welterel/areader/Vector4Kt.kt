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

/**
 * A non-array or a non-double element gives TypeMismatchException. A wrong length gives create's
 * IllegalValueException. flatten merges the nested Result.
 */
val Json.vector4: Result<Vector4, JsonException>
    get() = (this as? Json.Array)?.let {
        ({ vector: List<Double> -> Vector4.create(vector) } mp
                (list { it.double } or Failure(TypeMismatchException(this, "Vector4", null))))
                        .flatten()
    } ?: Failure(TypeMismatchException(this, "Vector4", null))

/**
 * An upstream failure is passed on unchanged.
 */
val Result<Json, JsonException>.vector4: Result<Vector4, JsonException>
    get() = when (this) {
        is Success -> value.vector4
        is Failure -> Failure(exception)
    }
