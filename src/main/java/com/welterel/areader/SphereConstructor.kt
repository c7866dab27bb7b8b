/*
 * Exposes the Sphere constructor as a function value taking the seven shared parameters, a Texture
 * and two counts.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Sphere
import com.welterel.areader.CGObject.Texture
import com.welterel.areader.CGObject.Visibility

internal object SphereConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Texture, Int, Int) -> Sphere {
    /**
     * numberOfSlices and numberOfStacks are adjacent Ints, so swapping them still compiles yet
     * hands Sphere the wrong counts; neither is range-checked here, so zero or negative values
     * pass straight through.
     */
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        texture: Texture,
        numberOfSlices: Int,
        numberOfStacks: Int
    ): Sphere = Sphere(
            name,
            audioResourceName,
            numberOfLoops,
            transformation,
            animation,
            visibility,
            lighted,
            texture,
            numberOfSlices,
            numberOfStacks
    )
}
