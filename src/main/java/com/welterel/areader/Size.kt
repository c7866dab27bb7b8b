/*
 * Reads a Size from JSON doubles under "width" and "height"; the curried constructor takes width,
 * then height, so either failing lookup fails the whole Size.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

data class Size(val width: Double, val height: Double)

val Result<Json, JsonException>.size: Result<Size, JsonException>
    get() = flatMap { json -> json.size }

val Json.size: Result<Size, JsonException>
    get() = ::Size.curry() mp get(Size::width.name).double ap get(Size::height.name).double
