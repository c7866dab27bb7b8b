package com.welterel.areader

import com.welterel.areader.CGObject.Texture

/**
 * Wraps a multilingual image path as a Texture.Image, usable as a function value.
 */
internal object TextureImageConstructor : (Multilingual<String>) -> Texture.Image {
    override operator fun invoke(path: Multilingual<String>): Texture.Image = Texture.Image(path)
}
