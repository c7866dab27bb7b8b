package com.welterel.areader

import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.Result.Failure
import jp.co.torrerix.kotres.Result.Success

data class Vector3(val vector: List<Double>) {
    companion object {
        /**
         * Returns Failure instead of throwing when the size is not 3. For example, [1.0, 2.0]
         * gives IllegalValueException.
         */
        fun create(vector: List<Double>): Result<Vector3, JsonException> {
            return try {
                Success(Vector3(vector))
            } catch (e: Throwable) {
                Failure<Vector3, JsonException>(IllegalValueException("3 List<Double>", vector))
            }
        }
    }

    /**
     * The constructor throws directly, so unchecked input should go through create.
     */
    init {
        if (vector.size != 3) {
            throw Throwable()
        }
    }
}
