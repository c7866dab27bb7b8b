/*
 * Converts a JSON number to a Byte, taking Byte values as they are and Int values from 0 to 255 as
 * unsigned bytes. Any other number or JSON type gives a TypeMismatchException, and the Result
 * overload forwards an existing failure.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result

public val Json.byte: Result<Byte, JsonException>
    get() {
        return when (this) {
            is Json.Number -> {
                val value = this.value
                when (value) {
                    is Byte -> Result.Success(value)
                    is Int -> {
                        // Integers are accepted as unsigned byte values.
                        if (value in 0..255) {
                            // Values above 127 wrap into the negative range while keeping the same
                            // bits, so 200 becomes -56.
                            Result.Success(value.toByte())
                        } else {
                            Result.Failure(TypeMismatchException(this, "Byte"))
                        }
                    }
                    else -> {
                        Result.Failure(TypeMismatchException(this, "Byte"))
                    }
                }
            }
            else -> {
                Result.Failure(TypeMismatchException(this, "Byte"))
            }
        }
    }

/**
 * The out projections let results of any Json subtype or exception subtype be passed in without
 * conversion.
 */
public val Result<out Json, out JsonException>.byte: Result<Byte, JsonException>
    get() {
        return when (this) {
            is Result.Success -> value.byte
            is Result.Failure -> Result.Failure(exception)
        }
    }
