/*
 * Wraps a Color as a Texture.Color, usable as a function value.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Texture

internal object TextureColorConstructor : (Color) -> Texture.Color {
    override operator fun invoke(color: Color): Texture.Color = Texture.Color(color)
}
