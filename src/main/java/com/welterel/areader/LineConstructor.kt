/*
 * Exposes the Line constructor as a function value taking twelve arguments: the seven shared
 * parameters, then two endpoints, two colors and a line width.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Line
import com.welterel.areader.CGObject.Visibility

internal object LineConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Vector3, Vector3, Color, Color, Double) -> Line {
    /**
     * vertex1 and vertex2 share a type, as do color1 and color2, so swapping either pair here
     * would still compile but pass the values to the wrong Line parameters.
     */
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        vertex1: Vector3,
        vertex2: Vector3,
        color1: Color,
        color2: Color,
        lineWidth: Double
    ): Line = Line(
            name,
            audioResourceName,
            numberOfLoops,
            transformation,
            animation,
            visibility,
            lighted,
            vertex1,
            vertex2,
            color1,
            color2,
            lineWidth
    )
}
