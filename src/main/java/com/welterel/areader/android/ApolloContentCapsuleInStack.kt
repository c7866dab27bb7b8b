/*
 * Places the capsule at the ship using shipTr, its own transform and the owner's coreMoveTr,
 * without touching isEnabled.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleInStack : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit  {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val owner = s.context.owner
        s.context.node.transformation = ((owner.shipTr * s.context.transform) * owner.coreMoveTr)
    }
}
