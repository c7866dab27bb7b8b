/*
 * Reads a Point from JSON by passing the doubles under keys "x" and "y", in that order, to Point's
 * curried constructor inside Result.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * Parsed from JSON keys "x" and "y".
 */
data class Point(val x: Double, val y: Double)

/**
 * Chains onto an earlier Result, so parsing runs only on its Json.
 */
val Result<Json, JsonException>.point: Result<Point, JsonException>
    get() = flatMap { json -> json.point }

val Json.point: Result<Point, JsonException>
    get() = ::Point.curry() mp get(Point::x.name).double ap get(Point::y.name).double
