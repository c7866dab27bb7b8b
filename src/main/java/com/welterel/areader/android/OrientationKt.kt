package com.welterel.areader.android

/**
 * A short alias for Math.PI, visible only in this file.
 */
private val pi = Math.PI
