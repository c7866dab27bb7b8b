/*
 * Combines a Unit trigger with a matrix and returns only the matrix, possibly null.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix3x3
import rx.functions.Func2

private object MatrixPassThrough : Func2<Unit?, Matrix3x3?, Matrix3x3?> {

    override fun call(unit: Unit?, matrix: Matrix3x3?): Matrix3x3? {
        return matrix
    }

}
