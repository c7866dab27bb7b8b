package com.welterel.areader

/**
 * Parsed from JSON keys "width" and "height".
 */
data class Size(val width: Double, val height: Double)
