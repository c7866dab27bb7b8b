/*
 * Stops the sensor rotation detector, wrapped as a function value that takes no arguments.
 */
package com.welterel.areader.android

import jp.torrerix.ar.SensorRotationDetector

internal class StopRotationDetectorAction(
    private val rotationDetector: SensorRotationDetector
) : () -> Unit {
    override fun invoke() {
        rotationDetector.stop()
    }
}
