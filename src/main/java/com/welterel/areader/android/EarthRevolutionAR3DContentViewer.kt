/*
 * Drives an AR scene of the Sun and a revolving, spinning Earth by turning the base viewer's rate,
 * viewing-transformation and elapsed-time streams into one shared stream of
 * AR3DContentViewer.State. Consecutive elapsed times are differenced into frame intervals. Each
 * rate emission adds one interval's worth of angle to three running totals: sun spin, Earth spin
 * and Earth orbit. The same rate emission then combines the latest viewing matrix, time and angles
 * into a state whose modeling matrix scales up around the Earth's position as rate goes from 0
 * toward 1. The tuning constants sit at file level below the class.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times
import rx.Observable
import rx.Scheduler
import rx.functions.Func2
import rx.functions.Func6
import rx.schedulers.Schedulers
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.PI

class EarthRevolutionAR3DContentViewer(
    arViewingTransformation: Observable<Matrix4x4?>,
    modeChange: Observable<Unit>,
    arModelingTransformation: Matrix4x4,
    scheduler: Scheduler = Schedulers.immediate()
) : AR3DContentViewer(arViewingTransformation, modeChange, arModelingTransformation, scheduler) {

    /**
     * Keys under which the per-frame values are stored in the State's value map; readers of the
     * map look values up by these strings.
     */
    companion object {
        val sunRotationKey = "SunRotation"
        val earthRotationKey = "EarthRotation"
        val earthRevolutionKey = "EarthRevolution"
        val japanIndicatorVisibleKey = "JapanIndicatorVisible"
    }

    init {
        // interval pairs each elapsed time with the next one, so its first value appears only at
        // the second sample; times 0.0, 0.016, 0.033 give intervals 0.016 and 0.017.
        super.initialize { rate, arViewingTransformation, elapsedTime ->
            val interval = Observable.zip(elapsedTime, elapsedTime.skip(1),
                Func2<Double, Double, Double> { t1, t2 -> t2 - t1 })
            // Each rate emission samples the latest interval and adds angular velocity × interval
            // to a running total. Spin runs at a fifth of its speed while rate is positive. scan
            // emits its 0.0 seed first, so angles start at zero.
            val sunRotationAngle =
                rate.withLatestFrom(
                    interval,
                    Func2<Double, Double, Double> { rate, interval ->
                        sunRotationAngularVelocity * interval *
                                if (rate > 0) 0.2 else 1.0
                    }
                ).scan(0.0, Func2 { a: Double, b: Double -> a + b })
            val earthRotationAngle =
                rate.withLatestFrom(
                    interval,
                    Func2<Double, Double, Double> { rate, interval ->
                        earthRotationAngularVelocity * interval *
                                if (rate > 0) 0.2 else 1.0
                    }
                ).scan(0.0, Func2 { a, b -> a + b })
            // Unlike the spins, the orbit stops entirely while rate is positive because the factor
            // is 0.0, so x and y, and with them the translation target, stay still.
            val earthRevolutionAngle =
                rate.withLatestFrom(
                    interval,
                    Func2<Double, Double, Double> { rate, interval ->
                        earthRevolutionAngularVelocity * interval *
                                if (rate > 0) 0.0 else 1.0
                    }
                ).scan(0.0, Func2 { a, b -> a + b })
            // States come only on rate emissions, and only once every other source has emitted.
            // share() lets all subscribers use one computation, so the scan totals are not
            // restarted for each subscriber.
            rate.withLatestFrom(arViewingTransformation, elapsedTime,
                sunRotationAngle, earthRotationAngle, earthRevolutionAngle,
                object: Func6<Double, Matrix4x4?, Double, Double, Double, Double, AR3DContentViewer.State> {
                    override fun call(
                        rate: Double,
                        arViewingTransformation: Matrix4x4?,
                        elapsedTime: Double,
                        sunRotationAngle: Double,
                        earthRotationAngle: Double,
                        earthRevolutionAngle: Double
                    ): AR3DContentViewer.State {
                        // Earth's orbital position on a circle of radius 1.25 in the xy plane; at
                        // angle π/2 it is (0, 1.25).
                        val x = earthRevolutionRadius * cos(earthRevolutionAngle)
                        val y = earthRevolutionRadius * sin(earthRevolutionAngle)
                        // Scale grows linearly with rate from minScale to maxScale: rate 0 gives
                        // 1.0, rate 0.5 gives 1.75, and rate 1 gives 2.5.
                        val scale = (maxScale - minScale) * rate + minScale
                        val s = Matrix4x4.getScaling3(Vector3(scale, scale, scale))
                        // Shifts by the negated Earth position times rate, so at rate 1 the full
                        // offset (-x, -y) is applied.
                        val t = Matrix4x4.getTranslation3(Vector3(-x * rate, -y * rate, 0.0))
                        // Uses rate as the weight between the unchanged modeling matrix and the
                        // scaled, translated one.
                        val modelingTransformation =
                            Matrix4x4.interpolateTransformation3(
                                arModelingTransformation,
                                (s * t) * arModelingTransformation,
                                rate,
                                tolerance
                            )
                        // The Japan indicator flag is true only while rate is positive, the same
                        // condition that slows the spins and halts the orbit.
                        return AR3DContentViewer.State(
                            arViewingTransformation,
                            modelingTransformation,
                            1.0,
                            Matrix4x4.getIdentity(),
                            elapsedTime,
                            mapOf(
                                sunRotationKey to AR3DContentViewer.State.Value.Double(sunRotationAngle),
                                earthRotationKey to AR3DContentViewer.State.Value.Double(earthRotationAngle),
                                earthRevolutionKey to AR3DContentViewer.State.Value.Vector3(Vector3(x, y, 0.0)),
                                japanIndicatorVisibleKey to AR3DContentViewer.State.Value.Boolean(rate > 0)
                            )
                        )
                    }
                }
            ).share()
        }
    }
}

/**
 * Angular speeds are in radians per unit of elapsedTime: one orbit per 12 units.
 */
internal val earthRevolutionAngularVelocity = 2.0 * PI / 12.0
private val earthSize = 0.4
internal val earthRevolutionRadius = 1.25
/**
 * Sun spin is 25.38 times slower than Earth spin, which makes one turn per 3 units.
 */
internal val sunRotationAngularVelocity = 2.0 * PI / 3.0 / 25.38
internal val earthRotationAngularVelocity = 2.0 * PI / 3.0
/**
 * With earthSize 0.4, maxScale is 2.5.
 */
internal val maxScale = 1.0 / earthSize
internal val minScale = 1.0
