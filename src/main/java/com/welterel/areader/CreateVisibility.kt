package com.welterel.areader

/**
 * Wraps the Visibility constructor as a function value taking whenUnlighted, then whenLighted.
 */
private object CreateVisibility : (Boolean, Boolean) -> CGObject.Visibility {
	override fun invoke(whenUnlighted: Boolean, whenLighted: Boolean) = CGObject.Visibility(whenUnlighted, whenLighted)
}
