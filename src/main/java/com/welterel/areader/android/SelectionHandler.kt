/*
 * Stores the selected object index in the shared ref, then enables or disables every object's node
 * through the visibility filter, which reads that same ref.
 */
package com.welterel.areader.android

import com.welterel.areader.CGObject
import kotlin.jvm.internal.Ref

internal class SelectionHandler(
    private val selectedCGObjectIndex: Ref.ObjectRef<Int?>,
    private val cgObjects: List<CGObject>,
    private val activityContent: ARActivity.Content,
    private val isNodeVisible: NodeVisibilityFilter)
        : (Int) -> Unit
{
    override fun invoke(index: Int) {
        selectedCGObjectIndex.element = index

        // Refresh every node's visibility for the new selection
        for (cgObject in cgObjects) {
            // Every object in the list must have a mapped node, or the !! throws.
            val node = activityContent.cgObjectToNode[cgObject]!!
            node.isEnabled = isNodeVisible(cgObject)
        }
    }
}
