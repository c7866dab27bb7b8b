/*
 * Slides the capsule node from boatToCoreY above the core down onto the ship frame, flipped by pi
 * about z, as the phase rate goes from 0 to 1.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleAdjustToShip : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.grabNode.isEnabled = false
        s.context.fallNode.isEnabled = true
        val boatToCoreY = content.boatToCoreY

        // The rate must be set for this phase; with boatToCoreY 4 and rate 0.25 the offset is 4 ×
        // 0.75 = 3.
        val corePos = s.rate!!
            .let { boatToCoreY * (1 - it) }
            .let { makeTranslation(0.0, it, 0.0) }
            .let { makeRotation(Math.PI, 0.0, 0.0, 1.0) * it }
        val shipMat = corePos.let {
            content.shipTr * it
        }

        s.context.node.transformation = shipMat
    }
}
