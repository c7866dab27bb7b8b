package com.welterel.areader

/**
 * Wraps the Movie constructor as a two-argument function value taking resourceName, then hasAlpha.
 */
private object CreateMovieTexture : (Multilingual<String>, Boolean) -> CGObject.Texture.Movie {
	override fun invoke(resourceName: Multilingual<String>, hasAlpha: Boolean) = CGObject.Texture.Movie(resourceName, hasAlpha)
}
