/*
 * Exposes the Circle constructor as a function value taking the seven parameters shared by the
 * object constructors here, plus vertex count, color and line width, all forwarded unchanged and
 * in order.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Circle
import com.welterel.areader.CGObject.Visibility

internal object CircleConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Int, Color, Double) -> Circle {
    /**
     * Neither numberOfVertices nor lineWidth is range-checked here, so zero or negative values
     * reach Circle as given.
     */
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        numberOfVertices: Int,
        color: Color,
        lineWidth: Double
    ): Circle = Circle(
        name,
        audioResourceName,
        numberOfLoops,
        transformation,
        animation,
        visibility,
        lighted,
        numberOfVertices,
        color,
        lineWidth
    )
}
