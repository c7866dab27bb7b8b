/*
 * A predicate that is true when a detection yields a transformation matrix or a rotation for this
 * content.
 */
package com.welterel.areader.android

import rx.functions.Func1

internal class TargetFoundFunc(private val content: AR.AR3DContent) : Func1<AR.Detection, Boolean> {
    override fun call(detection: AR.Detection): Boolean {
        val (matrix, rotation) = detection.transformation(content.content)
        return matrix != null || rotation != null
    }
}
