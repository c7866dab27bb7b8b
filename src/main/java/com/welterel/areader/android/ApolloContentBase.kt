/*
 * Holds the node, shared trajectory and clock used by its actors. After initialize, each
 * update(time) sets the clock first and then updates every actor in list order.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Node

internal open class ApolloContentBase : ActorManager() {
    lateinit var node: Node

    lateinit var commonTrajectory: ApolloContent.CommonTrajectory

    var clock = Clock()

    fun initialize(node: Node, commonTrajectory: ApolloContent.CommonTrajectory) {
        this.node = node
        this.commonTrajectory = commonTrajectory
    }

    fun updateClock(time: Double) {
        clock.update()
        clock.time = time
    }

    open fun updateActors() {
        actors.forEach {
            it.update()
        }
    }

    fun update(time: Double) {
        // The clock is set before the actors run, so they read this frame's time.
        updateClock(time)
        updateActors()
    }

}
