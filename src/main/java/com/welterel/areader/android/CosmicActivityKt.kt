@file:JvmName("CosmicActivityKt")

package com.welterel.areader.android

import kotlin.math.pow

private val COSMIC_VIEW_MAX_SCALE = 1.0e-22
private val COSMIC_VIEW_DURATION = 100.0
val COSMIC_VIEW_MARGIN = 1.0
/**
 * Playable range is 15 to 99, a span of 84; displayTime may overshoot either end by at most the
 * margin.
 */
val COSMIC_VIEW_BEGINNING_TIME = COSMIC_VIEW_MARGIN * 15.0
val COSMIC_VIEW_ENDING_TIME = COSMIC_VIEW_DURATION - COSMIC_VIEW_MARGIN
val COSMIC_VIEW_ZOOM_DURATION = 14.0
val COSMIC_VIEW_ZOOM_FRAMERATE = 20.0
/**
 * Scale step per time unit: 100 units multiply to 1e-22, so scaleStepPerTime ≈ 0.603.
 */
val scaleStepPerTime = COSMIC_VIEW_MAX_SCALE.pow(1.0 / COSMIC_VIEW_DURATION)
