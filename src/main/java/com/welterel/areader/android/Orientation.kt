package com.welterel.areader.android

/**
 * A short alias for Math.PI, visible only in this file.
 */
private val pi = Math.PI

/**
 * The display's orientation, with the clockwise rotation of the view from LandscapeRight in radians.
 */
enum class Orientation(val rotation: Double) {
    Portrait(-pi / 2),
    LandscapeRight(0.0),
    PortraitUpsideDown(-pi * 3 / 2),
    LandscapeLeft(-pi)
}
