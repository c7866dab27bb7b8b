package com.welterel.areader.android

import jp.torrerix.math.Vector3

internal object ApolloContentTrajectoryComputePos1 : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        // Fixed at (earthX, 0, 0), where ComputePos2 starts at rate 0.
        return Vector3(s.context.earthX, 0.0, 0.0)
    }
}
