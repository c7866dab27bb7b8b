package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Complex
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Complex constructor as a function value. The first seven parameters are shared with
 * the other constructors here, and resourceName comes last.
 */
internal object ComplexConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Multilingual<String>) -> Complex {
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        resourceName: Multilingual<String>
    ): Complex = Complex(
        name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, resourceName
    )
}
