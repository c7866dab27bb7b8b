/*
 * Moves the Part1 node along fallInEarth from part1DiscardTime while shrinking it in x and y; it
 * needs a non-null relativeTime.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart1FallInEarth : (TimePhaseDispatcher.State<ApolloContent.Part1>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part1>) {
        s.context.node.isEnabled = true
        // Shrinks from 1 at relativeTime 0 to 0 at 3, the fallInEarth duration. For example, 1.5
        // gives 0.5.
        val scale = 1.0 - (s.relativeTime!! / 3) * (1.0 - 0.0)
        val scaleTr = makeScaling(scale, scale, 1.0)
        // Scaling applies first, then the node's own transform, then the fall matrix, so the node
        // shrinks about its own origin.
        val tr = s.context.owner.trajectory.fallInEarth(
            s.context.owner.trajectory.part1DiscardTime,
            3.0, s.time
        ) * (s.context.transform * scaleTr)
        s.context.node.transformation = tr
    }
}
