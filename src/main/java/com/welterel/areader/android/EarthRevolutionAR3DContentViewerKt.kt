package com.welterel.areader.android

import kotlin.math.PI

/**
 * One revolution takes 12 time units, and one Earth turn takes 3.
 */
internal val earthRevolutionAngularVelocity = 2.0 * PI / 12.0
private val earthSize = 0.4
internal val earthRevolutionRadius = 1.25
internal val sunRotationAngularVelocity = 2.0 * PI / 3.0 / 25.38
internal val earthRotationAngularVelocity = 2.0 * PI / 3.0
internal val maxScale = 1.0 / earthSize
internal val minScale = 1.0
