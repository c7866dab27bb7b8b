/*
 * Decodes a Color from the byte fields red, green, blue and alpha of a JSON object, and the
 * Result-receiver form passes an existing Failure through unchanged.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

data class Color(
	val red: Byte,
	val green: Byte,
	val blue: Byte,
	val alpha: Byte
)

/**
 * A Success comes only when all four fields decode as bytes.
 */
val Json.color: Result<Color, JsonException>
get() = curry(::Color)
	.mp(this["red"].byte)
	.ap(this["green"].byte)
	.ap(this["blue"].byte)
	.ap(this["alpha"].byte)


val Result<Json, JsonException>.color: Result<Color, JsonException>
get() = when (this) {
	is Result.Success ->
		this.value.color
	
	is Result.Failure ->
		Result.Failure(this.exception)
}
