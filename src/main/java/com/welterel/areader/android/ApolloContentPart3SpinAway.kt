/*
 * Enables the Part3 node, rotating and shrinking it about the ship transform computed at
 * part3DiscardTime.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times
import kotlin.math.PI

internal object ApolloContentPart3SpinAway : (TimePhaseDispatcher.State<ApolloContent.Part3>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Part3>) {
        s.context.node.isEnabled = true
        val time = s.relativeTime!!
        // Scale falls linearly, e.g. relativeTime 1.5 gives 0.5, reaching 0 at 3; relativeTime
        // must be non-null.
        val ratio = time / 3.0
        val scale = 1.0 - 1.0 * ratio
        // Turns by -π/2 per time unit about z.
        val rad = time * (-PI / 2.0)
        val r = makeRotation(rad, 0.0, 0.0, 1.0)
        val sc = makeScaling(scale, scale, 1.0)
        val rs = r * sc
        // 切り離し時点の船の位置から回転・縮小させる
        val startPt = s.context.owner.trajectory.computeShipTransform(s.context.owner.trajectory.part3DiscardTime)
        s.context.node.transformation = startPt * rs * s.context.transform
    }
}
