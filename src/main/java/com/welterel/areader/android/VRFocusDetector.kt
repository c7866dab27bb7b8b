/*
 * Turns the focus points of the shown part and the head rotation into per-focus scale streams and
 * a focus action. Each focus becomes a direction on the sphere, and its angle to the viewer's
 * direction is compared with that focus's allowable angle. Each in-range update adds a growth step
 * to that focus's scale. When a scale passes the threshold, the action of that focus is emitted
 * and the scales start over.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.VRContent
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Vector3
import rx.Observable

internal class VRFocusDetector(part: Observable<VRContent.Part>,
                               rotation: Observable<Matrix3x3>) {
    private val cameraDirection: Vector3 = Vector3(0.0, 0.0, -1.0)
    /**
     * Scales start at 1 and grow by 0.0001 per in-range update, so a focus held steadily needs
     * about 150 consecutive updates to pass 1.015.
     */
    private val scaleThreshold: Float = 1.015f
    
    val scales: Observable<List<Float>>
    
    val action: Observable<Action>
    
    init {
        val sphereFocus: Observable<List<Vector3>> = part.map { p ->
            p.focuses?.map { focus ->
                val modelCoords = focus.point.mapCoordsToModelCoords()
                val leftSphereCoord = modelCoords[0].modelCoordToSphereCoord()
                val rightSphereCoord = modelCoords[1].modelCoordToSphereCoord()
                // The two sphere coordinates are averaged and negated to give one focus direction.
                Vector3(-(leftSphereCoord.x + rightSphereCoord.x) / 2, -(leftSphereCoord.y + rightSphereCoord.y) / 2, -(leftSphereCoord.z + rightSphereCoord.z) / 2)
            }.orEmpty<Vector3>()
        }
        // The view direction is the fixed camera direction mapped through the transposed rotation,
        // so each focus gets its angle to where the viewer looks.
        val angles: Observable<List<Float>> = Observable.combineLatest(sphereFocus, rotation) { sp, rot ->
            val dir = rot.transpose().multiply(cameraDirection)
            sp.map { it.getAngleBetween(dir).toFloat() }
        }
        val allowableAngles: Observable<List<Double>> = part.map {
            it.focuses?.map { it.point.allowableAngle }.orEmpty<Double>()
        }
        // A focus inside its allowable angle contributes a small growth step per update.
        val growthSteps: Observable<List<Float>> = Observable.combineLatest(allowableAngles, angles) { allowableList, angleList ->
            if (allowableList.size != angleList.size) return@combineLatest emptyList<Float>()
            allowableList.mapIndexed { i, allowable ->
                val angle = angleList[i]
                // Allowable angles are converted from degrees before they are compared with the
                // computed angle.
                if (angle < allowable.degreesToRadians()) 0.0001f else 0f
            }
        }
        // Accumulates growth while focused; resets once any value has passed the threshold.
        this.scales = growthSteps.scan { past, now ->
            if (!past.filter { it > scaleThreshold - 1f }.isEmpty()) emptyList<Float>()
            else if (past.size != now.size) now
            else past.mapIndexed { i, p -> if (now[i] != 0f) p + now[i] else 0f }
        }.map { it.map { it + 1f } }.share()
        
        val focusActions: Observable<List<Action>> = part.filter {
            it.focuses != null
        }.map {
            it.focuses!!.map { it.action }
        }
        this.action = scales.filter {
            !it.filter { it > scaleThreshold }.isEmpty()
        }.withLatestFrom(focusActions) { scales, actions ->
            var action: Action? = null
            // If several scales pass the threshold, the action at the last such index wins.
            for ((i, scale) in scales.withIndex()) {
                if (scale > scaleThreshold) {
                    action = actions[i]
                }
            }
            action!!
        }.share()
    }
}
