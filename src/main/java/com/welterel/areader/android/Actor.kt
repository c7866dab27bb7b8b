/*
 * Gives a typed view of the owner: owner casts the untyped genericOwner to M.
 */
package com.welterel.areader.android

open class Actor<M: ActorManager>: GenericActor() {
    override var genericOwner: ActorManager
        get() = super.genericOwner
        set(newValue) {
            super.genericOwner = newValue
        }

    var owner: M
        get() = genericOwner as M
        set(newValue) {
            genericOwner = newValue
        }
}
