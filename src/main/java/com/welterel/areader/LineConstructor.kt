package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Line
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Line constructor as a function value. Start and end share a type, as do the two
 * colors, so swapping either pair here would still compile but silently swap them.
 */
internal object LineConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Vector3, Vector3, Color, Color, Double) -> Line {
    override operator fun invoke(
        name: Multilingual<String>,
        altName: Multilingual<String>?,
        index: Int,
        matrix: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        usdz: Boolean,
        start: Vector3,
        end: Vector3,
        colorStart: Color,
        colorEnd: Color,
        width: Double
    ): Line = Line(
            name,
            altName,
            index,
            matrix,
            animation,
            visibility,
            usdz,
            start,
            end,
            colorStart,
            colorEnd,
            width
    )
}
