/*
 * Returns one fixed constant for every trajectory state and ignores the state.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryRadianOnMoon = { _: TimePhaseDispatcher.State<ApolloContent.Trajectory> -> -1.5707963267948966 }
