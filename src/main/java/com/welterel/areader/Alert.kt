package com.welterel.areader

/**
 * Only cancel may be absent. Title, message and ok are always required.
 */
data class Alert(
    val title: Multilingual<String>,
    val message: Multilingual<String>,
    val ok: Multilingual<String>,
    val cancel: Multilingual<String>?)
