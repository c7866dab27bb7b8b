/*
 * Blends displayed 3D content between an AR pose and a fixed viewer pose, driven by an onOff value
 * where 0 means AR and 1 means viewer. The constructor settles the viewer viewing transformation,
 * then hands initialize a pipeline that, on each onOff emission, takes the latest AR viewing
 * transformation, accumulated scale and pan rotation, and elapsed time. A scan carries the
 * previous output plus the last non-null AR viewing transformation, so in-between onOff values can
 * interpolate from it. The resulting State stream is shared.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix2x2
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/**
 * minScale and maxScale bound the accumulated scale only while onOff is exactly 1.
 */
class DefaultAR3DContentViewer(
    reflectionAndRotation: Matrix2x2,
    orientation: Orientation,
    arViewingTransformation: Observable<Matrix4x4?>,
    modeChange: Observable<Unit>,
    scaleFactor: Observable<Double>,
    minScale: Double,
    maxScale: Double,
    panDistance: Observable<Vector2>,
    arModelingTransformation: Matrix4x4,
    viewerModelingTransformation: Matrix4x4,
    viewerViewingTransformation: Matrix4x4? = null,
    scheduler: Scheduler = Schedulers.immediate()
) : AR3DContentViewer(arViewingTransformation, modeChange, arModelingTransformation, scheduler) {
    private val scaleFactor: Observable<Double>
    private val panDistance: Observable<Vector2>
    private val viewerModelingTransformation: Matrix4x4
    private val viewerViewingTransformation: Matrix4x4

    init {
        this.scaleFactor = scaleFactor
        this.panDistance = panDistance
        this.viewerModelingTransformation = viewerModelingTransformation.clone() as Matrix4x4
        // Without an explicit viewer viewing transformation, one is built by embedding
        // reflectionAndRotation as a 3D transform, multiplying by baseViewerViewingTransformation,
        // then by a y-axis rotation of orientation.rotation.
        this.viewerViewingTransformation = (viewerViewingTransformation?.clone() as Matrix4x4?) ?: run {
            var t = Matrix4x4.getTransformation3(
                Matrix3x3.getTransformation2(reflectionAndRotation, Vector2(0.0, 0.0)),
                Vector3(0.0, 0.0, 0.0)
            )
            t *= baseViewerViewingTransformation
            t *= Matrix4x4.getRotation3(orientation.rotation, Vector3(0.0, 1.0, 0.0))
            return@run t
        }

        // Scale factors and pan rotations arriving between onOff emissions are buffered on onOff
        // and folded into one product per emission. startWith supplies 1.0 or identity so
        // withLatestFrom has a value before any pinch or pan.
        initialize { onOff, arViewingTransformation, elapsedTime ->
            onOff.withLatestFrom(
                arViewingTransformation,
                scaleFactor.buffer(onOff).map { values -> values.fold(1.0) { x, y -> x * y } }.startWith(1.0),
                panDistance.map { d ->
                    // Rotation axis lies in the horizontal plane, perpendicular to the pan direction
                    val direction = Matrix2x2.getRotation(PI / 2).multiply(Vector2(-d.x, d.y))
                    // The angle is the pan length divided by 200, so a pan of length 100 turns 0.5
                    // radians.
                    Matrix4x4.getRotation3(d.length / 200, Vector3(direction.x, 0.0, direction.y))
                }.buffer(onOff).map { t -> t.fold(Matrix4x4.getIdentity()) { x, y -> x * y } }.startWith(Matrix4x4.getIdentity()),
                elapsedTime
            ) { onOff: Double, arViewing: Matrix4x4?, scale: Double, rotation: Matrix4x4, elapsedTime: Double ->
                val modelingTransformation = Matrix4x4.interpolateTransformation3(arModelingTransformation, viewerModelingTransformation, onOff, tolerance)
                onOff to State(arViewing, modelingTransformation, scale, rotation, elapsedTime, emptyMap())
            }.scan(
                State(null, Matrix4x4.getIdentity(), 1.0, Matrix4x4.getIdentity(), 0.0, emptyMap()) to (null as Matrix4x4?)
            ) { accumulator, item ->
                val (onOff: Double, state: State) = item
                val accumulatedState = accumulator.first
                // Last AR viewing transformation that was not null, used as the start of the interpolation
                val accumulatedViewingTransformation = accumulator.second

                // At 0 the live AR pose is used, which may be null. At 1 the fixed viewer pose is
                // used. Between them it interpolates from the last non-null AR pose, and is null
                // if none has arrived yet.
                val viewingTransformation =
                    if (onOff == 0.0)
                        state.viewingTransformation
                    else if (onOff == 1.0)
                        this.viewerViewingTransformation
                    else accumulatedViewingTransformation?.let { Matrix4x4.interpolateTransformation3(it, this.viewerViewingTransformation, onOff, tolerance) }

                val scale =
                    if (onOff == 1.0)
                        // Example: an accumulated scale of 2.0 with a step of 1.5 gives 3.0,
                        // clamped to 2.5 if maxScale is 2.5. Otherwise scale eases linearly from
                        // 1, so onOff 0.5 with an accumulated scale of 3 gives 2.
                        min(max(accumulatedState.scale * state.scale, minScale), maxScale)
                    else
                        (onOff * (accumulatedState.scale - 1)) + 1

                val rotation =
                    if (onOff == 1.0)
                        // Outside onOff 1, rotation is interpolated from identity toward the
                        // accumulated rotation, so the content unwinds as onOff approaches 0.
                        state.rotation * accumulatedState.rotation
                    else
                        Matrix4x4.interpolateTransformation3(Matrix4x4.getIdentity(), accumulatedState.rotation, onOff, tolerance)

                // The second pair element keeps the newest non-null AR viewing transformation for
                // later interpolation.
                return@scan AR3DContentViewer.State(
                    viewingTransformation,
                    state.modelingTransformation,
                    scale,
                    rotation,
                    state.elapsedTime,
                    emptyMap()
                ) to (state.viewingTransformation ?: accumulatedViewingTransformation)
            }.map { it.first }.share()
        }
    }

}

/**
 * Tolerance passed to every interpolateTransformation3 call here.
 */
internal val tolerance: Double = 1e-05

/**
 * Translation by 3 along z, times a y-axis rotation, times a fixed axis-permutation matrix,
 * multiplied in that order.
 */
internal val baseViewerViewingTransformation = Matrix4x4.getTranslation3(Vector3(0.0, 0.0, 3.0)) *
    Matrix4x4.getRotation3(-0.2617993877991494, Vector3(0.0, 1.0, 0.0)) *
    Matrix4x4(
        0.0, 0.0, -1.0, 0.0,
        -1.0, 0.0, 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )
