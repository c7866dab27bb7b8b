/*
 * Animates a ship made of stacked quads that travels between an Earth quad and a Moon quad, in a
 * scaled world node drawn over a fading wallpaper. The constructor splits eleven textures across
 * the actors, sets each piece's rest offset, attaches the nodes and registers every actor with the
 * base class. Trajectory fixes a timeline of phase start times once, at construction. It turns a
 * clock time into the ship's position, angle and scale through TimePhaseDispatcher tables that are
 * built lazily. On each frame, updateActors stores the ship pose in shipTr before the base class
 * updates the actors. Each actor's own dispatcher, built from owner.trajectory on its first
 * update, then works from owner.clock.time.
 */
package com.welterel.areader.android

import jp.torrerix.cg.Color
import jp.torrerix.cg.Node
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times

/**
 * Owns the scene for the sequence. It adds a new child node to parentNode, and that node holds the
 * wallpaper ahead of the world node. txs must hold at least eleven textures, in the order Textures
 * reads them.
 */
internal class ApolloContent(parentNode: Node, txs: List<Texture>) : ApolloContentBase() {
    /**
     * The primary constructor is private, so the list constructor is the only way to build one.
     * Its slots follow parameter order: part1 is txs[0] and moon is txs[10].
     */
    class Textures private constructor(var part1: Texture,
                   var part1_top: Texture,
                   var part2: Texture,
                   var part3: Texture,
                   var part3_4: Texture,
                   var part4: Texture,
                   var boat: Texture,
                   var core_grab: Texture,
                   var core_fall: Texture,
                   var earth: Texture,
                   var moon: Texture) {

        /**
         * A list shorter than eleven throws IndexOutOfBoundsException at the first missing index,
         * and entries past index 10 are ignored.
         */
        constructor(txs: List<Texture>) : this(
                txs[0],
                txs[1],
                txs[2],
                txs[3],
                txs[4],
                txs[5],
                txs[6],
                txs[7],
                txs[8],
                txs[9],
                txs[10]
        )
    }

    /**
     * Holds the Earth and Moon x positions. Earth and Moon read them through
     * owner.commonTrajectory on every update.
     */
    open class CommonTrajectory {
        var trajEarthRadius = 0.9
        var startShipScale = 0.47
        /**
         * -0.9 × √2 ≈ -1.2728. It is written with the literal 0.9, so it never follows
         * trajEarthRadius.
         */
        var earthX = -0.9 * Math.sqrt(2.0)
        /**
         * ≈1.2728, which mirrors earthX about the origin while trajEarthRadius is 0.9. It is
         * evaluated once, so a later change to trajEarthRadius does not move it.
         */
        var moonX = trajEarthRadius * Math.sqrt(2.0)
    }

    /**
     * Every start time, length and event time is derived in init from traj1StartTime, traj1TimeLen
     * and constants. Assigning one field afterwards does not shift the others.
     */
    class Trajectory : CommonTrajectory() {
        var trajMoonMinRadius = 0.42

        var traj1StartTime = 1.0
        var traj1TimeLen = 2.0
        var traj2StartTime = 0.0
        var traj2TimeLen = 0.0
        var traj3StartTime = 0.0
        var traj3TimeLen = 0.0
        var traj4StartTime = 0.0
        var traj4TimeLen = 0.0
        var traj5StartTime = 0.0
        var traj5TimeLen = 0.0
        var traj6StartTime = 0.0

        var part1DiscardTime = 0.0
        var part1TopDiscardTime = 0.0
        var part2DiscardTime = 0.0
        var jump1StartTime = 0.0
        var jump1TimeLen = 0.0
        var jump2StartTime = 0.0
        var jump2TimeLen = 0.0
        var jump2EndTime = 0.0
        var part3DiscardTime = 0.0
        var part4DiscardTime = 0.0
        var boatSpinStartTime = 0.0
        var boatSpinTimeLen = 0.0
        var startLandingTime = 0.0
        var coreAdjustTimeLen = 0.0

        var startSpeed = 0.0

        /**
         * Worked starts: traj1 1.0, traj2 3.0, traj3 9.0, traj4 ≈11.546, traj5 ≈23.546, traj6
         * ≈26.546. Each start is the previous start plus its length, so these assignments must
         * stay in this order.
         */
        init {
            traj2StartTime = traj1StartTime + traj1TimeLen
            traj2TimeLen = 6.0
            traj3StartTime = traj2StartTime + traj2TimeLen
            traj3TimeLen = 2.5464790894703255
            traj4StartTime = traj3StartTime + traj3TimeLen
            traj4TimeLen = 12.0
            traj5StartTime = traj4StartTime + traj4TimeLen
            traj5TimeLen = 3.0
            traj6StartTime = traj5StartTime + traj5TimeLen

            // Worked event times: part1 2.0, part1Top 2.5, part2 3.0, part4 4.5, jump1 6.0 to 8.5,
            // jump2 8.5 to 10.5, part3 and boat spin 9.5, landing ≈18.880.
            part1DiscardTime = traj1StartTime + traj1TimeLen /2
            part1TopDiscardTime = part1DiscardTime + 0.5
            part2DiscardTime = traj2StartTime
            // 6.0 × 6 / 12 + 3.0 = 6.0, which is the midpoint of traj2.
            jump1StartTime = traj2TimeLen * 6.0 / 12.0 + traj2StartTime
            jump1TimeLen = 2.5
            jump2StartTime = jump1StartTime + jump1TimeLen
            jump2TimeLen = 2.0
            jump2EndTime = jump2StartTime + jump2TimeLen
            part3DiscardTime = jump2StartTime + jump2TimeLen/2
            // 3.0 + 6.0 × 3 / 12 = 4.5, a quarter of the way into traj2. That is well before the
            // part3 event at 9.5, so part4 drops first.
            part4DiscardTime = traj2StartTime + traj2TimeLen*3/12
            boatSpinStartTime = part3DiscardTime
            boatSpinTimeLen = 2.0
            // ≈11.546 + 12 × 11/18 ≈ 18.880, which falls inside traj4.
            startLandingTime = traj4StartTime + traj4TimeLen * (11.0/18.0)
            coreAdjustTimeLen = 4.0

            // A quarter circle of radius trajEarthRadius (π × 0.9 / 2 ≈ 1.4137) is covered over
            // traj1TimeLen, giving ≈0.7069 per unit of time.
            startSpeed = Math.PI*trajEarthRadius/2.0 / traj1TimeLen
        }

        /**
         * Samples scale, angle and position at a single time and composes translation × rotation ×
         * scaling. The angle is radian − π/2 with axis arguments (0, 0, 1), so a radian of π/2
         * gives no rotation, and z scale stays 1.
         */
        fun computeShipTransform(time: Double): Matrix4x4 {
            val scale = computeScale(time)
            val radian = computeRadian(time)
            val pos = computePos(time)

            return makeTranslation(pos) * makeRotation(radian - Math.PI/2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }

        /**
         * Gives the same rotation and scaling as computeShipTransform but without translation.
         * Scale and angle are sampled at separate times, so a caller can freeze one while the
         * other keeps changing.
         */
        fun computeShipScaleRotation(scaleTime: Double, rotationTime: Double): Matrix4x4 {
            val scale = computeScale(scaleTime)
            val radian = computeRadian(rotationTime)

            return makeRotation(radian - Math.PI / 2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }

        /**
         * The cached table for computeScale. Assigning null makes the next call rebuild it from
         * the current discard times.
         */
        var computeScaleDispatcher: TimePhaseDispatcher<Trajectory, Double>? = null
        /**
         * The dispatcher is built on the first call and cached, so the phase times passed to
         * addEntry are read only once. Changing a discard time afterwards moves neither the phases
         * nor their rates. The entries are registered in ascending time: 2.0, 3.0, 4.5, 5.5, 9.5,
         * 11.0.
         */
        fun computeScale(time: Double): Double {
            if (computeScaleDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Double>()

                dispatcher.addInitEntry(ApolloContentTrajectoryScaleAtStart)
                dispatcher.addEntry(part1DiscardTime, ApolloContentTrajectoryScaleGrowAfterPart1)
                dispatcher.addEntry(part2DiscardTime, ApolloContentTrajectoryScaleGrowAfterPart2)
                dispatcher.addEntry(part4DiscardTime, ApolloContentTrajectoryScaleGrowAfterPart4)
                dispatcher.addEntry(part4DiscardTime + 1.0, ApolloContentTrajectoryScaleHoldAfterPart4)
                dispatcher.addEntry(part3DiscardTime, ApolloContentTrajectoryScaleGrowAfterPart3)
                dispatcher.addEntry(part3DiscardTime + 1.5, ApolloContentTrajectoryScaleHoldAfterPart3)

                computeScaleDispatcher = dispatcher
            }

            return computeScaleDispatcher!!.run(this, time)
        }

        var computeRadianDispatcher: TimePhaseDispatcher<Trajectory, Double>? = null
        /**
         * Phase boundaries are the traj starts: 1.0, 3.0, 9.0, ≈11.546, ≈23.546 and ≈26.546. The
         * table is cached like the scale table.
         */
        fun computeRadian(time: Double): Double {
            if (computeRadianDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Double>()

                dispatcher.addInitEntry(ApolloContentTrajectoryRadianOnEarth)
                dispatcher.addEntry(traj1StartTime, ApolloContentTrajectoryRadianLiftOff)
                dispatcher.addEntry(traj2StartTime, ApolloContentTrajectoryRadianEarthOrbit)
                dispatcher.addEntry(traj3StartTime, ApolloContentTrajectoryRadianToMoon)
                dispatcher.addEntry(traj4StartTime, ApolloContentTrajectoryRadianMoonSpiral)
                dispatcher.addEntry(traj5StartTime, ApolloContentTrajectoryRadianMoonDescent)
                dispatcher.addEntry(traj6StartTime, ApolloContentTrajectoryRadianOnMoon)

                computeRadianDispatcher = dispatcher
            }

            return computeRadianDispatcher!!.run(this, time)
        }

        var computePosDispatcher: TimePhaseDispatcher<Trajectory, Vector3>? = null
        /**
         * Uses exactly the same boundaries as computeRadian, so position and angle change phase at
         * the same instants. Nulling computePosDispatcher rebuilds it on the next call.
         */
        fun computePos(time: Double): Vector3 {
            if (computePosDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Vector3>()

                dispatcher.addInitEntry(ApolloContentTrajectoryPosOnEarth)
                dispatcher.addEntry(traj1StartTime, ApolloContentTrajectoryPosLiftOff)
                dispatcher.addEntry(traj2StartTime, ApolloContentTrajectoryPosEarthOrbit)
                dispatcher.addEntry(traj3StartTime, ApolloContentTrajectoryPosToMoon)
                dispatcher.addEntry(traj4StartTime, ApolloContentTrajectoryPosMoonSpiral)
                dispatcher.addEntry(traj5StartTime, ApolloContentTrajectoryPosMoonDescent)
                dispatcher.addEntry(traj6StartTime, ApolloContentTrajectoryPosOnMoon)
                computePosDispatcher = dispatcher
            }

            return computePosDispatcher!!.run(this, time)
        }

        /**
         * Poses a piece that has left the ship. The rate over start..start+timeLen drives a time
         * eased between start and start + timeLen/2, and the ship's path is sampled at that time.
         * The position is then blended toward (earthX, 0, 0) with factor rate/4, while scale stays
         * at its value at start. A call may build any dispatcher that is still null.
         */
        fun fallInEarth(start: Double, timeLen: Double, time: Double): Matrix4x4 {
            val rate = getRate(time, start, start + timeLen)
            val rt = blendEaseOut(start, start + timeLen/2, rate)
            val pos = blend(computePos(rt), Vector3(earthX, 0.0, 0.0), rate/4)
            val radian = computeRadian(rt)
            val scale = computeScale(start)

            return makeTranslation(pos) * makeRotation(radian - Math.PI/2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }
    }

    val textures: Textures
    /**
     * Each actor reads this only once, when its dispatcher is built on its first update. Replacing
     * it later leaves their phase times unchanged.
     */
    var trajectory: Trajectory
    val world: Node
    val wallpaper: Wallpaper
    var earth: Earth
    var moon: Moon

    var part1: Part1
    var part1Top: Part1Top
    var part2: Part2
    var part3: Part3
    var part3u4: Part3u4
    var part4: Part4
    var boat: Boat
    var capsule: Capsule

    var coreMoveTr: Matrix4x4
    var boatJumpHeight: Double
    /**
     * |6.5| / 512 ≈ 0.012695. This gap is subtracted in both coreToBoatY and boatJointedTr.
     */
    var boatCoreDist: Double
    /**
     * 88/1024 − 0.012695 ≈ 0.073242.
     */
    var coreToBoatY: Double
    var coreToBoatMat: Matrix4x4
    var boatToCoreY: Double
    /**
     * A y translation of −0.073242, which is the exact inverse of coreToBoatMat, so applying both
     * cancels out.
     */
    var boatToCoreMat: Matrix4x4
    /**
     * Both factors are y translations, so the product is one offset of 15/256 − 0.012695 ≈
     * 0.045898, whichever multiplication order the library uses.
     */
    var boatJointedTr: Matrix4x4
    /**
     * Identity until the first updateActors call; after that it holds the ship pose for the latest
     * clock.time.
     */
    var shipTr: Matrix4x4

    /**
     * Setup order: a child node under parentNode, then world and wallpaper, then the actors with
     * their rest offsets, then the joint constants, then initialize. World children and actor
     * registrations come only after that.
     */
    init {
        val node = Node()
        parentNode.addChild(node)

        textures = Textures(txs)
        trajectory = Trajectory()

        world = Node()
        node.addChild(world)
        // The scale and offset are fixed constants. Every stage, Earth and Moon included, is
        // positioned inside this frame, while the wallpaper sits outside it.
        world.scale(0.18368202862643138)
        world.translate(-0.01328125, -0.014889062499999994, 0.0)
        wallpaper = Wallpaper()
        // Index 0 puts the wallpaper ahead of world in node's child list, even though world was
        // added first.
        node.insertChild(0, this.wallpaper.node)

        this.earth = Earth(textures.earth)
        this.moon = Moon(textures.moon)

        part1 = Part1(textures.part1)
        // Worked rest offsets along y: part1 ≈ −0.7490, part1Top ≈ −0.4766, part2 ≈ −0.3340, part3
        // ≈ −0.0957, part4 ≈ 0.1133, boat ≈ 0.0586, capsule ≈ −0.0342. part3u4 keeps its identity
        // transform.
        part1.transform = makeTranslation(0.0, -191.75 / 256, 0.0)
        part1Top = Part1Top(textures.part1_top)
        part1Top.transform = makeTranslation(0.0, -122.0 / 256, 0.0)
        part2 = Part2(textures.part2)
        part2.transform = makeTranslation(0.0, -85.5 / 256, 0.0)
        part3u4 = Part3u4(textures.part3_4)
        part3 = Part3(textures.part3)
        part3.transform = makeTranslation(0.0, -24.5 / 256, 0.0)
        part4 = Part4(textures.part4)
        part4.transform = makeTranslation(0.0, 29.0 / 256, 0.0)

        boat = Boat(textures.boat)
        boat.transform = makeTranslation(0.0, 15.0 / 256, 0.0)
        boat.moveTransform = Matrix4x4.getIdentity()

        // The capsule gets two quads, from the core_grab and core_fall textures, each under its
        // own child node.
        capsule = Capsule(textures.core_grab, textures.core_fall)
        capsule.transform = makeTranslation(0.0, -8.75 / 256, 0.0)

        coreMoveTr = Matrix4x4.getIdentity()
        boatJumpHeight = 40.0 / 256
        boatCoreDist = Math.abs(6.5) / 512
        coreToBoatY = 88.0 / 1024 - boatCoreDist
        coreToBoatMat = makeTranslation(0.0, coreToBoatY, 0.0)
        boatToCoreY = -coreToBoatY
        boatToCoreMat = makeTranslation(0.0, boatToCoreY, 0.0)
        boatJointedTr = makeTranslation(0.0, -boatCoreDist, 0.0) * boat.transform
        shipTr = Matrix4x4.getIdentity()

        // Runs after every property of this class is assigned and before any node joins world or
        // any actor is registered.
        initialize(node, trajectory)

        // Earth and Moon come first in world's children, then the capsule, boat and stages, ending
        // with part1Top.
        for (n in listOf(
                earth.node,
                moon.node,
                capsule.node,
                boat.node,
                part4.node,
                part3.node,
                part3u4.node,
                part2.node,
                part1.node,
                part1Top.node)) {
            world.addChild(n)
        }

        // The wallpaper is registered like the other actors, although its node was attached to
        // node rather than world.
        for (actor in listOf(this.wallpaper, earth, moon, capsule, boat, part4, part3, part3u4, part2, part1, part1Top)) {
            addActor(actor)
        }
    }

    /**
     * A backdrop quad whose alpha follows the clock. Because it lives outside world, the world
     * scale and offset do not apply to it.
     */
    class Wallpaper : Actor<ApolloContentBase>() {
        var node = Node()
        var element: Quad

        init {
            // Starts at alpha 0 until the first update sets it.
            element = Quad(Color(230,230,230,0))
            node.addElement(element)
            element.scale(1.0, 0.463768115942029, 1.0)

            applyIgnoreDepth(element)
        }

        override fun update() {
            // Alpha is trunc(255 × min(t², 1)): t = 0.5 gives 63 and t ≥ 1 gives 255. Squaring
            // means a negative time fades exactly like its positive value.
            val a = (0xff * Math.min(owner.clock.time*owner.clock.time, 1.0)).toInt()

            element.setColor(Color(230, 230, 230, a))
        }
    }

    /**
     * Placed at (earthX, 0, 0) on every update. Because it is typed on ApolloContentBase, it reads
     * the base's commonTrajectory, not this class's trajectory.
     */
    class Earth(texture: jp.torrerix.cg.Texture) : Actor<ApolloContentBase>() {
        var node = Node()
        var element: Quad

        init {
            element = Quad()
            node.addElement(element)
            element.texture = texture
            applyIgnoreDepth(element)
        }

        override fun update() {
            node.setTransformation(makeTranslation(owner.commonTrajectory.earthX, 0.0, 0.0))
        }
    }

    /**
     * Placed at (moonX, 0, 0) on every update, read through the base's commonTrajectory like
     * Earth.
     */
    class Moon(texture: jp.torrerix.cg.Texture) : Actor<ApolloContentBase>() {
        var node = Node()
        var element: Quad

        init {
            element = Quad()
            node.addElement(element)
            element.texture = texture
            applyIgnoreDepth(element)
            // 0.75 of the default quad size in x and y.
            element.scale(0.75, 0.75, 1.0)
        }

        override fun update() {
            node.setTransformation(makeTranslation(owner.commonTrajectory.moonX, 0.0, 0.0))
        }
    }

    /**
     * A single quad for parts 3 and 4 while they are joined. It switches at part4DiscardTime
     * (4.5), which is the same instant Part3 and Part4 make their first switch.
     */
    class Part3u4(texture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        /**
         * Built from owner.trajectory on the first update and then kept, so later changes to
         * trajectory times are not picked up. The other stage actors follow the same rule.
         */
        var dispatcher: TimePhaseDispatcher<Part3u4, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part3u4, Unit>()

                dispatcher.addInitEntry(ApolloContentPart3u4InStack)
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, ApolloContentPart3u4Hide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Phases: HideWhileJoined until 4.5, InStack from 4.5, SpinAway from 9.5 (equal to
     * boatSpinStartTime), Hide from 12.5.
     */
    class Part3(texture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part3, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part3, Unit>()

                dispatcher.addInitEntry(ApolloContentPart3HideWhileJoined)
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, ApolloContentPart3InStack)
                dispatcher.addEntry(owner.trajectory.part3DiscardTime, ApolloContentPart3SpinAway)
                dispatcher.addEntry(owner.trajectory.part3DiscardTime + 3.0, ApolloContentPart3Hide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Phases: HideWhileJoined until 4.5, FallInEarth from 4.5, Hide from 7.5.
     */
    class Part4(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part4, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part4, Unit>()

                dispatcher.addInitEntry(ApolloContentPart4HideWhileJoined)
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, ApolloContentPart4FallInEarth)
                dispatcher.addEntry(owner.trajectory.part4DiscardTime + 3.0, ApolloContentPart4Hide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Phases: InStack until 3.0, FallInEarth from 3.0, Hide from 6.0, the same time jump1 starts.
     */
    class Part2(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part2, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part2, Unit>()

                dispatcher.addInitEntry(ApolloContentPart2InStack)
                dispatcher.addEntry(owner.trajectory.part2DiscardTime, ApolloContentPart2FallInEarth)
                dispatcher.addEntry(owner.trajectory.part2DiscardTime + 3.0, ApolloContentPart2Hide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }
    /**
     * Phases: InStack until 2.0, FallInEarth from 2.0, Hide from 5.0. With Part1Top and Part2, the
     * lower stages drop at 2.0, 2.5 and 3.0, and each gets 3.0 before hiding.
     */
    class Part1(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part1, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part1, Unit>()

                dispatcher.addInitEntry(ApolloContentPart1InStack)
                dispatcher.addEntry(owner.trajectory.part1DiscardTime, ApolloContentPart1FallInEarth)
                dispatcher.addEntry(owner.trajectory.part1DiscardTime + 3.0, ApolloContentPart1Hide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Phases: InStack until 2.5, FallInEarth from 2.5, Hide from 5.5.
     */
    class Part1Top(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part1Top, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part1Top, Unit>()

                dispatcher.addInitEntry(ApolloContentPart1TopInStack)
                dispatcher.addEntry(owner.trajectory.part1TopDiscardTime, ApolloContentPart1TopFallInEarth)
                dispatcher.addEntry(owner.trajectory.part1TopDiscardTime + 3.0, ApolloContentPart1TopHide)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Has the longest schedule of any piece: eight phases from InStack through OrbitMoon.
     * moveTransform starts as identity.
     */
    class Boat(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var moveTransform = Matrix4x4.getIdentity()
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Boat, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Boat, Unit>()

                dispatcher.addInitEntry(ApolloContentBoatInStack)

                // step = 2.5 / 3 ≈ 0.8333, which splits jump1 into three equal phases at 6.0,
                // ≈6.833 and ≈7.667.
                val step = owner.trajectory.jump1TimeLen/3
                dispatcher.addEntry(owner.trajectory.jump1StartTime, ApolloContentBoatRise)
                dispatcher.addEntry(owner.trajectory.jump1StartTime + step, ApolloContentBoatTurnOver)
                dispatcher.addEntry(owner.trajectory.jump1StartTime + step*2, ApolloContentBoatDock)

                // step2 = 1.0, so the boat lifts at 8.5, swings at 9.5, follows the path at 10.5
                // and orbits from ≈18.880. These four boundaries match Capsule's first four, so
                // boat and capsule switch together.
                val step2 = owner.trajectory.jump2TimeLen/2
                dispatcher.addEntry(owner.trajectory.jump2StartTime, ApolloContentBoatLiftWithCore)
                dispatcher.addEntry(owner.trajectory.jump2StartTime + step2, ApolloContentBoatSwingOntoPath)
                dispatcher.addEntry(owner.trajectory.jump2EndTime, ApolloContentBoatFollowPath)
                dispatcher.addEntry(owner.trajectory.startLandingTime, ApolloContentBoatOrbitMoon)

                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * Keeps its InStack phase through all of jump1, because its first timed entry is
     * jump2StartTime (8.5).
     */
    class Capsule constructor(grabTexture: jp.torrerix.cg.Texture, fallTexture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.getIdentity()
        var moveTransform = Matrix4x4.getIdentity()
        var grabElement: Quad
        var grabNode: Node
        var fallElement: Quad
        var fallNode: Node

        init {
            grabElement = createQuad(grabTexture)
            grabNode = Node(grabElement)
            node.addChild(grabNode)
            fallElement = createQuad(fallTexture)
            fallNode = Node(fallElement)
            node.addChild(fallNode)
        }

        var dispatcher: TimePhaseDispatcher<Capsule, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Capsule, Unit>()

                dispatcher.addInitEntry(ApolloContentCapsuleInStack)

                // step = 1.0, giving phases at 8.5 (grab shown), 9.5 (fall shown), 10.5, ≈18.880
                // and ≈22.880.
                val step = owner.trajectory.jump2TimeLen/2
                dispatcher.addEntry(owner.trajectory.jump2StartTime, ApolloContentCapsuleLiftWithBoat)
                dispatcher.addEntry(owner.trajectory.jump2StartTime + step, ApolloContentCapsuleSwingOntoPath)
                dispatcher.addEntry(owner.trajectory.jump2EndTime, ApolloContentCapsuleFollowPath)
                dispatcher.addEntry(owner.trajectory.startLandingTime, ApolloContentCapsuleAdjustToShip)
                dispatcher.addEntry(owner.trajectory.startLandingTime + owner.trajectory.coreAdjustTimeLen, ApolloContentCapsuleFollowShip)

                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    /**
     * shipTr is replaced on every call rather than updated from the previous frame, so a jump or
     * reversal in clock.time lands directly on the matching pose.
     */
    override fun updateActors() {
        // Computed before super.updateActors(), so anything that reads shipTr during that call sees
        // this frame's clock.time.
        shipTr = trajectory.computeShipTransform(clock.time)

        super.updateActors()
    }
}
