package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Light
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Light constructor as a function value. The three colors and the position vector
 * may each be null and are forwarded unchanged, in this order.
 */
internal object LightConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Color?, Color?, Color?, Vector4?) -> Light {
    override operator fun invoke(
            name: Multilingual<String>,
            audioResourceName: Multilingual<String>?,
            numberOfLoops: Int,
            transformation: Matrix4x4,
            animation: Animation?,
            visibility: Visibility,
            lighted: Boolean,
            ambient: Color?,
            diffuse: Color?,
            specular: Color?,
            position: Vector4?
    ): Light = Light(
            name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, ambient, diffuse, specular, position
    )
}
