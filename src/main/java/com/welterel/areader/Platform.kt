/*
 * Maps a string onto a Platform constant, returning a Failure carrying the value instead of
 * throwing when no constant matches.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

enum class Platform(val platform: String) {
    iOS("iOS"),
    Android("Android");

    companion object {
        fun resultOf(value: String): Result<Platform, JsonException> {
            try {
                // valueOf matches the constant name exactly, so "ios" fails while "iOS" succeeds.
                return Result.Success(Platform.valueOf(value))
            } catch (e: IllegalArgumentException) {
                return Result.Failure(IllegalTypeNameException(Json.of(value), "Platform"))
            }
        }
    }
}
