package com.welterel.areader

/**
 * Wraps the Movie constructor as a two-argument function value taking src, then maskable.
 */
private object CreateMovieTexture : (Multilingual<String>, Boolean) -> CGObject.Texture.Movie {
	override fun invoke(src: Multilingual<String>, maskable: Boolean) = CGObject.Texture.Movie(src, maskable)
}
