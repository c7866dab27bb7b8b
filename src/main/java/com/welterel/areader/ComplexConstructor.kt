package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Complex
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Complex constructor as a function value. The first seven parameters are shared with
 * the other constructors here, and description comes last.
 */
internal object ComplexConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Multilingual<String>) -> Complex {
    override operator fun invoke(
        name: Multilingual<String>,
        altName: Multilingual<String>?,
        index: Int,
        matrix: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        usdz: Boolean,
        description: Multilingual<String>
    ): Complex = Complex(
        name, altName, index, matrix, animation, visibility, usdz, description
    )
}
