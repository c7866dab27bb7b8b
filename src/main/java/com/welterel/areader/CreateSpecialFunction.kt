package com.welterel.areader

/**
 * The name goes to Special as given, with no checking here.
 */
internal object CreateSpecialFunction: Function1<String, CGObject.Animation.Special> {
    override fun invoke(name: String) = CGObject.Animation.Special(name)
}
