package com.welterel.areader.android

import android.view.View
import android.widget.ImageButton
import com.welterel.areader.Action

internal class ARActivityOnResume9_19_LetLambda1(private val buttonAction: Action, private val outer: ARActivityOnResume9_19, private val imageButton: ImageButton) : View.OnClickListener {
    override fun onClick(v: View) {
        // Each tap emits this button's action again, including repeated taps.
        outer.outer.action.onNext(buttonAction)
    }
}
