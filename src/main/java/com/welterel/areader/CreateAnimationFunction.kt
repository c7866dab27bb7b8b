/*
 * Exposes createAnimation as a shared two-argument function object, forwarding name and Json to it
 * unchanged.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

internal object CreateAnimationFunction: Function2<String, Json, Result<CGObject.Animation, JsonException>> {
    override fun invoke(name: String, json: Json) = createAnimation(name, json)
}
