/*
 * Forwards a tap on a generated image button to the presenter by emitting that button's action on
 * the presenter's action stream.
 */
package com.welterel.areader.android

import android.view.View
import android.widget.ImageButton
import com.welterel.areader.Action

internal class ButtonClickListener(private val buttonAction: Action, private val buttons: ShowButtonsRunnable, private val imageButton: ImageButton) : View.OnClickListener {
    override fun onClick(v: View) {
        buttons.presenter.action.onNext(buttonAction)
    }
}
