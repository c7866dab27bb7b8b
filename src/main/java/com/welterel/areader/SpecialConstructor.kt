package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Special
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Special constructor as a function value. Parameters stays a raw String and
 * descriptions a list of multilingual texts, and both are forwarded unchanged.
 */
internal object SpecialConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, String, List<Multilingual<String>>) -> Special {
    override operator fun invoke(
        name: Multilingual<String>,
        altName: Multilingual<String>?,
        index: Int,
        matrix: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        usdz: Boolean,
        parameters: String,
        descriptions: List<Multilingual<String>>
    ): Special = Special(
            name,
            altName,
            index,
            matrix,
            animation,
            visibility,
            usdz,
            parameters,
            descriptions
    )
}
