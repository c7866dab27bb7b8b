/*
 * Holds one app entry: its link and optional message, per language.
 */
package com.welterel.areader

data class App(val url: Multilingual<String>,
               val message: Multilingual<String>?)
