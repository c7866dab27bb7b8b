/*
 * A base actor with an overridable update hook; its lateinit owner must be assigned before it is
 * read.
 */
package com.welterel.areader.android

open class GenericActor {
    open var genericOwner: ActorManager
        get() = _genericOwner
        set(newValue) {
            _genericOwner = newValue
        }

    open fun update() {

    }

    lateinit var _genericOwner: ActorManager
}
