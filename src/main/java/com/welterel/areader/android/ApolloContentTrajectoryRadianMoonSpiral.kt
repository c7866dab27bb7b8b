package com.welterel.areader.android

/**
 * The angle grows linearly with the rate, by 4.5π in all, starting from -π/4.
 */
internal val ApolloContentTrajectoryRadianMoonSpiral = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    s.rate!! * 14.137166941154069 - 2.356194490192345 + 1.5707963267948966
}
