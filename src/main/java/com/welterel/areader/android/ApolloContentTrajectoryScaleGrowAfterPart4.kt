package com.welterel.areader.android

/**
 * The scale grows linearly from 3 to 3.8 times the start ship scale as the rate goes from 0 to 1.
 */
internal val ApolloContentTrajectoryScaleGrowAfterPart4 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    blend(s.context.startShipScale * 3, s.context.startShipScale * 3.8, s.rate!!)
}
