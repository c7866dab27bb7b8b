package com.welterel.areader

/**
 * Channels are signed Bytes, so stored values above 127 read back negative.
 */
data class Color(
	val red: Byte,
	val green: Byte,
	val blue: Byte,
	val alpha: Byte
)
