/*
 * Drives an AR view in which a model spins and its axis precesses, both sped up by a rate stream.
 * Inside the initialize callback, gaps between successive time values become sample intervals.
 * Each rate emission turns the latest interval into precession and rotation increments, and scan
 * sums these into angles. A final shared stream packs those angles, the latest viewing transform,
 * the time and two visibility flags into a State on every rate emission.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix4x4
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers

/** 地球儀本体の自転と、その軸の歳差をARコンテントとして表示するビューワです。
 * @see AR3DContentViewer AR3DContentViewer */
internal class EarthRotationAR3DContentViewer : AR3DContentViewer {
    /** initializer
     * @param arViewingTransformation: AR空間のカメラ視点位置・方向の変換行列
     * @param modeChange: ARモードの変更通知
     * @param arModelingTransformation: AR空間上に配置するARコンテントのモデリング変換行列
     * @param scheduler: デフォルトはImmediate(非同期ではない処理)です。 */
    constructor(arViewingTransformation: Observable<Matrix4x4?>, modeChange: Observable<Unit>, arModelingTransformation: Matrix4x4, scheduler: Scheduler = Schedulers.immediate())
            : super(arViewingTransformation, modeChange, arModelingTransformation, scheduler) {
        // Each stream below advances only when rate emits. Time values alone
        // trigger nothing.
        this.initialize { rate, arViewingTransformation, time ->
            // (地球儀の)歳差 : サンプル間隔ごとの角度変化を積算する
            val sampleInterval = Observable.zip(time, time.skip(1)) { old, current -> current - old }
            // Precession speed scales linearly with rate, so rate 0 freezes it; rate 0.5 over an
            // interval of 0.1 adds 0.1 × -π/3 × 0.5 ≈ -0.052. Until time has emitted twice there
            // is no interval, and rate values are dropped.
            val precessionIndirect = rate.withLatestFrom(sampleInterval) { highSpeed, delta -> delta * precessionAngularVelocity * highSpeed }
            // scan emits its 0.0 seed first, so the angle has a value before any increment
            // arrives.
            val precessionAngle = precessionIndirect.scan(0.0) { sum, delta -> sum + delta }
            // (地球儀の)自転 : rateが1.0未満なら通常と高速の角速度を補間、1.0以上なら固定の角速度
            val rotationIndirect = rate.withLatestFrom(sampleInterval) { highSpeed, delta ->
                when {
                    // Below 1.0 the speed blends from the normal value toward 15 times it; rate
                    // 0.5 over an interval of 0.1 gives 0.1 × (π/3 + 5π) ≈ 1.68. At 1.0 it
                    // switches to 10 times the normal value.
                    highSpeed < 1.0 -> delta * (normalRotationAngularVelocity * (1.0 - highSpeed) +  blendedHighSpeedRotationAngularVelocity * highSpeed)
                    else           -> delta * highSpeedRotationAngularVelocity
                }
            }
            val rotationAngle = rotationIndirect.scan(0.0) { sum, delta -> sum + delta }
            // This emits only when rate does and once all four other sources have emitted; a rate
            // above 1.0 leaves both visibility flags false. share() gives every subscriber one
            // common accumulation.
            val contentState = rate.withLatestFrom(arViewingTransformation, time, precessionAngle, rotationAngle) { highSpeed, viewingTransformation, t, precession, modelAngle ->
                AR3DContentViewer.State(viewingTransformation, arModelingTransformation, 1.0, Matrix4x4.getIdentity(), t,
                        mapOf(precessionKey to AR3DContentViewer.State.Value.Double(precession),
                                rotationKey to AR3DContentViewer.State.Value.Double(modelAngle),
                                normalRotationVisibleKey to AR3DContentViewer.State.Value.Boolean(highSpeed < 1.0),
                                highSpeedRotationVisibleKey to AR3DContentViewer.State.Value.Boolean(highSpeed == 1.0))) }.share()
            contentState
        }
    }

    companion object {
        val precessionKey = "Precession"
        val rotationKey = "Rotation"
        val normalRotationVisibleKey = "NormalRotationVisible"
        val highSpeedRotationVisibleKey = "HighSppedRotationVisible"
   }
}

/**
 * These are angle changes per unit of the time stream's values.
 */
internal val precessionAngularVelocity = -Math.PI / 3 // 歳差の角速度
internal val normalRotationAngularVelocity = 2.0 * Math.PI / 3 // 自転の角速度（通常）
/**
 * These two are mutable top-level values read on each rate emission, so changing them affects
 * every instance from its next sample.
 */
internal var blendedHighSpeedRotationAngularVelocity = normalRotationAngularVelocity * 15
internal var highSpeedRotationAngularVelocity = normalRotationAngularVelocity * 10
