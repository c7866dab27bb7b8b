// Stand-in for the outside library jp.co.torrerix.kaja (JSON values read into Results), which
// can't be had: only the members the app calls, written from its callers. The text is parsed by
// org.json (in the Android platform).
package jp.co.torrerix.kaja

import jp.co.torrerix.kotres.Result
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

open class JsonException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

class TypeMismatchException(val json: Json, val typeName: String, cause: Throwable? = null) :
    JsonException("TypeMismatch(Expected $typeName, got $json)", cause)

/** An absent key: the one failure that `optional` turns into null or a default. */
class KeyNotFoundException(val json: Json, val key: String) : JsonException("KeyNotFound(`$key` in $json)")

sealed class Json {
    object Null : Json()
    class String(val value: kotlin.String) : Json()
    class Number(val value: kotlin.Number) : Json()
    class Boolean(val value: kotlin.Boolean) : Json()
    class Array(val value: List<Json>) : Json()
    class Object(val value: Map<kotlin.String, Json>) : Json()

    operator fun get(key: kotlin.String): Result<Json, JsonException> =
        if (this is Object) value[key]?.let { Result.Success<Json, JsonException>(it) } ?: Result.Failure(KeyNotFoundException(this, key))
        else Result.Failure(TypeMismatchException(this, "Object"))

    val string: Result<kotlin.String, JsonException>
        get() = if (this is String) Result.Success(value) else Result.Failure(TypeMismatchException(this, "String"))

    val double: Result<Double, JsonException>
        get() = if (this is Number) Result.Success(value.toDouble()) else Result.Failure(TypeMismatchException(this, "Double"))

    val int: Result<Int, JsonException>
        get() = if (this is Number && value is Int) Result.Success(value as Int) else Result.Failure(TypeMismatchException(this, "Int"))

    val boolean: Result<kotlin.Boolean, JsonException>
        get() = if (this is Boolean) Result.Success(value) else Result.Failure(TypeMismatchException(this, "Boolean"))

    val map: Result<Map<kotlin.String, Json>, JsonException>
        get() = if (this is Object) Result.Success(value) else Result.Failure(TypeMismatchException(this, "Object"))

    /** All elements or the first failure. */
    fun <T> list(transform: (Json) -> Result<T, JsonException>): Result<List<T>, JsonException> =
        if (this is Array) value.map(transform).sequence() else Result.Failure(TypeMismatchException(this, "Array"))

    override fun toString(): kotlin.String = when (this) {
        Null -> "null"
        is String -> JSONObject.quote(value)
        is Number -> value.toString()
        is Boolean -> value.toString()
        is Array -> value.joinToString(",", "[", "]")
        is Object -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key) + ":" + it.value }
    }

    companion object {
        fun of(value: kotlin.String): Json = String(value)

        fun parse(file: java.io.File): Result<Json, JsonException> = try {
            Result.Success(toJson(JSONTokener(file.readText()).nextValue()))
        } catch (e: Exception) {
            Result.Failure(JsonException("Unable to parse $file", e))
        }

        // org.json keeps integers in range as Integer, so they stay Int here.
        private fun toJson(value: Any?): Json = when (value) {
            is JSONObject -> Object(value.keys().asSequence().associateWith { toJson(value.get(it)) })
            is JSONArray -> Array((0 until value.length()).map { toJson(value.get(it)) })
            is kotlin.String -> String(value)
            is kotlin.Number -> Number(value)
            is kotlin.Boolean -> Boolean(value)
            else -> Null
        }
    }
}

val Result<Json, JsonException>.string: Result<String, JsonException> get() = flatMap { it.string }
val Result<Json, JsonException>.int: Result<Int, JsonException> get() = flatMap { it.int }
val Result<Json, JsonException>.double: Result<Double, JsonException> get() = flatMap { it.double }
val Result<Json, JsonException>.boolean: Result<Boolean, JsonException> get() = flatMap { it.boolean }
val Result<Json, JsonException>.map: Result<Map<String, Json>, JsonException> get() = flatMap { it.map }
val Result<Json, JsonException>.list: Result<List<Json>, JsonException>
    get() = flatMap { it.list { element -> Result.Success<Json, JsonException>(element) } }

operator fun Result<Json, JsonException>.get(key: String): Result<Json, JsonException> = flatMap { it[key] }

/** A missing key becomes null; every other failure stays. A JSON null stays Json.Null. */
val <T> Result<T, JsonException>.optional: Result<T?, JsonException>
    get() = if (this is Result.Failure && exception is KeyNotFoundException) Result.Success(null) else this

/** A missing key becomes the default; every other failure stays. */
@JvmName("optionalOr")
fun <T> Result<T, JsonException>.optional(default: T): Result<T, JsonException> =
    if (this is Result.Failure && exception is KeyNotFoundException) Result.Success(default) else this

fun <T> optional(result: Result<T, JsonException>, default: T): Result<T, JsonException> = result.optional(default)

/** All values or the first failure. */
fun <T, E : Exception> List<Result<T, E>>.sequence(): Result<List<T>, E> {
    val dest = ArrayList<T>(size)
    for (result in this) when (result) {
        is Result.Success -> dest.add(result.value)
        is Result.Failure -> return Result.Failure(result.exception)
    }
    return Result.Success(dest)
}

/** All values under their keys, or the first failure. */
fun <K, V, E : Exception> sequence(map: Map<K, Result<V, E>>): Result<Map<K, V>, E> {
    val dest = LinkedHashMap<K, V>()
    for ((key, result) in map) when (result) {
        is Result.Success -> dest[key] = result.value
        is Result.Failure -> return Result.Failure(result.exception)
    }
    return Result.Success(dest)
}
