/*
 * Exposes an app Vector4 as the math library's Vector4, built from its components as doubles.
 */
package com.welterel.areader.android

import jp.torrerix.math.Vector4

val com.welterel.areader.Vector4.mathVector: Vector4
    get() = Vector4(vector.toDoubleArray())
