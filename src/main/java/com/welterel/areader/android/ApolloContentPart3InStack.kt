/*
 * Enables the Part3 node and sets its transformation to the owner's shipTr multiplied by the
 * part's own transform.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentPart3InStack : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        s.context.node.isEnabled = true
        s.context.node.transformation = s.context.owner.shipTr * s.context.transform
    }
}
