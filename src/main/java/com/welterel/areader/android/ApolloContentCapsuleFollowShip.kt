package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleFollowShip : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.grabNode.isEnabled = false
        s.context.fallNode.isEnabled = true

        // Matches ApolloContentCapsuleAdjustToShip at rate 1, where the core offset is zero and only the flip remains.
        val shipMat = makeRotation(Math.PI, 0.0, 0.0, 1.0).let {
            content.shipTr * it
        }

        s.context.node.transformation = shipMat
    }
}
