/*
 * Shows the boat circling the point at moonX, turned to match its angle on the circle.
 */
package com.welterel.areader.android

import jp.torrerix.math.kotlin.times

internal object ApolloContentBoatOrbitMoon : (TimePhaseDispatcher.State<ApolloContent.Boat>) -> Unit {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Boat>) {
        val owner = s.context.owner
        s.context.node.isEnabled = true

        // t is fixed for this phase, so radius and scale stay the same while r grows with s.time.
        val t = (owner.trajectory.startLandingTime - owner.trajectory.traj4StartTime) / owner.trajectory.traj4TimeLen
        val r = (s.time - owner.trajectory.startLandingTime) / owner.trajectory.traj4TimeLen

        val radius = blend(owner.commonTrajectory.trajEarthRadius, owner.trajectory.trajMoonMinRadius,t)
        // Each 1.0 of t + r adds 4.5π; at t + r = 0.5, theta is 1.5π.
        val theta = (t + r) * (Math.PI * 4.5) - (Math.PI * 0.75)
        val scale = owner.trajectory.computeScale(owner.trajectory.startLandingTime)

         val orbitX = owner.commonTrajectory.moonX + radius * Math.cos(theta)
         val orbitY = radius * Math.sin(theta)

         s.context.node.transformation = (makeTranslation(orbitX, orbitY, 0.0) * (
                makeRotation(theta, 0.0,0.0, 1.0) * makeScaling(scale, scale, 1.0)) )
    }
}
