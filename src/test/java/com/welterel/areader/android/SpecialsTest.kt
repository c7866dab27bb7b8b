/*
 * Plays the clocks of three animated scene nodes to chosen times and reads back node matrices, and
 * builds a point cloud from a bitmap. Every timed check goes through frame, which sets the
 * player's clock, pushes each animated transformation down the tree, runs the assertions and pops
 * again, so the next frame starts from the base transforms. Positions and sizes come straight from
 * matrix entries through the x, y, size and distance helpers, so every expected value lies in the
 * world node's x/y plane. The galaxy test reads the private colour buffer by reflection.
 */
package com.welterel.areader.android

import android.graphics.Bitmap
import jp.torrerix.cg.Color
import jp.torrerix.cg.Image
import jp.torrerix.cg.Node
import jp.torrerix.cg.Player
import jp.torrerix.cg.QMD
import jp.torrerix.cg.Texture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** The special 3D objects of AR3D content, built with the constructors ARActivity calls. */
@RunWith(RobolectricTestRunner::class)
class SpecialsTest {
    /**
     * Makes n solid-colour 64×32 textures whose red channel steps by 20 per index, so with 11
     * textures the last red is 200 and stays within 0–255.
     */
    private fun textures(n: Int) = List(n) { Texture(Image(64, 32, Color(20 * it, 200, 100, 255))) }

    /** One rendered frame at player time [time]: animations pushed, [check] run, then popped. */
    private fun <T> frame(special: Node, player: Player, time: Double, check: () -> T): T {
        player.currentTime = time
        special.pushAnimatedTransformationRecursively()
        // The pop runs inside also, after check, so check's value is still returned while the
        // pushed animation state is undone; if check throws, the pop is skipped.
        return check().also { special.popAnimatedTransformationRecursively() }
    }

    /**
     * x and y are the translation column of the node's local matrix, not a world position.
     */
    private val Node.x get() = transformation.e14
    private val Node.y get() = transformation.e24
    /**
     * Length of the first column's x/y part, which equals the scale when the node is only scaled
     * and turned about z: scale 0.3 at any angle gives 0.3.
     */
    private val Node.size get() = hypot(transformation.e11, transformation.e21)
    private fun Node.distance(other: Node) = hypot(x - other.x, y - other.y)

    @Test
    fun apolloLeavesTheEarthDropsItsStagesAndLandsOnTheMoon() {
        val apollo = ApolloNode(textures(11))
        // The world node is the second child of the apollo node's first child; earth, moon and
        // capsule are its first three children in that order.
        val world = apollo.children[0].children[1]
        val (earth, moon, capsule) = world.children
        val part3u4 = world.children[6] // rides the ship with no offset until 4.5 s
        val part2 = world.children[7] // dropped at 3.0 s
        frame(apollo, apollo.player, 0.0) {
            assertEquals(earth.x, part3u4.x, 1e-9)
            assertEquals(0.0, part3u4.y, 1e-9)
        }
        frame(apollo, apollo.player, 2.9) {
            assertTrue(part2.isEnabled)
            assertEquals(part3u4.transformation.e11, part2.transformation.e11, 1e-9)
            assertEquals(part3u4.transformation.e21, part2.transformation.e21, 1e-9)
        }
        // The size at the moment of the drop is the reference: 4.5 s is halfway through the 3 s
        // fall, so half the size means the shrink is linear in time.
        val dropSize = frame(apollo, apollo.player, 3.0) { part2.size }
        // Falls toward the Earth, shrinking to nothing over 3 s, then hidden.
        frame(apollo, apollo.player, 4.5) { assertEquals(dropSize / 2, part2.size, 1e-9) }
        // 6.1 s is just past 3.0 + 3.0, when the fall has ended.
        frame(apollo, apollo.player, 6.1) { assertFalse(part2.isEnabled) }
        // The core shows its grab sprite while docking, its fall sprite afterwards.
        frame(apollo, apollo.player, 9.0) {
            assertTrue(capsule.children[0].isEnabled)
            assertFalse(capsule.children[1].isEnabled)
        }
        frame(apollo, apollo.player, 30.0) {
            assertFalse(capsule.children[0].isEnabled)
            assertTrue(capsule.children[1].isEnabled)
            assertEquals(moon.x, capsule.x, 1e-9)
            assertEquals(0.0, capsule.y, 1e-9)
        }
    }

    @Test
    fun apolloBackBoatWaitsDocksAndFallsWhileTheBoxFallsBackIntoTheMoon() {
        val back = ApolloBackNode(textures(7))
        val world = back.children[0].children[1]
        val moon = world.children[1]
        val boat = world.children[3]
        val box = world.children[6]
        fun angle(n: Node) = atan2(n.y - moon.y, n.x - moon.x)
        // Before docking (≈8.22 s) the boat circles the Moon at π/4 rad/s, on the docking radius.
        val a2 = frame(back, back.player, 2.0) { assertEquals(0.606667, boat.distance(moon), 1e-6); angle(boat) }
        val a5 = frame(back, back.player, 5.0) { assertEquals(0.606667, boat.distance(moon), 1e-6); angle(boat) }
        // The angles must differ by 3 s × π/4 = 3π/4; adding 4π before the modulo keeps the
        // difference positive even if atan2 wrapped past ±π between the frames.
        assertEquals(3 * PI / 4, (a5 - a2 + 4 * PI) % (2 * PI), 1e-9)
        // Meanwhile the box has lifted off and spirals out with the ship (radius 0.45 → 0.9 over 3–18 s).
        frame(back, back.player, 4.0) { assertEquals(0.48, box.distance(moon), 1e-9) }
        // Before docking the box comes after the boat in the child list.
        frame(back, back.player, 8.0) { assertTrue(world.children.indexOf(box) > world.children.indexOf(boat)) }
        frame(back, back.player, 9.0) {
            // Docked: the box sits boatToBox above the boat, and is drawn before it.
            assertEquals(boat.size * 0.0810546875, box.distance(boat), 1e-9)
            assertEquals(world.children.indexOf(boat) - 1, world.children.indexOf(box))
        }
        // At 13 s the box has zero scale, and the boat's size then is the reference for its later
        // fall.
        val flying = frame(back, back.player, 13.0) { assertEquals(0.0, box.size, 0.0); boat.size }
        // At 24 s the boat is partway through shrinking, between 10 % and 90 % of that size; by 26
        // s it has scale zero.
        frame(back, back.player, 24.0) { assertTrue(boat.size in 0.1 * flying..0.9 * flying) }
        frame(back, back.player, 26.0) { assertEquals(0.0, boat.size, 0.0) }
    }

    @Test
    fun cometKeepsToItsEllipseWithKeplerSpeedAndShowsItsTailsByPhase() {
        // Four plain nodes from a minimal QMD model with a 4 s animation; that 4.0 is the span the
        // dust tail's clock is mapped onto below.
        val (core, dustTail, ionTail, coma) = List(4) { QMD("model\ndurations=4.0\n".toByteArray()).createNode(0) }
        val comet = CometNode(core, dustTail, ionTail, coma)
        fun Node.shown() = abs(transformation.e11) + abs(transformation.e12) + abs(transformation.e13) +
                abs(transformation.e21) + abs(transformation.e22) + abs(transformation.e23) > 0
        // Twice the area swept per second about the Sun stays constant; at the ellipse end x = 1.5
        // the motion is perpendicular to the radius at COMET_MAX_VELOCITY, giving distance ×
        // speed.
        val angularMomentum = (1.5 - SUN_X) * COMET_MAX_VELOCITY
        // The position assumed before the first frame; each step of 0.01 s is checked against the
        // previous position.
        var x = -1.5
        var y = 0.0
        var maxPhase = 0.0
        for (i in 0..1200) {
            val time = i * 0.01
            // x = −1.5 gives phase 0 and x = 1.5 gives phase 1.
            val phase = (x / 1.5 + 1) / 2 // (cos E + 1) / 2 of the position before the step
            maxPhase = maxOf(maxPhase, phase)
            frame(comet, comet.player, time) {
                val c = comet.comet
                // Every frame must lie on the ellipse (x / 1.5)² + y² = 1.
                assertEquals(1.0, (c.x / 1.5) * (c.x / 1.5) + c.y * c.y, 1e-9)
                if (i > 0) {
                    // The cross product of (previous − Sun) with the step is twice the swept
                    // triangle; divided by 0.01 s it must match within 2 %.
                    assertEquals(angularMomentum, abs((x - SUN_X) * (c.y - y) - y * (c.x - x)) / 0.01, 0.02 * angularMomentum)
                }
                // Within 1e-6 of a threshold the expected state is ambiguous, so that step is not
                // checked.
                if (abs(phase - 0.3) > 1e-6) assertEquals(phase > 0.3, coma.shown())
                if (abs(phase - 0.6) > 1e-6) {
                    assertEquals(phase > 0.6, ionTail.shown())
                    assertEquals(phase > 0.6, dustTail.shown())
                    // Phase 0.6–1.0 maps onto 0–4 s of the tail's clock: phase 0.8 gives 0.2 / 0.4
                    // × 4 = 2 s.
                    if (phase > 0.6) assertEquals((phase - 0.6) / 0.4 * 4.0, dustTail.player.currentTime, 1e-9)
                }
                x = c.x
                y = c.y
            }
        }
        // Ensures the 12 s run came near x = 1.5, so both tail thresholds were crossed.
        assertTrue(maxPhase > 0.99)
    }

    @Test
    fun galaxyPointsTakeTheColoursOfTheBrightPixels() {
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, android.graphics.Color.rgb(60, 60, 60)) // sum 180: never drawn
        bitmap.setPixel(1, 0, android.graphics.Color.rgb(255, 102, 51))
        val galaxy = Galaxy(Image(bitmap))
        // colorBuffer is private, hence reflection; it holds four floats per star.
        val colors = Galaxy::class.java.getDeclaredField("colorBuffer").apply { isAccessible = true }.get(galaxy) as FloatBuffer
        assertEquals(Galaxy.numberOfStars * 4, colors.limit())
        val orange = listOf(255, 102, 51, 255).map { it / 255f }
        // Every star takes the only bright pixel's colour, scaled to 0–1 with alpha 1.
        for (i in 0 until Galaxy.numberOfStars) assertEquals(orange, List(4) { colors[4 * i + it] })
    }
}
