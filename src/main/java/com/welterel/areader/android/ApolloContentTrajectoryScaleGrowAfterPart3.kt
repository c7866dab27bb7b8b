package com.welterel.areader.android

/**
 * The scale grows linearly from 3.8 to 5 times the start ship scale as the rate goes from 0 to 1.
 */
internal val ApolloContentTrajectoryScaleGrowAfterPart3 = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> ->
    blend(s.context.startShipScale * 3.8, s.context.startShipScale * 5.0, s.rate!!)
}
