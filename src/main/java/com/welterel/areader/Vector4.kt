package com.welterel.areader

import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.Result.Failure
import jp.co.torrerix.kotres.Result.Success

data class Vector4(val vector: List<Double>) {
    companion object {
        /**
         * Returns Failure instead of throwing when the size is not 4. For example, [0.0, 0.0, 1.0]
         * gives IllegalValueException.
         */
        fun create(vector: List<Double>): Result<Vector4, JsonException> {
            return try {
                Success(Vector4(vector))
            } catch (e: Throwable) {
                Failure<Vector4, JsonException>(IllegalValueException("4 List<Double>", vector))
            }
        }
    }

    /**
     * The constructor throws directly, so unchecked input should go through create.
     */
    init {
        if (vector.size != 4) {
            throw Throwable()
        }
    }
}
