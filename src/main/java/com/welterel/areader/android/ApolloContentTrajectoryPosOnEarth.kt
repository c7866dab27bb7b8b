package com.welterel.areader.android

import jp.torrerix.math.Vector3

internal object ApolloContentTrajectoryPosOnEarth : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        // Fixed at (earthX, 0, 0), where ApolloContentTrajectoryPosLiftOff starts at rate 0.
        return Vector3(s.context.earthX, 0.0, 0.0)
    }
}
