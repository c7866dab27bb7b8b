/*
 * Exposes the Rect constructor as a function value that takes the seven shared parameters and a
 * Texture.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Rect
import com.welterel.areader.CGObject.Texture
import com.welterel.areader.CGObject.Visibility

internal object RectConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, Texture) -> Rect {
    /**
     * Nothing is checked or converted, so the texture and the shared parameters reach Rect exactly
     * as received and in the same order.
     */
    override operator fun invoke(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        texture: Texture
    ): Rect = Rect(
            name,
            audioResourceName,
            numberOfLoops,
            transformation,
            animation,
            visibility,
            lighted,
            texture
    )
}
