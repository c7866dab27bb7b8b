/*
 * Enables the Part4 node, placing it with fallInEarth (part4DiscardTime, duration 3.0, absolute
 * time).
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart4FallInEarth : (TimePhaseDispatcher.State<ApolloContent.Part4>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part4>) {
        val c = s.context.owner
        s.context.node.isEnabled = true
        val ratio = s.relativeTime!! / 3.0
        // Scale shrinks linearly from 1 to 0 as relativeTime goes from 0 to 3, e.g. 0.5 at 1.5.
        val scale = 1.0 - 1.0 * ratio

        val tr = s.context.transform * makeScaling(scale, scale, 1.0)
        s.context.node.transformation = c.trajectory.fallInEarth(
            c.trajectory.part4DiscardTime, 3.0, s.time) * tr
    }
}
