package com.welterel.areader

import com.welterel.areader.CGObject.Texture

/**
 * Wraps a multilingual image resource name as a Texture.Image, usable as a function value.
 */
internal object TextureImageConstructor : (Multilingual<String>) -> Texture.Image {
    override operator fun invoke(resourceName: Multilingual<String>): Texture.Image = Texture.Image(resourceName)
}
