/*
 * Runs the given block only when the condition is false.
 */
package com.welterel.areader.android

fun guard(condition: Boolean, operation: () -> Unit) {
    if (! condition) {
        operation()
    }
}
