/*
 * Reads a Json value as a String through json.string, returning its Result, which carries a
 * JsonException on failure.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

internal object JsonStringReader : (Json) -> Result<String, JsonException> {
    override operator fun invoke(json: Json): Result<String, JsonException> = json.string
}
