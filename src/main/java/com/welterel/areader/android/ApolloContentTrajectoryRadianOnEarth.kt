/*
 * Returns one fixed constant for every trajectory state and ignores the state.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryRadianOnEarth = { _: TimePhaseDispatcher.State<ApolloContent.Trajectory> -> 0.7853981633974483 }
