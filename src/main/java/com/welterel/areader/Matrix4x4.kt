/*
 * Holds a 4-by-4 grid of doubles and builds one from a JSON array of arrays. The constructor
 * enforces the shape by throwing. create and the JSON extensions catch that throw, so callers get
 * a Failure instead.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kotres.or

data class Matrix4x4(val matrix: List<List<Double>>) {
    init {
        // Only exactly four rows of exactly four cells pass. A 4x3 list or a 3x4 list throws here.
        if (matrix.size != 4 || (matrix.any { it.size != 4 }))
            throw Throwable()
    }

    companion object {
        val identity =
                Matrix4x4(
                        listOf(
                                listOf(1.0, 0.0, 0.0, 0.0),
                                listOf(0.0, 1.0, 0.0, 0.0),
                                listOf(0.0, 0.0, 1.0, 0.0),
                                listOf(0.0, 0.0, 0.0, 1.0))
                )

        /**
         * Catches the constructor's Throwable, so a wrongly sized list yields an
         * IllegalValueException that carries the original list.
         */
        public fun create(matrix: List<List<Double>>): Result<Matrix4x4, JsonException> = try {
            Result.Success(Matrix4x4(matrix))
        }
        catch (e: Throwable) {
            Result.Failure(IllegalValueException("4*4 List<List<Double>>", matrix))
        }
    }
}

/**
 * A JSON array is read row by row into lists of doubles, and the result is handed to create.
 * flatten then merges the nested Result, so a cell error and a shape error both end up as a single
 * Failure. Any non-array JSON gives a TypeMismatchException.
 */
public val Json.matrix4x4: Result<Matrix4x4, JsonException>
    get() = when (this) {
        is Json.Array ->
            ({ matrix: List<List<Double>> -> Matrix4x4.create(matrix) } mp (
                    list { row ->
                        row.list { cell ->
                            cell.double
                        }
                    } or
                    Result.Failure(TypeMismatchException(this, "Matrix4x4", null))
                )).flatten()
        else -> Result.Failure(TypeMismatchException(this, "Matrix4x4", null))
    }

/**
 * Lets matrix reads chain after a JSON lookup, forwarding an earlier failure untouched.
 */
public val Result<Json, JsonException>.matrix4x4: Result<Matrix4x4, JsonException>
    get() = when (this) {
            is Result.Success -> value.matrix4x4
            is Result.Failure -> Result.Failure(exception)
        }
