/*
 * Maps the five supported language tags to enum constants and reads them from JSON values into a
 * Result. Unknown tags and non-string JSON come back as failures rather than thrown exceptions.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result

enum class Language(val value: String) {
    English("en"),
    SimplifiedChinese("zh-Hans"),
    TraditionalChinese("zh-Hant"),
    Japanese("ja"),
    Korean("ko");

    companion object {
        /**
         * Matching is exact and case-sensitive. "zh-Hans" gives SimplifiedChinese, while "zh-hans"
         * or plain "zh" throws IllegalArgumentException.
         */
        fun fromValue(value: String): Language = when (value) {
            English.value -> English
            SimplifiedChinese.value -> SimplifiedChinese
            TraditionalChinese.value -> TraditionalChinese
            Japanese.value -> Japanese
            Korean.value -> Korean
            else -> throw IllegalArgumentException()
        }
    }
}

public val Json.language: Result<Language, JsonException>
    get() = when (this) {
            is Json.String -> try {
                Result.Success(Language.fromValue(value))
            }
            catch (e: IllegalArgumentException) {
                // The thrown exception is caught so that an unknown tag such as "fr" becomes a
                // Failure that names the rejected value.
                Result.Failure(IllegalValueException("Language", value))
            }
            else -> Result.Failure(TypeMismatchException(this, "Language"))
        }

/**
 * An earlier failure passes through unchanged, so a chain of lookups reports its first error.
 */
public val Result<Json, JsonException>.language: Result<Language, JsonException>
    get() = when (this){
            is Result.Success -> value.language
            is Result.Failure -> Result.Failure(exception)
        }
