/*
 * Wraps createTexture as a two-argument function value, taking the type name then the JSON.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

private object TextureCreator : (String, Json) -> Result<CGObject.Texture, JsonException> {
	override fun invoke(type: String, json: Json) = createTexture(type, json)
}
