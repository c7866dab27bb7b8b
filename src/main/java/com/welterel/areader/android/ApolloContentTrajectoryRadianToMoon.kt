package com.welterel.areader.android

/**
 * Turns the angle from 3π/8 to -π/4 over the first 60% of the rate, then holds.
 */
internal val ApolloContentTrajectoryRadianToMoon = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    val rate = s.rate!!
    if (rate < 0.6) {
        blendRadian(1.1780972450961724, -0.7853981633974483, rate / 0.6)
    } else {
        -0.7853981633974483
    }
}
