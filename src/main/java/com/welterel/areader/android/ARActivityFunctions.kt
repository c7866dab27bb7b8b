/*
 * Extension helpers. One collects every CG object's render elements in cgObjects order and throws
 * NullPointerException for unmapped objects. The other returns a list's head, or null.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Element

fun ARActivity.Content.getElements(): List<Element>
{
    // 全CGオブジェクトの要素
    return content.cgObjects
            .flatMap {
                (cgObjectToNode[it] ?: throw NullPointerException()).elements
            }
}

/**
 * リストの先頭を取り出す。
 * 空リストの場合はnullを返す
 */
internal fun <T> List<T>.getFirstElement(): T?
{
    return if (isEmpty()) null else first()
}
