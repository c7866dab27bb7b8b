/*
 * Moves a comet along an ellipse around a sun at one focus and grows its coma and tails as it
 * nears the sun. The constructor nests the nucleus, tails and coma under one comet node and sets
 * their base scales. Each frame, pushAnimatedTransformationRecursively advances the comet by the
 * elapsed player time and pushes per-frame transforms. popAnimatedTransformationRecursively then
 * pops them in reverse order.
 */
package com.welterel.areader.android

import jp.torrerix.cg.ActualTimePlayer
import jp.torrerix.cg.Color
import jp.torrerix.cg.Node
import jp.torrerix.cg.Player
import jp.torrerix.cg.QMD
import jp.torrerix.math.Vector3

val COMET_PATH_MAJOR_RADIUS = 1.5
val COMET_PATH_MINOR_RADIUS = 1.0
val COMET_STARTING_POINT_X = -COMET_PATH_MAJOR_RADIUS
val COMET_STARTING_POINT_Y = 0.0
/**
 * Speed at perihelion; the speed elsewhere on the orbit is derived from it.
 */
val COMET_MAX_VELOCITY = 1.5
/**
 * c = sqrt(2.25 − 1.0) ≈ 1.118, so the start at x = −1.5 is the far end of the orbit.
 */
val SUN_X = Math.sqrt(COMET_PATH_MAJOR_RADIUS * COMET_PATH_MAJOR_RADIUS - COMET_PATH_MINOR_RADIUS * COMET_PATH_MINOR_RADIUS) // focal point
val SUN_Y = 0.0
val SUN_SIZE = 0.4
val COMA_MAX_SCALE = 1.5
val COMA_APPEARING_PHASE = 0.3
val ION_TAIL_APPEARING_PHASE = 0.6
val DUST_TAIL_APPEARING_PHASE = 0.6

val COMET_PATH_COLOR = Color(127, 127, 127, 255)
/**
 * Used as the default player's duration, so the comet keeps moving with no practical end.
 */
internal val almostInfinity = 1.0e100

class CometNode(val nucleus: Node,
                val dustTail: QMD.Node,
                val ionTail: Node,
                val coma: Node,
                val player: Player = ActualTimePlayer(almostInfinity)) : Node() {
    val comet = Node()
    private var lastTime = 0.0
    private var cometX = COMET_STARTING_POINT_X
    private var cometY = COMET_STARTING_POINT_Y

    init {
        comet.addChild(nucleus)
        comet.addChild(dustTail)
        comet.addChild(ionTail)
        comet.addChild(coma)
        addChild(comet)

        nucleus.scale(0.3)
        // Base transforms are pushed once here; the per-frame pushes below sit on top of them.
        nucleus.pushTransformation()

        dustTail.scale(0.14)
        // rotate for being parallel to X axis.
        dustTail.rotate(Math.PI / 2.0, Vector3(0.0, 1.0, 0.0))
        dustTail.rotate(-Math.PI / 2.0, Vector3(1.0, 0.0, 0.0))
        dustTail.pushTransformation()

        ionTail.scale(0.3)
        // rotate for being parallel to X axis.
        ionTail.rotate(Math.PI / 2.0, Vector3(0.0, 1.0, 0.0))
        ionTail.pushTransformation()

        coma.scale(0.4)
        coma.pushTransformation()

        // Shrinks the whole comet relative to the orbit, whose major radius is 1.5.
        comet.scale(0.05)

        comet.pushTransformation()
    }

    override fun pushAnimatedTransformationRecursively() {
        super.pushAnimatedTransformationRecursively()
        val currentTime = player.currentTime
        val deltaT = currentTime - lastTime
        lastTime = currentTime

        val distance = Math.sqrt((cometX - SUN_X) * (cometX - SUN_X) + (cometY - SUN_Y) * (cometY - SUN_Y))
        // for Kepler velocity
        val angle = Math.atan2(cometY * COMET_PATH_MAJOR_RADIUS / COMET_PATH_MINOR_RADIUS, cometX)
        val velocityX = -Math.sin(angle)
        // Derivative of (a cos t, b sin t) divided by a; at the start this is (0, −0.667).
        val velocityY = Math.cos(angle) * COMET_PATH_MINOR_RADIUS / COMET_PATH_MAJOR_RADIUS

        // length of the tangent vector
        val tangent = Math.sqrt(velocityX * velocityX + velocityY * velocityY)

        // Perihelion distance a − c ≈ 0.382, so maxVelocity ≈ 0.573 is distance times speed there.
        val maxDistance = COMET_PATH_MAJOR_RADIUS - SUN_X
        val maxVelocity = maxDistance * COMET_MAX_VELOCITY

        // unit tangent vector
        val unitX = velocityX / tangent
        val unitY = velocityY / tangent

        // The first factor is sqrt(unit·unit) = 1, so norm equals the distance to the sun.
        val norm = Math.sqrt(unitX * velocityX / tangent + unitY * velocityY / tangent) *
                Math.sqrt((cometX - SUN_X) * (cometX - SUN_X) +
                (cometY - SUN_Y) * (cometY - SUN_Y))
        // Cosine of the angle between the direction of motion and the sun-to-comet vector.
        val theta = (unitX * (cometX - SUN_X) + unitY * (cometY - SUN_Y)) / norm
        // Keeps r·v·sinφ constant, as angular momentum is. At the start r ≈ 2.618 and theta = 0,
        // giving ≈ 0.219; at perihelion r ≈ 0.382, giving 1.5.
        val keplerVelocity = maxVelocity / (distance * Math.sqrt(1 - theta * theta))

        // for animation
        val nextCometX = cometX + unitX * keplerVelocity * deltaT
        // A straight step along the tangent leaves the ellipse; the next lines project the point
        // back onto it.
        val nextCometY = cometY + keplerVelocity * unitY * deltaT
        // adjust comet pos to be on ellipse
        val nextAngle = Math.atan2(nextCometY * COMET_PATH_MAJOR_RADIUS / COMET_PATH_MINOR_RADIUS, nextCometX)
        cometX = COMET_PATH_MAJOR_RADIUS * Math.cos(nextAngle)
        cometY = COMET_PATH_MAJOR_RADIUS * Math.sin(nextAngle) * COMET_PATH_MINOR_RADIUS / COMET_PATH_MAJOR_RADIUS

        // direction from the sun to the placed comet
        var cometAngle = Math.atan2(cometY - SUN_Y, cometX - SUN_X)
        // Equals (cos angle + 1)/2 from the pre-step angle: 0 at x = −1.5 and 1 at x = +1.5 beside
        // the sun.
        var phase = (Math.sin(angle + Math.PI / 2.0) + 1.0) / 2.0

        // coma scale
        coma.pushTransformation()
        if (phase - COMA_APPEARING_PHASE > 0.0) {
            coma.isEnabled = true
            // For example, phase 1 gives 1.5 and phase 0.65 gives 0.75.
            coma.scale((phase - COMA_APPEARING_PHASE) / (1.0 - COMA_APPEARING_PHASE) * COMA_MAX_SCALE)
        } else {
            coma.scale(0.0)
        }

        // ion tail scale
        ionTail.pushTransformation()
        if (phase - ION_TAIL_APPEARING_PHASE > 0.0) {
            ionTail.isEnabled = true
            // Only X, the tail length, is stretched; the rotation points the tail away from the
            // sun.
            ionTail.scale((phase - ION_TAIL_APPEARING_PHASE) / (1.0 - ION_TAIL_APPEARING_PHASE), 1.0, 1.0)
            ionTail.rotate(cometAngle,Vector3(0.0, 0.0, 1.0))
        } else {
            ionTail.scale(0.0)
        }

        // dust tail player time
        dustTail.pushTransformation()
        if (phase - DUST_TAIL_APPEARING_PHASE > 0.0) {
            dustTail.isEnabled = true
            // The dust tail grows by seeking its own animation rather than by scaling; phase 0.8
            // seeks half its duration.
            dustTail.player.currentTime = (phase - DUST_TAIL_APPEARING_PHASE) / (1.0 - DUST_TAIL_APPEARING_PHASE) * dustTail.player.duration
            dustTail.rotate(cometAngle, Vector3(0.0, 0.0, 1.0))
        } else {
            dustTail.scale(0.0)
        }

        // place comet
        comet.pushTransformation()
        comet.translate(cometX, cometY, 0.0)
    }

    override fun popAnimatedTransformationRecursively() {
        // Pops in reverse of the push order, each matching one push from the last frame.
        comet.popTransformation()
        dustTail.popTransformation()
        ionTail.popTransformation()
        coma.popTransformation()
        super.popAnimatedTransformationRecursively()
    }
}
