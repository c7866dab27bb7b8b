package com.welterel.areader

/**
 * The identifier goes to Special as given, with no checking here.
 */
internal object CreateSpecialFunction: Function1<String, CGObject.Animation.Special> {
    override fun invoke(identifier: String) = CGObject.Animation.Special(identifier)
}
