package com.welterel.areader

/**
 * The JSON "type" of a content; each JSON string equals a constant name.
 */
enum class ContentType {
    AR3D,
    Movie,
    VR,
    Action,
    Special
}
