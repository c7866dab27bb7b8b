/*
 * Turns an app Color into the graphics library's Color, keeping its channels.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Color

val com.welterel.areader.Color.cgColor: Color
    get() = Color(red, green, blue, alpha)
