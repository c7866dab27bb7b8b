/*
 * Turns the angle from π/4 to 7π/8 at half of the rate, reaching 3π/2 at the end.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryRadianMoonDescent = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    val rate = s.rate!!
    if (rate < 0.5) {
        blendRadian(0.7853981633974483, 2.748893571891069, rate / 0.5)
    } else {
        blendRadian(2.748893571891069, 4.71238898038469, (rate - 0.5) / 0.5)
    }
}
