package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

/**
 * Reads the Json value as a String. A failure is carried as JsonException in the Result.
 */
internal object JsonStringReader3: Function1<Json, Result<String, JsonException>> {
    override fun invoke(it: Json) = it.string
}
