/*
 * Turns the angle over the first third of the rate, turns again until 0.5, then holds it.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryRadianEarthOrbit = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    val rate = s.rate!!
    when {
        // Takes the short arc: a difference of 3π/2 wraps to -π/2, so it passes through ±π.
        rate < 1.0 / 3.0 -> blendRadian(-2.356194490192345, 2.356194490192345, rate / (1.0 / 3.0))
        rate < 0.5 -> blendRadian(2.356194490192345, 1.1780972450961724, (rate - 1.0 / 3.0) / (0.5 - 1.0 / 3.0))
        else -> 1.1780972450961724
    }
}
