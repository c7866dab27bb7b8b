/*
 * Exposes createCGObject as a shared function object yielding a Result of CGObject or
 * JsonException.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

internal object CreateCGObjectFunction: Function2<String, Json, Result<CGObject, JsonException>> {
    override fun invoke(name: String, json: Json) = createCGObject(name, json)
}
