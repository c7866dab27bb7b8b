/*
 * Combines a style, a rectangle and a Unit trigger into a style-rectangle Pair, dropping the
 * trigger and passing nulls through.
 */
package com.welterel.areader.android

import com.welterel.areader.VRContent
import jp.torrerix.math.Rect2
import rx.functions.Func3

private object StyleAndRect : Func3<VRContent.Part.Style?, Rect2?, Unit?, Pair<VRContent.Part.Style?, Rect2?>> {

    override fun call(style: VRContent.Part.Style?, rect: Rect2?, unit: Unit?): Pair<VRContent.Part.Style?, Rect2?> {
        return style to rect
    }

}
