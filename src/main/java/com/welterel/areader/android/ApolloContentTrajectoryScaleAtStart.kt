/*
 * Reads startShipScale from the state's context on each call and returns it.
 */
package com.welterel.areader.android

internal val ApolloContentTrajectoryScaleAtStart = { s: TimePhaseDispatcher.State<ApolloContent.Trajectory> -> s.context.startShipScale }
