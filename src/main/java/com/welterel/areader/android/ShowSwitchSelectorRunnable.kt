package com.welterel.areader.android

import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.welterel.areader.CGObject

internal class ShowSwitchSelectorRunnable(private val presenter: AR3DContentPresenter, private val cgObjects: List<CGObject>, private val selectCGObject: SelectionHandler) : Runnable {
    override fun run() {
        val radioGroupRadioButtons = mutableMapOf<CGObject, RadioButton>()
        for ((index, cgObject) in cgObjects.withIndex()) {
            val button = RadioButton(presenter.activity)
            button.text = cgObject.name.get(presenter.activity.preferredLanguages)
            // Only this loop's buttons use these ids, so a checked id is also an index into
            // cgObjects.
            button.textSize = 10.0f
            button.setTextColor(Color.WHITE)
            button.id = index
            presenter.activity.contentSelector.addView(button)
            radioGroupRadioButtons.put(cgObject, button)
        }
        // An earlier content's teardown leaves its checked id behind, which would make check(0)
        // below a no-op, so it is cleared while no listener is set.
        presenter.activity.contentSelector.clearCheck()
        // selectCGObject is called with that checked index for every selection change.
        presenter.activity.contentSelector.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { _, checkedId -> selectCGObject(checkedId) })
        // The listener is set first, so checking id 0 also selects the first object.
        presenter.activity.contentSelector.check(0)
        presenter.activity.contentSelector.visibility = View.VISIBLE
    }
}
