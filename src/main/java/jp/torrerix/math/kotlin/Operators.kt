package jp.torrerix.math.kotlin

import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector

/*
 * Kotlin operators over the SDK's matrices and vectors. Each returns a new object and leaves its
 * operands unchanged.
 */

operator fun Matrix3x3.times(other: Matrix3x3): Matrix3x3 = multiply(other)

operator fun Matrix4x4.times(other: Matrix4x4): Matrix4x4 = multiply(other)

operator fun <V : Vector<V>> V.times(scalar: Double): V = multiply(scalar)

operator fun <V : Vector<V>> Double.times(vector: V): V = vector.multiply(this)

operator fun <V : Vector<V>> V.plus(other: V): V = add(other)

operator fun <V : Vector<V>> V.minus(other: V): V = subtract(other)
