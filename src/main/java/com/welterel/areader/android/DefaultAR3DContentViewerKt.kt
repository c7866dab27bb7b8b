@file:JvmName("DefaultAR3DContentViewerKt")

package com.welterel.areader.android

import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times

internal val tolerance: Double = 1e-05

/**
 * Applied right to left: fixed axis remap, then rotation about y, then a shift of 3 along z.
 */
internal val _baseViewerViewingTransformation = Matrix4x4.getTranslation3(Vector3(0.0, 0.0, 3.0)) *
    Matrix4x4.getRotation3(-0.2617993877991494, Vector3(0.0, 1.0, 0.0)) *
    Matrix4x4(
        0.0, 0.0, -1.0, 0.0,
        -1.0, 0.0, 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
