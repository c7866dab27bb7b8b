package com.welterel.areader.android

private val earthSize = 0.4

internal val moonRevolutionRadius = 2.0
/**
 * Radians added per unit of elapsed time while the rate is above 0.5.
 */
internal val moonRevolutionAngularVelocity = 0.1121997376282069
