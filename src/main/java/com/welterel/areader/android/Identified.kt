/*
 * Pairs a value with an integer id, compared by both fields.
 */
package com.welterel.areader.android

data class Identified<V>(val id: Int, val value: V)
