/*
 * Animates a flight in which a boat circles the moon, follows a path out to the earth and falls
 * into it, while box, leg, op and opPara pieces ride along, separate or appear. Trajectory turns
 * clock time into a position and heading by splitting time into phases whose start times are
 * running sums of trajTimeLens, and derives event times such as trajDockingTime, trajBoatDropTime
 * and trajOpenParaTime from that table. Each actor's update reads owner.clock.time and
 * owner.trajectory to build its node matrix. ApolloBackContent.updateActors rebuilds trajTr before
 * the actors run because Box reads it, and Op reads boat.transform, so the boat must update before
 * op. All actor nodes except the wallpaper hang under world, which scales and offsets them as one
 * group.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Node
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.minus
import jp.torrerix.math.kotlin.plus
import jp.torrerix.math.kotlin.times
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Owns the scene graph and one Trajectory that every actor shares; txs must hold at least seven
 * textures, in the order Textures reads them.
 */
internal class ApolloBackContent(parentNode: Node, txs: List<Texture>) : ApolloContentBase() {
    val textures = Textures(txs)
    val trajectory = Trajectory()

    /**
     * Parent of every actor node except the wallpaper, so its scale and offset move the whole set
     * together.
     */
    val world = Node()

    val wallpaper = ApolloContent.Wallpaper()
    val earth = ApolloContent.Earth(textures.earth)
    val moon = ApolloContent.Moon(textures.moon)
    val boat = Boat(textures.boat)
    val box = Box(textures.box)
    val leg = Leg(textures.leg)
    val op = Op(textures.op)
    val opPara = OpPara(textures.op_para)

    /**
     * Current pose on the trajectory (heading rotation, then translation to position), rebuilt on
     * every updateActors call and read by Box while it rides with the boat.
     */
    var trajTr = Matrix4x4.getIdentity()

    init {
        val node = Node()
        parentNode.addChild(node)

        node.addChild(world)
        world.scale(0.18368202862643138)
        world.translate(-0.01328125, -0.005514062499999995, 0.0)

        // Index 0 puts the wallpaper ahead of world among the node's children, so it comes before
        // all actor nodes.
        node.insertChild(0, wallpaper.node)

        initialize(node, trajectory)

        // Box is added last here; the docking step in updateActors later moves it directly before
        // boat.
        listOf(earth.node, moon.node, leg.node, boat.node, op.node, opPara.node, box.node)
                .forEach { world.addChild(it) }

        listOf(wallpaper, earth, moon, boat, box, leg, op, opPara)
                .forEach { addActor(it) }
    }

    override fun updateActors() {
        // At trajDockingTime the box node is detached and reinserted at boat's index. Because the
        // box is removed before the lookup, the index is right whether or not the box was already
        // moved, so the box always lands immediately before the boat.
        clock.run(trajectory.trajDockingTime) {
            box.node.removeFromParent()

            val index = world.children.indexOfFirst { it === boat.node }
            world.insertChild(index, box.node)
        }

        // The Box actor reads trajTr, so trajTr is rebuilt before super.updateActors() runs. Rotation
        // comes first, then translation, because each matrix is multiplied on the left.
        trajTr = Matrix4x4.getIdentity()
        makeRotation(trajectory.computeTrajAngle(clock.time), 0.0, 0.0, 1.0)
                .let { trajTr = it * trajTr }
        makeTranslation(trajectory.computeTrajPos(clock.time))
                .let { trajTr = it * trajTr }

        super.updateActors()
    }

    /**
     * Phase i starts at trajStartTimes[i] and lasts trajTimeLens[i]; phases 1 to 5 are path
     * segments, phase 0 is the time before motion, and phase 6 onward holds the end pose.
     */
    internal class Trajectory: ApolloContent.CommonTrajectory() {
        /**
         * Ten slots, but only lens 0 to 5 are set, so starts 6 to 9 all equal the end of phase 5
         * (27.5464790894703255).
         */
        var trajStartTimes = MutableList(10) { 0.0 }
        var trajTimeLens = MutableList(10) { 0.0 }

        /**
         * Spiral radius around the moon at which the boat docks; init converts it to
         * trajDockingTime.
         */
        var trajBoatHeight = 0.606667
        /**
         * Local y offsets between stacked pieces, applied before ship scaling.
         */
        var boatToOp = 0.0478515625
        var boatToBox = 0.0810546875
        var boxToLeg = -0.033203125
        var opToOpPara = 0.0341796875
        /**
         * Set once in init from the phase table; they are not recomputed when trajStartTimes
         * changes later.
         */
        var trajDockingTime: Double
        var trajBoatDropTime: Double
        var trajOpenParaTime: Double
        var legToBox: Double

        var computeTrajPosDispatch: TimePhaseDispatcher<Trajectory, Vector3>? = null
        /**
         * The dispatcher is built on the first call and copies the trajStartTimes values at that
         * moment, so later edits to the table do not reach it. Before phase 1 the position is the
         * moon centre (moonX, 0); the phase 6 entry passes rate 1.0 so the last point of phase 5
         * is held.
         */
        fun computeTrajPos(time: Double): Vector3 {
            if (computeTrajPosDispatch == null) {
                computeTrajPosDispatch = TimePhaseDispatcher<Trajectory, Vector3>().apply {
                    addInitEntry { s -> Vector3(s.context.moonX, 0.0, 0.0) }
                    addEntry(trajStartTimes[1]) { s -> s.context.computeTraj1Pos(s.rate!!) }
                    addEntry(trajStartTimes[2]) { s -> s.context.computeTraj2Pos(s.rate!!) }
                    addEntry(trajStartTimes[3]) { s -> s.context.computeTraj3Pos(s.rate!!) }
                    addEntry(trajStartTimes[4]) { s -> s.context.computeTraj4Pos(s.rate!!) }
                    addEntry(trajStartTimes[5]) { s -> s.context.computeTraj5Pos(s.rate!!) }
                    addEntry(trajStartTimes[6]) { s -> s.context.computeTraj5Pos(1.0) }
                }
            }

            return computeTrajPosDispatch!!.run(this, time)
        }

        var computeTrajAngleDispatch: TimePhaseDispatcher<Trajectory, Double>? = null
        /**
         * Same phase layout as computeTrajPos: the heading starts at PI/2 and phase 6 holds the
         * final phase 5 heading.
         */
        fun computeTrajAngle(time: Double): Double {
            if (computeTrajAngleDispatch == null) {
                computeTrajAngleDispatch = TimePhaseDispatcher<Trajectory, Double>().apply {
                    addInitEntry { PI / 2.0 }
                    addEntry(trajStartTimes[1]) { s -> s.context.computeTraj1Angle(s.rate!!) }
                    addEntry(trajStartTimes[2]) { s -> s.context.computeTraj2Angle(s.rate!!) }
                    addEntry(trajStartTimes[3]) { s -> s.context.computeTraj3Angle(s.rate!!) }
                    addEntry(trajStartTimes[4]) { s -> s.context.computeTraj4Angle(s.rate!!) }
                    addEntry(trajStartTimes[5]) { s -> s.context.computeTraj5Angle(s.rate!!) }
                    addEntry(trajStartTimes[6]) { s -> s.context.computeTraj5Angle(1.0) }
                }
            }

            return computeTrajAngleDispatch!!.run(this, time)
        }

        /**
         * Semicircle of radius trajEarthRadius/4 centred at moonX - radius, since moonSkin is
         * -radius and moonTop is about 0. Rate 0 gives (moonX, 0), rate 0.5 the top (moonX -
         * radius, radius), and rate 1 gives (moonX - trajEarthRadius/2, about 0), where phase 2
         * begins.
         */
        fun computeTraj1Pos(rate: Double): Vector3 {
            val angle = PI * 1 * rate
            val radius = trajEarthRadius / 2.0 / 2.0
            val moonSkin = radius * cos(PI)
            val moonTop = radius * sin(PI)
            return Vector3(moonX + moonSkin + radius * cos(angle),
                    moonTop + radius * sin(angle), 0.0)
        }

        /**
         * Reverses the radius blend of computeTraj2Pos: a radius between trajEarthRadius/2 and
         * trajEarthRadius becomes a rate, then a time between the starts of phases 2 and 3 (3.0
         * and 18.0).
         */
        fun computeTraj2Time(height: Double): Double {
            val rate = getRate(height, trajEarthRadius / 2.0, trajEarthRadius)
            return blend(trajStartTimes[2], trajStartTimes[3], rate)
        }

        /**
         * Outward spiral around the moon: the polar angle runs from -PI to -PI + 15PI/4, which is
         * 1.875 turns, while the radius grows from trajEarthRadius/2 to trajEarthRadius. Rate 0
         * meets the end of phase 1, and rate 1 ends at angle 3PI/4, the start point of
         * computeTraj3Pos.
         */
        fun computeTraj2Pos(rate: Double): Vector3 {
            val angle = computeTraj2Angle(rate) - PI / 2.0
            val radius = blend(trajEarthRadius / 2.0, trajEarthRadius, rate)
            return Vector3(moonX + radius * cos(angle), radius * sin(angle), 0.0)
        }

        /**
         * Straight segment from the moon-orbit point at angle 3PI/4 to the earth-orbit point at
         * -PI/4, both at radius trajEarthRadius, flown with a constant heading.
         */
        fun computeTraj3Pos(rate: Double): Vector3 {
            val beginX = moonX + trajEarthRadius * cos(3.0 * PI / 4.0)
            val beginY = trajEarthRadius * sin(3.0 * PI / 4.0)
            val endX = earthX + trajEarthRadius * cos(-PI / 4.0)
            val endY = trajEarthRadius * sin(-PI / 4.0)
            return Vector3(blend(beginX, endX, rate), blend(beginY, endY, rate), 0.0)
        }

        /**
         * Clockwise arc around the earth from angle -PI/4 to -PI, ending at (earthX -
         * trajEarthRadius, 0).
         */
        fun computeTraj4Pos(rate: Double): Vector3 {
            val angle = -PI / 4.0 - rate * (3.0 * PI / 4.0)
            return Vector3(earthX + trajEarthRadius * cos(angle),
                    trajEarthRadius * sin(angle), 0.0)
        }

        /**
         * The first half of the rate passes unchanged and the second half is eased. For input 1.0,
         * r = 0.75 and rate = 0.5 + (1 - 0.5625)/2 = 0.71875; after /0.75 it is about 0.958, so
         * the blends never reach their rate-1 ends.
         */
        fun computeTraj5Pos(r: Double): Vector3 {
            var rate = r
            if (!(rate < 0.5)) {
                val r = 1.0 - (rate - 0.5) / 2.0
                rate = 0.5 + (1.0 - r * r) / 2.0
            }

            rate /= 0.75
            val begin = Vector3(earthX - trajEarthRadius, trajEarthRadius, 0.0)
            val end = Vector3(earthX, 0.0, 0.0)
            val next = blend(begin, end, rate)

            // A second path that continues the earth orbit past -PI by up to PI/4 * rate.
            val angle2 = -PI - PI / 4 * rate
            val tras2 = Vector3(earthX + trajEarthRadius * cos(angle2),
                    trajEarthRadius * sin(angle2), 0.0)
            // Moving the orbit point toward the inward line by the same rate turns orbit into
            // descent; at rate 0 the result is (earthX - R, about 0), the end of phase 4.
            val ret = blend(tras2, next, rate)
            val earthXOnEnd = computeTraj4Pos(1.0).x
            // The x distance from earthXOnEnd (earthX - R) shrinks to 70%, which leaves the start
            // point in place and narrows the rest of the descent.
            ret.x = 0.7 * (ret.x - earthXOnEnd) + earthXOnEnd

            return ret
        }

        /**
         * Phase 1 heading turns from PI/2 to 3PI/2 along the semicircle.
         */
        fun computeTraj1Angle(rate: Double): Double {
            return PI / 2.0 + rate * PI
        }

        /**
         * Also used by computeTraj2Pos, where subtracting PI/2 turns this heading into the polar
         * angle.
         */
        fun computeTraj2Angle(rate: Double): Double {
            return -PI / 2.0 + PI * 15 / 4 * rate
        }

        fun computeTraj3Angle(rate: Double): Double {
            return -3.0 * PI / 4.0
        }

        /**
         * Continues from -3PI/4 to -3PI/2, matching the clockwise sweep of computeTraj4Pos.
         */
        fun computeTraj4Angle(rate: Double): Double {
            return -3.0 * PI / 4.0 - PI * 3.0 / 4.0 * rate
        }

        fun computeTraj5Angle(rate: Double): Double {
            return if (rate < 0.5) {
                blendRadian(PI / 2.0, PI * 2 / 3.0, rate / 0.5)
            } else {
                PI * 2 / 3.0
            }
        }

        /**
         * Ignores time and always returns five times startShipScale.
         */
        fun computeShipScale(time: Double): Double {
            return startShipScale * 5.0
        }

        fun computeBoatWaiting(time: Double): Matrix4x4 {
            val pos = computeBoatWaitingPos(time)
            val angle = computeBoatWaitingAngle(time)
            return makeTranslation(pos) * makeRotation(angle, 0.0, 0.0, 1.0)
        }

        /**
         * Takes the docking point on the phase 2 spiral relative to the moon centre and rotates it
         * about z by PI/4 per time unit. The angle is negative before trajDockingTime and zero at
         * it, so the waiting orbit arrives exactly at the docking point; two units early it is
         * rotated by -PI/2.
         */
        fun computeBoatWaitingPos(time: Double): Vector3 {
            val traj2Pt = computeTraj2Pos(getRate(trajDockingTime, trajStartTimes[2], trajStartTimes[3])) -
                    Vector3(moonX, 0.0, 0.0)
            val r = makeRotation((time - trajDockingTime) * PI / 4.0, 0.0, 0.0, 1.0)
            val v = r.multiply(traj2Pt.to4(1.0)).to3()
            return v + Vector3(moonX, 0.0, 0.0)
        }

        /**
         * Adds the same PI/4-per-unit turn as computeBoatWaitingPos, so heading and position stay
         * in step.
         */
        fun computeBoatWaitingAngle(time: Double): Double {
            return computeTraj2Angle(getRate(trajDockingTime, trajStartTimes[2], trajStartTimes[3])) +
                    (time - trajDockingTime) * PI / 4.0
        }

        /**
         * As rate goes from 0 to 1 over [start, start+len], r eases from start to start+len/2, so
         * the piece slows along the trajectory while being pulled up to a quarter of the way
         * toward the moon centre and shrinking. At rate 0.5 the scale is 0.5 and the pull is
         * 0.125.
         */
        fun computeFallInMoon(start: Double, len: Double, time: Double): Matrix4x4 {
            val rate = getRate(time, start, start + len)
            val r = blendEaseOut(start, start + len / 2.0, rate)
            val pos = blend(computeTrajPos(r), Vector3(moonX, 0.0, 0.0), rate / 4.0)
            val angle = computeTrajAngle(r)
            val scale = 1.0 - rate
            return makeTranslation(pos) * makeRotation(angle - PI / 2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }

        /**
         * Same as computeFallInMoon, but the pull is toward the earth centre (earthX, 0).
         */
        fun computeFallInEarth(start: Double, len: Double, time: Double): Matrix4x4 {
            val rate = getRate(time, start, start + len)
            val r = blendEaseOut(start, start + len / 2.0, rate)
            val pos = blend(computeTrajPos(r), Vector3(earthX, 0.0, 0.0), rate / 4.0)
            val angle = computeTrajAngle(r)
            val scale = 1.0 - rate
            return makeTranslation(pos) * makeRotation(angle - PI / 2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale,1.0)
        }

        init {
            // With these lens the start times become 0, 1, 3, 18, 20.5464790894703255,
            // 23.5464790894703255 and 27.5464790894703255.
            trajStartTimes[0] = 0.0
            trajTimeLens[0] = 1.0
            trajTimeLens[1] = 2.0
            trajTimeLens[2] = 15.0
            trajTimeLens[3] = 2.5464790894703255
            trajTimeLens[4] = 3.0
            trajTimeLens[5] = 4.0
            for (i in 1 until trajStartTimes.size) {
                trajStartTimes[i] = trajStartTimes[i - 1] + trajTimeLens[i - 1]
            }

            // 以下、trajStartTimesやtrajTimeLensの値から計算されるテーブル
            // 変更された場合は再計算が必要
            trajDockingTime = computeTraj2Time(trajBoatHeight)
            // Two thirds into phase 4: 20.5464790894703255 + 2.0 = 22.5464790894703255.
            trajBoatDropTime = trajStartTimes[4] + trajTimeLens[4] * (2.0 / 3.0)
            // Halfway through phase 5: 23.5464790894703255 + 2.0 = 25.5464790894703255.
            trajOpenParaTime = trajStartTimes[5] + trajTimeLens[5] * (1.0 / 2.0)
            legToBox = -boxToLeg
        }
    }

    /**
     * Indices are fixed, so fewer than seven textures makes construction throw
     * IndexOutOfBoundsException.
     */
    internal class Textures(txs: List<Texture>) {
        var boat = txs[0]
        var box = txs[1]
        var leg = txs[2]
        var op = txs[3]
        var op_para = txs[4]
        var earth = txs[5]
        var moon = txs[6]
    }

    class Boat(texture: Texture) : Actor<ApolloBackContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad = createQuad(texture)

        /**
         * Built on the first update, once owner is reachable, and then reused; it keeps the event
         * times read at that point.
         */
        var dispatcher: TimePhaseDispatcher<Boat, Matrix4x4>? = null

        init {
            node.addElement(element)
        }

        override fun update() {
            if (dispatcher == null) {
                val trajectory = owner.trajectory
                dispatcher = TimePhaseDispatcher<Boat, Matrix4x4>().apply {
                    // Before docking the boat circles the moon on the waiting orbit, with a fixed
                    // scale and the quad turned by -PI/2.
                    addInitEntry { state ->
                        val s = makeScaling(trajectory.computeShipScale(trajectory.trajDockingTime))
                        val r = makeRotation(-Math.PI / 2, 0.0, 0.0, 1.0)
                        val zmSRtrs = r * s
                        trajectory.computeBoatWaiting(state.time) * zmSRtrs
                    }
                    // From docking on it follows the shared trajectory: scale first, then heading
                    // rotation, then translation.
                    addEntry(trajectory.trajDockingTime) { state ->
                        val s = makeScaling(trajectory.computeShipScale(state.time))
                        val r = makeRotation(trajectory.computeTrajAngle(state.time) - Math.PI / 2,
                                0.0, 0.0, 1.0)
                        val zmSRtrs = r * s
                        val t = makeTranslation(trajectory.computeTrajPos(state.time))
                        t * zmSRtrs
                    }
                    // From the drop time the boat falls into the earth over 3 units (about 22.546
                    // to 25.546); after that it is scaled to zero.
                    addEntry(trajectory.trajBoatDropTime) { state ->
                        val s = makeScaling(trajectory.computeShipScale(state.time))
                        trajectory.computeFallInEarth(trajectory.trajBoatDropTime, 3.0, state.time) * s
                    }
                    addEntry(trajectory.trajBoatDropTime + 3.0) {
                        makeScaling(0.0)
                    }
                }
            }

            // Kept in a field because Op reads owner.boat.transform.
            transform = dispatcher!!.run(this, owner.clock.time)
            node.transformation = transform
        }
    }

    class Box(texture: Texture) : Actor<ApolloBackContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad = createQuad(texture)

        init {
            node.addElement(element)
        }

        override fun update() {
            val time = owner.clock.time
            val trajectory = owner.trajectory

            // Each step below multiplies on the left, so earlier steps act first on the quad:
            // spin, leg offset, ship offset, then scale and placement.
            transform = Matrix4x4.getIdentity()

            // 回転
            if (time < trajectory.trajDockingTime - 1.0) {
            } else if (time < trajectory.trajDockingTime) {
                // Over the last unit before docking, rate runs from 0 to 1 and spins the box from
                // 0 to -PI; after docking it stays at PI, the same orientation.
                val rate = time - (trajectory.trajDockingTime - 1.0)
                val angle = -PI * rate
                transform = makeRotation(angle, 0.0, 0.0, 1.0) * transform
            } else {
                transform = makeRotation(PI, 0.0, 0.0, 1.0) * transform
            }

            // Leg上の位置
            if (time < trajectory.trajStartTimes[1]) {
                // Before time 1 the box sits legToBox above the leg; from 1 to 3 the offset
                // shrinks linearly to 0, and after that no offset applies.
                transform = makeTranslation(0.0, trajectory.legToBox, 0.0) * transform
            } else if (time < trajectory.trajStartTimes[1] + 2.0) {
                val rate = (time - trajectory.trajStartTimes[1]) / 2.0
                // legの高さ+legToBoxをlegの高さに合わせるための逆算
                transform = makeTranslation(0.0, trajectory.legToBox * (1.0 - rate), 0.0) * transform
            }

            // shipをくぐり抜けるための位置
            if (time < trajectory.trajDockingTime - 3.0) {
            } else if (time < trajectory.trajDockingTime) {
                // Over the three units before docking the box rises from 0 to boatToBox; 1.5 units
                // early the offset is boatToBox/2.
                val rate = (time - trajectory.trajDockingTime + 3.0) / 3.0
                transform = makeTranslation(0.0, trajectory.boatToBox * rate, 0.0) * transform
            } else {
                transform = makeTranslation(0.0, trajectory.boatToBox, 0.0) * transform
            }

            // 大きさと回転
            // shipを通過
            if (time < trajectory.trajDockingTime + 1.0) {
                // Until one unit after docking the box rides on owner.trajTr, using the scale from
                // docking time.
                val s = makeScaling(trajectory.computeShipScale(trajectory.trajDockingTime))
                transform = s * transform
                transform = makeRotation(-PI / 2, 0.0, 0.0, 1.0) * transform
                transform = owner.trajTr * transform
            } else if (time < trajectory.trajDockingTime + 1.0 + 3.0) {
                val s = makeScaling(trajectory.computeShipScale(trajectory.trajDockingTime + 1.0))
                transform = s * transform
                // For the next three units it falls into the moon, starting from the trajectory
                // pose one unit after docking, and afterwards zero x and y scale hides it.
                transform = trajectory.computeFallInMoon(trajectory.trajDockingTime + 1.0, 3.0, time) * transform
            } else {
                transform = makeScaling(0.0, 0.0, 1.0) * transform
            }

            node.transformation = transform
        }
    }

    class Leg(texture: Texture) : Actor<ApolloBackContent>() {
        var node = Node()
        var element: Quad = createQuad(texture)

        init {
            node.addElement(element)
        }

        /**
         * The leg never moves: every update puts it at (moonX, 0) with the docking-time ship
         * scale.
         */
        override fun update() {
            val trajectory = owner.trajectory
            val s = makeScaling(trajectory.computeShipScale(trajectory.trajDockingTime))
            val t = makeTranslation(trajectory.moonX, 0.0, 0.0)
            val transform = t * s
            node.transformation = transform
        }
    }

    class Op(texture: Texture) : Actor<ApolloBackContent>() {
        var node = Node()
        var element: Quad = createQuad(texture)

        init {
            node.addElement(element)
        }

        override fun update() {
            val trajectory = owner.trajectory
            val time = owner.clock.time
            var transform = Matrix4x4.getIdentity()

            // Op starts boatToOp above the boat, and from phase 5 start (about 23.546) it slides
            // down to 0 over two units.
            if (time < trajectory.trajStartTimes[5]) {
                transform = makeTranslation(0.0, trajectory.boatToOp, 0.0) * transform
            } else if (time < trajectory.trajStartTimes[5] + 2.0) {
                val rate = (time - trajectory.trajStartTimes[5]) / 2.0
                transform = makeTranslation(0.0, trajectory.boatToOp * (1.0 - rate), 0.0) * transform
            }

            // Before the drop time (about 22.546) op rides on this frame's boat pose. Up to
            // trajOpenParaTime (about 25.546) it follows the trajectory with its own scale and
            // heading, and after that zero scale hides it. trajOpenParaTime equals phase 5 start
            // plus 2, so the slide ends just as op is hidden.
            transform = if (time < trajectory.trajBoatDropTime) {
                // Actionなし
                owner.boat.transform * transform
            } else if (time < trajectory.trajOpenParaTime) {
                val s = makeScaling(trajectory.computeShipScale(time))
                val r = makeRotation(trajectory.computeTrajAngle(time) - Math.PI / 2, 0.0, 0.0, 1.0)
                val zmSRtrs = r * (s * transform)
                val t = makeTranslation(trajectory.computeTrajPos(time))
                t * zmSRtrs
            } else {
                makeScaling(0.0) * transform
            }

            node.transformation = transform
        }
    }

    class OpPara(texture: Texture) : Actor<ApolloBackContent>() {
        var node = Node()
        var element: Quad = createQuad(texture)

        init {
            node.addElement(element)
        }

        override fun update() {
            val trajectory = owner.trajectory
            val time = owner.clock.time

            val inTrs = Matrix4x4.getIdentity()
            val transform =
                if (time < trajectory.trajOpenParaTime) {
                    makeScaling(0.0) * inTrs
                } else {
                    val t = makeTranslation(0.0, trajectory.opToOpPara, 0.0) * inTrs
                    val s = makeScaling(trajectory.computeShipScale(time))
                    val zmSRtrs = s * t
                    val r = makeRotation(trajectory.computeTrajAngle(time) - Math.PI / 2, 0.0, 0.0, 1.0)
                    val zmSRtt = r * zmSRtrs
                    val t2 = makeTranslation(trajectory.computeTrajPos(time))
                    t2 * zmSRtt
                }
            node.transformation = transform
        }
    }
}
