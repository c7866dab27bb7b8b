/*
 * Holds actors in insertion order and records itself as each added actor's owner.
 */
package com.welterel.areader.android

open class ActorManager {
    private val _actors = mutableListOf<GenericActor>()

    val actors: List<GenericActor>
        get() = _actors

    fun addActor(x: GenericActor) {
        _actors.add(x)
        x.genericOwner = this
    }

}
