/*
 * Turns a stream of AR viewing matrices and a stream of mode-change events into observables for
 * showing 3D content in AR or viewer mode. Each event that passes a 500 ms throttle flips
 * isViewerMode: an odd count means viewer mode, and the value is null before any event. On each
 * incoming matrix, rate moves from 0.0 toward 1.0 or back over 500 ms. initialize must run before
 * state is read, because state is lateinit and is assigned only there.
 */
package com.welterel.areader.android

import java.util.Date
import java.util.concurrent.TimeUnit
import jp.torrerix.math.Matrix4x4
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers

/**
 * Milliseconds after an accepted mode change during which further changes are dropped by
 * throttleFirst.
 */
internal val modeChangeInterval = 500L
/**
 * Transition length in milliseconds; rate reaches its end value once this much time has passed
 * since the last flip.
 */
internal val transitionIntervalBetweenARAndViewer = 500L

/**
 * 3D コンテンツを AR 表示および VIEWER 表示で表示するための処理をカプセル化するクラス。
 *
 * このクラスの状態は外部からは State という名前で参照できる [Observable] オブジェクトとして参照することができます。
 */
open class AR3DContentViewer(arViewingTransformation: Observable<Matrix4x4?>, modeChange: Observable<Unit>,
                        arModelingTransformation: Matrix4x4, private val scheduler: Scheduler = Schedulers.immediate()) {

    /**
     * このクラスの状態を表す型。
     */
    data class State(val viewingTransformation: Matrix4x4?,
                val modelingTransformation: Matrix4x4,
                val scale: Double,
                val rotation: Matrix4x4,
                val elapsedTime: Double, val additionalValues: Map<String, Value>) {

        /**
         * Each accessor returns the wrapped value only for its own case and null otherwise, so
         * reading int on a Double entry yields null.
         */
        sealed class Value {
            val int: kotlin.Int? get() = (this as? Int)?.v
            val double: kotlin.Double? get() = (this as? Double)?.v
            val boolean: kotlin.Boolean? get() = (this as? Boolean)?.v
            val vector3: jp.torrerix.math.Vector3? get() = (this as? Vector3)?.v

            class Int(val v: kotlin.Int) : Value()
            class Double(val v: kotlin.Double) : Value()
            class Boolean(val v: kotlin.Boolean) : Value()
            class Vector3(val v: jp.torrerix.math.Vector3) : Value()
        }
    }

    lateinit var state: Observable<State>

    /**
     * Shared so that the elapsed-time stream and rate subscribe to one upstream instead of each
     * subscribing separately.
     */
    private val arViewingTransformation: Observable<Matrix4x4?> = arViewingTransformation.share()

    private val initialTime = Date().time.toDouble() / 1000

    private val arModelingTransformation: Matrix4x4

    init {
        this.arModelingTransformation = arModelingTransformation.clone() as Matrix4x4
    }

    val modeChange: Observable<Unit> = modeChange.share()

    /**
     * このクラスを初期化する。
     *
     * @param makeState [rate]、Viewing Transformation、経過時間のオブザーバブルから、状態変数である[State] を変換して返す関数。
     * この Observable は、[rate] と Viewing Transformation と 経過時間からなるオブザーバブルです。
     */
    fun initialize(makeState: (rate: Observable<Double>, viewingTransformation: Observable<Matrix4x4?>, elapsedTime: Observable<Double>) -> Observable<State>) {

        val elapsedTime = arViewingTransformation.timestamp(scheduler).map { it.timestampMillis.toDouble() / 1000 }

        // scan keeps the first timestamp and pairs it with the gap to the current one, so
        // timestamps 10.0, 10.5 and 12.0 seconds give 0.0, 0.5 and 2.0.
        this.state = makeState(rate, arViewingTransformation, elapsedTime.scan(Pair<Double?, Double>(null, 0.0)) { total, current ->
            val initial = total.first
            if (initial != null) {
                Pair(initial, current - initial)
            } else {
                Pair(current, 0.0)
            }
        }.map {
            it.second
        }).share()

    }

    /**
     * 現在のモードを表すオブザーバブル。
     * VIEWER でのコンテンツ表示モードの場合 True, AR でのカメラ表示モードの場合 False。
     */
    val isViewerMode: Observable<Boolean> = this.modeChange.timestamp(scheduler).throttleFirst(modeChangeInterval, TimeUnit.MILLISECONDS, scheduler).map { 1 }.scan { a, b ->
        a + b
    }.map { it % 2 == 1 }.startWith(null as Boolean?).share()

    /**
     * 現在の状態の進行状況を表すオブザーバブル。
     * 0.0 が AR の状態を、1.0 が VIEWER の状態を表し、In between はそのトランジションを示す。
     */
    val rate: Observable<Double> = this.arViewingTransformation.timestamp(scheduler).withLatestFrom(isViewerMode.timestamp(scheduler), { matrix, isViewerMode ->
        if (isViewerMode.value == null) {
            // Before any mode change, the content counts as fully in AR.
            0.0
        } else {
            val period = matrix.timestampMillis - isViewerMode.timestampMillis
            // Fraction of the transition done, capped at 1; a matrix 250 ms after the flip gives
            // 0.5.
            val p = Math.min(period.toDouble() / (transitionIntervalBetweenARAndViewer - 0.0), 1.0)
            if (isViewerMode.value!!) {
                p
            } else {
                // When going back to AR the progress is inverted, so 500 ms or more after the flip
                // gives 0.0.
                1.0 - p
            }
        }
    }).share()
}
