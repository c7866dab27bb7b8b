/*
 * Turns the angle from π/4 to -π/4 over the first half of the rate, then on to -3π/4.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryRadianLiftOff = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    val rate = s.rate!!
    if (rate < 0.5) {
        blendRadian(0.7853981633974483, -0.7853981633974483, rate / 0.5)
    } else {
        blendRadian(-0.7853981633974483, -2.356194490192345, (rate - 0.5) / 0.5)
    }
}
