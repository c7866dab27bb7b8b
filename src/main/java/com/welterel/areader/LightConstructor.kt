package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Light
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Light constructor as a function value. The three colors and the attenuation vector
 * may each be null and are forwarded unchanged, in this order.
 */
internal object LightConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Color?, Color?, Color?, Vector4?) -> Light {
    override operator fun invoke(
            name: Multilingual<String>,
            altName: Multilingual<String>?,
            index: Int,
            matrix: Matrix4x4,
            animation: Animation?,
            visibility: Visibility,
            usdz: Boolean,
            colorAmbient: Color?,
            colorDiffuse: Color?,
            colorSpecular: Color?,
            vectorAttenuation: Vector4?
    ): Light = Light(
            name, altName, index, matrix, animation, visibility, usdz, colorAmbient, colorDiffuse, colorSpecular, vectorAttenuation
    )
}
