package com.welterel.areader

/**
 * Parsed from JSON keys "x" and "y".
 */
data class Point(val x: Double, val y: Double)
