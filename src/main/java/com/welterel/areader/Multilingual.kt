/*
 * Stores one value per language and parses such a map from a JSON object whose keys are language
 * tags. Parsing runs in three flatMap stages: convert every value, turn every key into a Language,
 * then build the non-empty Multilingual. An error from any stage becomes the returned Failure.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kaja.sequence
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.or
import kotlin.collections.first

data class Multilingual<T>(private val values: Map<Language, T>) :Sequence<Map.Entry<Language, T>> {
    init {
        // An empty map is rejected, so get always has a value to fall back on.
        if (values.size == 0) throw Throwable()
    }

    public fun getExactly(language: Language) : T? {
        return values[language]
    }

    /**
     * Returns the value for the first preferred language that has one. With values for ja and en
     * and preferences [ko, en], the en value is returned. If nothing matches, the map's first
     * entry in its iteration order is used.
     */
    public operator fun get(preferredLanguages: List<Language>) : T {
        preferredLanguages.firstNotNullOfOrNull { values[it] }?.let { return it }
        return values.values.first()
    }

    override fun iterator(): Iterator<Map.Entry<Language, T>> {
        return values.iterator()
    }
}

/**
 * Values are converted before keys are checked, so a bad value is reported even when its key is
 * also invalid. An empty JSON object passes the first two stages and fails only at construction.
 */
fun <T>Json.multilingual(create: (Json) -> Result<T, JsonException>): Result<Multilingual<T>, JsonException> =
        map.flatMap { map ->
            sequence(map.mapValues { (_, inJson) ->
                create(inJson) or Result.Failure(TypeMismatchException(inJson, "T of Multilingual<T>"))
            })
        }.flatMap { languageToValue ->
            languageToValue.mapKey { key: String ->
                try {
                    Result.Success(Language.fromValue(key))
                } catch (e: IllegalArgumentException) {
                    Result.Failure(IllegalValueException("Language", key))
                }
            }
        }.flatMap { value ->
            try {
                Result.Success(Multilingual(value))
            } catch (e: Throwable) {
                Result.Failure(IllegalValueException("Multilingual", value))
            }
        }

fun <T>Result<Json, JsonException>.multilingual(create: (Json) -> Result<T, JsonException>): Result<Multilingual<T>, JsonException> =
        flatMap { json -> json.multilingual(create) }

@JvmName("multilingualOf")
fun <T>multilingual(json: Json, create: (Json) -> Result<T, JsonException>): Result<Multilingual<T>, JsonException> =
        json.multilingual(create)

@JvmName("multilingualOf")
fun <T>multilingual(result: Result<Json, JsonException>, create: (Json) -> Result<T, JsonException>): Result<Multilingual<T>, JsonException> =
        result.multilingual(create)

/**
 * Builds a new map with transformed keys and stops at the first key that fails, returning that
 * key's exception. If two keys transform to the same result, the later one in iteration order
 * overwrites the earlier. An empty map gives an empty Success.
 */
fun <Key, Value, T, Ex: Exception>Map<Key, Value>.mapKey(transform: (Key) -> Result<T, Ex>): Result<Map<T, Value>, Ex> {
    val dest = hashMapOf<T, Value>()
    for ((key, value) in this) {
        val result = transform(key)
        if (result is Result.Success) {
            dest.put(result.value!!, value)
            continue
        }
        return Result.Failure(result.exception!!)
    }
    return Result.Success(dest)
}
