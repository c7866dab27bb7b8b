package com.welterel.areader.android

/**
 * The scale grows linearly from the start ship scale to twice it as the rate goes from 0 to 1.
 */
internal val ApolloContentTrajectoryScaleGrowAfterPart1 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    blend(s.context.startShipScale, s.context.startShipScale * 2, s.rate!!)
}
