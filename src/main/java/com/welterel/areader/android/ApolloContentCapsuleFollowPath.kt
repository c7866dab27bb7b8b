/*
 * Draws the capsule along the trajectory at the state's time, with the grab node hidden and the
 * fall node shown. The core offset is flipped, scaled in x and y by the trajectory scale, and
 * turned by the path angle. The path position is then added straight into the translation terms.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentCapsuleFollowPath : (TimePhaseDispatcher.State<ApolloContent.Capsule>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Capsule>) {
        val content = s.context.owner
        s.context.node.isEnabled = true
        s.context.grabNode.isEnabled = false
        s.context.fallNode.isEnabled = true
        val scale = content.trajectory.computeScale(s.time)
        val radian = content.trajectory.computeRadian(s.time)
        val t = content.trajectory.computePos(s.time)

        val corePos = makeTranslation(0.0, content.boatToCoreY, 0.0)
            .let {
                makeRotation(Math.PI, 0.0, 0.0, 1.0) * it
            }
            .let {
                makeScaling(scale, scale, 1.0) * it
            }

        // Rotating by radian minus pi/2 points the local +y axis along angle radian.
        val billboard = makeRotation(radian - (Math.PI / 2), 0.0, 0.0, 1.0) * corePos
        // move to the trajectory position after scale and rotation
        billboard.e14 += t.x
        billboard.e24 += t.y

        s.context.node.transformation = billboard
    }
}
