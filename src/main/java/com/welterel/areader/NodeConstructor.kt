package com.welterel.areader

import com.welterel.areader.CGObject.Animation
import com.welterel.areader.CGObject.Node
import com.welterel.areader.CGObject.Visibility

/**
 * Exposes the Node constructor as a function value, taking the child objects after the seven
 * fields shared by every constructor here.
 */
internal object NodeConstructor : (Multilingual<String>, Multilingual<String>?, Int, Matrix4x4, Animation?, Visibility, Boolean, List<CGObject>) -> Node {
    override operator fun invoke(name: Multilingual<String>, altName: Multilingual<String>?, index: Int, matrix: Matrix4x4, animation: Animation?, visibility: Visibility, usdz: Boolean, children: List<CGObject>): Node = Node(name, altName, index, matrix, animation, visibility, usdz, children)
}
