/*
 * Bridges the app's Matrix4x4 to the library Matrix4x4 type, reading each entry through a row
 * index operator.
 */
package com.welterel.areader.android

import com.welterel.areader.Matrix4x4
import jp.torrerix.math.Matrix4x4 as JPMatrix4x4

/**
 * Returns row index of matrix, so this[r][c] reads row r, column c.
 */
operator fun Matrix4x4.get(index: Int): List<Double> = matrix[index]

/**
 * Copied row by row: this[r][c] becomes constructor argument 4r+c.
 */
val Matrix4x4.mathMatrix: JPMatrix4x4
    get() = JPMatrix4x4(
        this[0][0], this[0][1], this[0][2], this[0][3],
        this[1][0], this[1][1], this[1][2], this[1][3],
        this[2][0], this[2][1], this[2][2], this[2][3],
        this[3][0], this[3][1], this[3][2], this[3][3]
    )
