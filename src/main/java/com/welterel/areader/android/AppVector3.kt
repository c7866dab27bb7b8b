/*
 * Exposes an app Vector3 as the math library's Vector3, built from its coordinates as doubles.
 */
package com.welterel.areader.android

import jp.torrerix.math.Vector3

val com.welterel.areader.Vector3.mathVector: Vector3
    get() = Vector3(vector.toDoubleArray())
