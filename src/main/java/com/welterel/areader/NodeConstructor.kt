/*
 * Exposes the Node constructor as a function value taking the seven shared parameters and a list
 * of children, forwarded unchanged and in order.
 */
package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Node
import com.welterel.areader.CGObject.Visibility

/**
 * Children are typed as CGObject, so a Node can contain other Nodes.
 */
internal object NodeConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, List<CGObject>) -> Node {
    override operator fun invoke(name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: Animation?, visibility: Visibility, lighted: Boolean, children: List<CGObject>): Node = Node(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, children)
}
