package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.VRContent
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Vector3
import rx.Observable

internal class VRFocusDetector(part: Observable<VRContent.Part>,
                               rotation: Observable<Matrix3x3>) {
    private val cameraDirection: Vector3 = Vector3(0.0, 0.0, -1.0)
    private val scaleThreshold: Float = 1.015f
    
    val scales: Observable<List<Float>>
    
    val action: Observable<Action>
    
    init {
        val sphereFocus: Observable<List<Vector3>> = part.map { p ->
            p.focuses?.map { focus ->
                val v0 = focus.point.mapCoordsToModelCoords()
                val v00 = v0[0].modelCoordToSphereCoord()
                val v01 = v0[1].modelCoordToSphereCoord()
                // The focus direction is the negated midpoint of the two mapped points; x values
                // 0.2 and 0.4 give x -0.3.
                Vector3(-(v00.x + v01.x) / 2, -(v00.y + v01.y) / 2, -(v00.z + v01.z) / 2)
            }.orEmpty<Vector3>()
        }
        val angles: Observable<List<Float>> = Observable.combineLatest(sphereFocus, rotation) { sp, rot ->
            val dir = rot.transpose().multiply(cameraDirection)
            sp.map { it.getAngleBetween(dir).toFloat() }
        }
        val allowableAngles: Observable<List<Double>> = part.map {
            it.focuses?.map { it.point.allowableAngle }.orEmpty<Double>()
        }
        // A focus inside its allowable angle contributes a small growth step per update.
        val activateFlagPairs: Observable<List<Float>> = Observable.combineLatest(allowableAngles, angles) { ass, angs ->
            if (ass.size != angs.size) return@combineLatest emptyList<Float>()
            ass.mapIndexed { i, allowable ->
                val degree = angs[i]
                // Allowable angles are in degrees and are converted before comparison. At 0.0001
                // per update, passing 1.015 takes about 150 consecutive in-range updates.
                if (degree < allowable.degreesToRadians()) 0.0001f else 0f
            }
        }
        // Accumulates growth while focused; resets once any value has passed the threshold.
        this.scales = activateFlagPairs.scan { past, now ->
            if (!past.filter { it > scaleThreshold - 1f }.isEmpty()) emptyList<Float>()
            else if (past.size != now.size) now
            else past.mapIndexed { i, p -> if (now[i] != 0f) p + now[i] else 0f }
        }.map { it.map { it + 1f } }.share()
        
        val point: Observable<List<Action>> = part.filter {
            it.focuses != null
        }.map {
            it.focuses!!.map { it.action }
        }
        this.action = scales.filter {
            !it.filter { it > scaleThreshold }.isEmpty()
        }.withLatestFrom(point) { scales, actions ->
            var action: Action? = null
            // When several focuses pass the threshold, the last one in list order wins.
            for ((i, scale) in scales.withIndex()) {
                if (scale > scaleThreshold) {
                    action = actions[i]
                }
            }
            action!!
        }.share()
    }
}
