package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Special
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Special constructor as a function value. The identifier stays a raw String and
 * resourceNames a list of multilingual texts, and both are forwarded unchanged.
 */
internal object SpecialConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, String, List<Multilingual<String>>) -> Special {
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        identifier: String,
        resourceNames: List<Multilingual<String>>
    ): Special = Special(
            name,
            audioResourceName,
            numberOfLoops,
            transformation,
            animation,
            visibility,
            lighted,
            identifier,
            resourceNames
    )
}
