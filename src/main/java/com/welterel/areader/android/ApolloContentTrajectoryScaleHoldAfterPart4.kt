package com.welterel.areader.android

/**
 * Keeps the scale at 3.8 times the start ship scale, whatever the rate.
 */
internal val ApolloContentTrajectoryScaleHoldAfterPart4 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    s.context.startShipScale * 3.8
}
