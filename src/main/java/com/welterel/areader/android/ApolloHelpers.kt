/*
 * Math and rendering helpers used by the trajectory lambdas: linear, eased and angle
 * interpolation, an inverse of blend, matrix builders over the math library, a quad factory and
 * vector dimension conversions.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Element
import jp.torrerix.cg.Quad
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import jp.torrerix.math.Vector4
import jp.torrerix.math.kotlin.plus
import jp.torrerix.math.kotlin.times

/**
 * At t=0 this gives a and at t=1 it gives b; t outside [0,1] extrapolates.
 */
internal fun blend(a: Double, b: Double, t: Double) = (1 - t) * a + t * b

// Quadratic ease-out interpolation between a and b
internal fun blendEaseOut(a: Double, b: Double, t: Double) = a * (1 - (1 - (1 - t) * (1 - t))) + b * (1 - (1 - t) * (1 - t))

// Interpolates along the shorter arc between the two angles
internal fun blendRadian(a: Double, b: Double, t: Double): Double {
    var diff = b - a
    // Wraps the difference into [-π, π]; for example a=-3π/4 and b=3π/4 give 3π/2, which becomes
    // -π/2.
    while (diff < -Math.PI) diff += Math.PI * 2
    while (diff > Math.PI) diff -= Math.PI * 2
    return a + diff * t
}

internal fun blend(a: Vector3, b: Vector3, t: Double): Vector3 = (1 - t) * a + t * b

/**
 * Inverse of blend: x=3, a=2 and b=6 give 0.25; if a equals b, the result is infinite or NaN.
 */
internal fun getRate(x: Double, a: Double, b: Double) = (x - a) / (b - a)

private fun toRadian(x: Double): Double = x * Math.PI / 180.0

internal fun makeTranslation(x: Double, y: Double, z: Double): Matrix4x4 = makeTranslation(Vector3(x, y, z))

internal fun makeTranslation(v: Vector3): Matrix4x4 = Matrix4x4.getTranslation3(v)

internal fun makeRotation(radian: Double, x: Double, y: Double, z: Double): Matrix4x4 = Matrix4x4.getRotation3(radian, Vector3(x, y, z))

internal fun makeScaling(x: Double): Matrix4x4 = makeScaling(x, x, x)

internal fun makeScaling(x: Double, y: Double, z: Double): Matrix4x4 = Matrix4x4.getScaling3(Vector3(x, y, z))

/**
 * The cast throws if the setting is not a StandardRenderSetting; depth neither hides this element
 * nor is written by it.
 */
internal fun applyIgnoreDepth(element: Element) {
    val setting = element.setting as StandardRenderSetting
    setting.isDepthTestEnabled = false
    setting.depthMask = false
}

internal fun createQuad(texture: Texture): Quad {
    return Quad().apply {
        this.texture = texture
        refreshBuffers()
        // Size is measured against 512 pixels, so a 1024x256 image gives 2 by 0.5.
        scale(texture.imageWidth / 512.0, texture.imageHeight / 512.0, 1.0)
        applyIgnoreDepth(this)
    }
}

internal fun Vector2.to3(z: Double): Vector3 {
    return Vector3(x, y, z)
}

internal fun Vector3.to4(w: Double): Vector4 {
    return Vector4(x, y, z, w)
}

internal fun Vector4.to3(): Vector3 {
    return Vector3(x, y, z)
}
