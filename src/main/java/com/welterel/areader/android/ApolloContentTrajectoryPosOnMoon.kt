package com.welterel.areader.android

import jp.torrerix.math.Vector3

internal object ApolloContentTrajectoryPosOnMoon : (TimePhaseDispatcher.State<ApolloContent.Trajectory>) -> Vector3 {
    override fun invoke(s: TimePhaseDispatcher.State<ApolloContent.Trajectory>): Vector3 {
        // Fixed at (moonX, 0, 0), where ApolloContentTrajectoryPosMoonDescent ends at rate 1.
        return Vector3(s.context.moonX, 0.0, 0.0)
    }
}
