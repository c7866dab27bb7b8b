package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

/**
 * Same as JsonStringReader: reads the value through string into a Result.
 */
internal object JsonStringReaderAlt : (Json) -> Result<String, JsonException> {
    override operator fun invoke(json: Json): Result<String, JsonException> = json.string
}
