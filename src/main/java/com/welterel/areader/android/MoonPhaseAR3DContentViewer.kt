/*
 * Drives an AR moon animation. It combines a rate stream, viewing transformations and elapsed
 * times into a stream of states in which the moon circles at a fixed radius in the XY plane. The
 * orbit angle grows by angular velocity times the gap between consecutive elapsed times, and grows
 * only while the rate exceeds 0.5. The same angle is also reported as the moon's rotation.
 */
package com.welterel.areader.android

import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers

class MoonPhaseAR3DContentViewer(arViewingTransformation: Observable<Matrix4x4?>,
                                 modeChange: Observable<Unit>,
                                 arModelingTransformation: Matrix4x4,
                                 scheduler: Scheduler = Schedulers.immediate()) :
		AR3DContentViewer(arViewingTransformation, modeChange, arModelingTransformation, scheduler) {
	companion object {
		val rotationKey = "Rotation"
		val revolutionKey = "Revolution"
	}

	init {
		initialize { rate, arViewingTransformation, elapsedTime ->
			val interval = Observable.zip(elapsedTime, elapsedTime.skip(1)) { t1, t2 -> t2 - t1 }
			// The moon only advances while the rate is above 0.5
			val moonRevolutionAngle =
					rate.withLatestFrom(interval) { currentRate, interval ->
						moonRevolutionAngularVelocity * interval * if (currentRate > 0.5) 1.0 else 0.0
					}.scan(Math.PI / 2) { a, b -> a + b }
			// Each rate value emits one state, built from the latest viewing transformation, time
			// and angle; for example, angle PI/2 puts the moon at (0, 2, 0).
			rate.withLatestFrom(arViewingTransformation, elapsedTime, moonRevolutionAngle) { currentRate, viewingTransformation, elapsedTime, moonRevolutionAngle ->
				val revolution = Vector3(moonRevolutionRadius * Math.cos(moonRevolutionAngle), moonRevolutionRadius * Math.sin(moonRevolutionAngle), 0.0)
				// Rotation uses the orbit angle itself, so spin and orbit stay in step.
				val moonRotationAngle = moonRevolutionAngle
				AR3DContentViewer.State(viewingTransformation, arModelingTransformation, 1.0, Matrix4x4.getIdentity(), elapsedTime,
						mapOf(rotationKey to AR3DContentViewer.State.Value.Double(moonRotationAngle),
								revolutionKey to AR3DContentViewer.State.Value.Vector3(revolution)))
			}
		}
	}
}

private val earthSize = 0.4

internal val moonRevolutionRadius = 2.0
internal val moonRevolutionAngularVelocity = 0.1121997376282069
