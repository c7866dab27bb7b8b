package com.welterel.areader.android

/**
 * Keeps the scale at five times the start ship scale, whatever the rate.
 */
internal val ApolloContentTrajectoryScaleHoldAfterPart3 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    s.context.startShipScale * 5.0
}
