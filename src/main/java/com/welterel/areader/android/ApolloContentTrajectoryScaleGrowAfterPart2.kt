package com.welterel.areader.android

/**
 * The scale grows linearly from twice to three times the start ship scale as the rate goes from 0
 * to 1.
 */
internal val ApolloContentTrajectoryScaleGrowAfterPart2 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    blend(s.context.startShipScale * 2, s.context.startShipScale * 3, s.rate!!)
}
