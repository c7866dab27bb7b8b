package com.welterel.areader

/**
 * Wraps the Visibility constructor as a function value taking visibility, then ignoresDepth.
 */
private object CreateVisibility : (Boolean, Boolean) -> CGObject.Visibility {
	override fun invoke(visibility: Boolean, ignoresDepth: Boolean) = CGObject.Visibility(visibility, ignoresDepth)
}
