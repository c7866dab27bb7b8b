package com.welterel.areader.android

import com.welterel.areader.CGObject
import kotlin.jvm.internal.Ref

internal class NodeVisibilityFilter(
    private val presenter: AR3DContentPresenter,
    private val content: AR.AR3DContent,
    private val selectedCGObjectIndex: Ref.ObjectRef<Int?>
) : (CGObject) -> Boolean
{
    // Lighting is checked first, so a selected object can still be hidden by it.
    override fun invoke(cgObject: CGObject): Boolean {
        // process lighting visibility
        val light = content.content.lighting
        // Without lighting data the switch is ignored and unlighted visibility applies.
        val visibleForLighting = if (light != null && presenter.activity.lightingSwitch.isChecked) {
            cgObject.visibility.whenLighted
        }
        else {
            cgObject.visibility.whenUnlighted
        }
        if (!visibleForLighting) {
            return false
        }

        // process selection visibility
        val selectedIndex = selectedCGObjectIndex.element
        if (selectedIndex != null) {
            val index = content.content.cgObjects.indexOf(cgObject)

            // object is not part of the content's list
            if (index == -1) {
                // Such objects stay visible whatever is selected.
                return true
            }

            return index == selectedIndex
        }

        // we made it here with no reason to filter
        return true
    }
}
