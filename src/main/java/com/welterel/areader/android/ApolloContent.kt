package com.welterel.areader.android

import jp.torrerix.cg.Color
import jp.torrerix.cg.Node
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times

private class ApolloContent(parentNode: Node, txs: List<Texture>) : ApolloContentBase() {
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
         * Needs at least 11 textures in exactly this order. A shorter list throws
         * IndexOutOfBoundsException, and extra entries are ignored.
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

    open class CommonTrajectory {
        var trajEarthRadius = 0.9
        var startShipScale = 0.47
        /**
         * earthX uses the literal 0.9, while moonX follows trajEarthRadius. With the default
         * radius they come to about −1.273 and +1.273.
         */
        var earthX = -0.9 * Math.sqrt(2.0)
        var moonX = trajEarthRadius * Math.sqrt(2.0)
    }

    /**
     * Ship timeline made of six traj phases plus discard and jump events, all measured in
     * clock.time units.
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
         * Every phase start is chained from the one before, so these assignments must stay in this
         * order. With the defaults: traj2 3.0, traj3 9.0, traj4 ≈11.546, traj5 ≈23.546, traj6
         * ≈26.546. The values are fixed here at construction; assigning traj1TimeLen or any other
         * length later does not move the derived times.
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

            // Derived event times with the defaults: part1Discard 2.0, part1TopDiscard 2.5,
            // part2Discard 3.0, part4Discard 4.5, jump1Start 6.0, jump2Start 8.5, part3Discard
            // 9.5, jump2End 10.5, startLanding ≈18.880 (11.546 + 12 × 11/18).
            part1DiscardTime = traj1StartTime + traj1TimeLen /2
            part1TopDiscardTime = part1DiscardTime + 0.5
            part2DiscardTime = traj2StartTime
            jump1StartTime = traj2TimeLen * 6.0 / 12.0 + traj2StartTime
            jump1TimeLen = 2.5
            jump2StartTime = jump1StartTime + jump1TimeLen
            jump2TimeLen = 2.0
            jump2EndTime = jump2StartTime + jump2TimeLen
            part3DiscardTime = jump2StartTime + jump2TimeLen/2
            part4DiscardTime = traj2StartTime + traj2TimeLen*3/12
            boatSpinStartTime = part3DiscardTime
            boatSpinTimeLen = 2.0
            startLandingTime = traj4StartTime + traj4TimeLen * (11.0/18.0)
            coreAdjustTimeLen = 4.0

            // A quarter of the earth-radius circle divided by traj1TimeLen: π × 0.9 / 2 / 2 ≈
            // 0.707.
            startSpeed = Math.PI*trajEarthRadius/2.0 / traj1TimeLen
        }

        fun computeShipTransform(time: Double): Matrix4x4 {
            val scale = computeScale(time)
            val radian = computeRadian(time)
            val pos = computePos(time)

            // The rotation is about z by radian − π/2. The scaling leaves z at 1, so only the
            // sprite plane shrinks.
            return makeTranslation(pos) * makeRotation(radian - Math.PI/2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }

        /**
         * Scale and rotation are sampled at separate times and no translation is applied, so a
         * part can keep the size of one moment and the heading of another.
         */
        fun computeShipScaleRotation(scaleTime: Double, rotationTime: Double): Matrix4x4 {
            val scale = computeScale(scaleTime)
            val radian = computeRadian(rotationTime)

            return makeRotation(radian - Math.PI / 2.0, 0.0, 0.0, 1.0) * makeScaling(scale, scale, 1.0)
        }

        var computeScaleDispatcher: TimePhaseDispatcher<Trajectory, Double>? = null
        /**
         * The dispatcher is built on the first call and cached, so the phase times passed to
         * addEntry are read only once. Changing a discard time afterwards changes the rates inside
         * the phases but not where the phases begin. The entries are registered in ascending time:
         * 2.0, 3.0, 4.5, 5.5, 9.5, 11.0.
         */
        fun computeScale(time: Double): Double {
            if (computeScaleDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Double>()

                // Phase 1 blends 1.0 toward startShipScale over 1.0..3.0, but phase 2 replaces it
                // at 2.0, halfway through that range.
                fun Trajectory.trajectoryComputeScale1(time: Double): Double {
                    val start = 1.0
                    val rate = getRate(time, traj1StartTime, traj1StartTime + traj1TimeLen)

                    return Functions.Blend.linear(start, startShipScale)(rate)
                }
                dispatcher.addInitEntry(Trajectory::trajectoryComputeScale1)

                fun Trajectory.trajectoryComputeScale2(time: Double): Double {
                    // While startShipScale keeps its default of 0.47, start and end are equal and
                    // this phase holds 0.47.
                    val start = startShipScale
                    val end = 0.47
                    val rate = getRate(time, part1DiscardTime, part1DiscardTime+0.5)
                    return Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(part1DiscardTime, Trajectory::trajectoryComputeScale2)
                fun Trajectory.trajectoryComputeScale3(time: Double): Double {
                    val start = 0.47
                    val end = 0.35
                    // The rate is taken straight from the phase start instead of through getRate.
                    // By the next entry at 4.5 it has reached 0.75, which on a straight blend
                    // gives a scale of 0.38.
                    val rate = (time - part2DiscardTime) / 2.0
                    return Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(part2DiscardTime, Trajectory::trajectoryComputeScale3)
                fun Trajectory.trajectoryComputeScale4(time: Double): Double {
                    val start = 0.35
                    val end = 0.26
                    val rate = (time - part4DiscardTime) / 0.5
                    return Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(part4DiscardTime, Trajectory::trajectoryComputeScale4)
                fun Trajectory.trajectoryComputeScale5(time: Double): Double {
                    val start = 0.26
                    val end = 0.18
                    val rate = (time - (part4DiscardTime + 1.0)) / 0.5
                    return Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(part4DiscardTime + 1.0, Trajectory::trajectoryComputeScale5)
                fun Trajectory.trajectoryComputeScale6(time: Double): Double {
                    return 0.18
                }
                // Registered at part3DiscardTime (9.5), after the 5.5 entry. The scale holds 0.18
                // from 9.5 until phase 7 begins at 11.0.
                dispatcher.addEntry(part3DiscardTime, Trajectory::trajectoryComputeScale6)
                fun Trajectory.trajectoryComputeScale7(time: Double): Double {
                    val start = 0.18
                    val end = 0.14
                    val rate = (time - (part3DiscardTime + 1.5)) / 0.5
                    return Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(part3DiscardTime + 1.5, Trajectory::trajectoryComputeScale7)

                computeScaleDispatcher = dispatcher
            }

            return computeScaleDispatcher!!.run(this, time)
        }

        var computeRadianDispatcher: TimePhaseDispatcher<Trajectory, Double>? = null
        /**
         * Built and cached the same way as computeScale; entries at 1.0, 3.0, 9.0, ≈11.546,
         * ≈23.546, ≈26.546.
         */
        fun computeRadian(time: Double): Double {
            if (computeRadianDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Double>()

                // Before traj1StartTime the radian is π, which computeShipTransform turns into a
                // π/2 rotation.
                fun Trajectory.trajectoryComputeRadian1(time: Double): Double {
                    return Math.PI
                }
                dispatcher.addInitEntry(Trajectory::trajectoryComputeRadian1)

                // Runs from 2π − π/2 = 3π/2 to 2π − π/4 = 7π/4. The 2π base makes the end equal,
                // modulo a full turn, to phase 3's start of −π/4, so the rotation is continuous at
                // 3.0.
                fun Trajectory.trajectoryComputeRadian2(time: Double): Double {
                    val base = Math.PI*2
                    val start = - Math.PI/2.0
                    val end = -Math.PI/2.0 + Math.PI/4.0
                    val rate = getRate(time, traj1StartTime, traj2StartTime)
                    return base + Functions.Blend.linear(start, end)(rate)
                }
                dispatcher.addEntry(traj1StartTime, Trajectory::trajectoryComputeRadian2)

                fun Trajectory.trajectoryComputeRadian3(time: Double): Double {
                    val start = -Math.PI / 4.0
                    val end = 0.0
                    val rate = getRate(time, traj2StartTime, traj3StartTime)
                    return blend(start, end, rate)
                }
                dispatcher.addEntry(traj2StartTime, Trajectory::trajectoryComputeRadian3)

                fun Trajectory.trajectoryComputeRadian4(time: Double): Double {
                    return 0.0
                }
                dispatcher.addEntry(traj3StartTime, Trajectory::trajectoryComputeRadian4)

                fun Trajectory.trajectoryComputeRadian5(time: Double): Double {
                    val start = 0.0
                    val end = Math.PI
                    val rate = getRate(time, traj4StartTime, traj5StartTime)
                    return blendEaseOut(start, end, rate)
                }
                dispatcher.addEntry(traj4StartTime, Trajectory::trajectoryComputeRadian5)

                fun Trajectory.trajectoryComputeRadian6(time: Double): Double {
                    return Math.PI
                }
                dispatcher.addEntry(traj5StartTime, Trajectory::trajectoryComputeRadian6)

                // Turns from π to 2π in the first unit of time after traj6StartTime, since
                // getRate's end is traj6StartTime + 1.
                fun Trajectory.trajectoryComputeRadian7(time: Double): Double {
                    val start = Math.PI
                    val end = Math.PI*2
                    val rate = getRate(time, traj6StartTime, traj6StartTime+1)
                    return Functions.Blend.easeIn2(start, end)(rate)
                }
                dispatcher.addEntry(traj6StartTime, Trajectory::trajectoryComputeRadian7)

                computeRadianDispatcher = dispatcher
            }

            return computeRadianDispatcher!!.run(this, time)
        }

        var computePosDispatcher: TimePhaseDispatcher<Trajectory, Vector3>? = null
        fun computePos(time: Double): Vector3 {
            if (computePosDispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Trajectory, Vector3>()

                // firstEarthPos ≈ (−0.636, −0.636), the point at angle 5π/4 on the circle of
                // radius trajEarthRadius.
                val firstAngle = Math.PI/4
                val firstEarthPos = Vector3(-trajEarthRadius * Math.cos(firstAngle), -trajEarthRadius * Math.sin(firstAngle), 0.0)
                fun Trajectory.trajectoryComputePos1(time: Double): Vector3 {
                    return firstEarthPos
                }
                dispatcher.addInitEntry(Trajectory::trajectoryComputePos1)

                val midHeight = 0.4
                // startRadian = −9π/16.
                val startRadian = -Math.PI/2.0 - Math.PI/16.0

                fun Trajectory.trajectoryComputePos2(time: Double): Vector3 {
                    val base = 2*Math.PI
                    val r1 = Functions.Blend.linear(0.0, midHeight)(getRate(time, traj1StartTime, traj2StartTime))
                    // This blend is sampled at a fixed 0.0, so r2 does not change during the
                    // phase. In the return value it weights the orbit point against firstEarthPos.
                    val r2 = Functions.Blend.linear(0.0, if (traj1TimeLen < traj2StartTime) 1.0 else 0.0)(0.0)
                    val rad = Functions.Blend.linear(base + startRadian, base - Math.PI / 4.0)(getRate(time, traj1StartTime, traj2StartTime))
                    return Vector3(
                            r1 * Math.cos(rad) + trajEarthRadius * Math.cos(firstAngle),
                            r1 * Math.sin(rad) + trajEarthRadius * Math.sin(firstAngle),
                            0.0)*r2 + firstEarthPos*(1-r2)
                }
                dispatcher.addEntry(traj1StartTime, Trajectory::trajectoryComputePos2)

                fun Trajectory.trajectoryComputePos3(time: Double): Vector3 {
                    val base = 2*Math.PI - Math.PI / 4.0
                    // Sweeps a circle of radius midHeight (0.4) around the origin from 7π/4 to 2π
                    // + π/2 + π/16 (base + π/4 − startRadian) over 3.0..9.0.
                    val rad = Functions.Blend.linear(base, base + Math.PI / 4.0 - startRadian)(getRate(time, traj2StartTime, traj3StartTime))

                    return Vector3(
                            midHeight * Math.cos(rad),
                            midHeight * Math.sin(rad),
                            0.0)
                }
                dispatcher.addEntry(traj2StartTime, Trajectory::trajectoryComputePos3)

                // One eighth of the circumference of the earth-radius circle: 2π × 0.9 / 8 ≈
                // 0.707.
                val lengthS = 2.0 * Math.PI*trajEarthRadius/8.0
                fun Trajectory.trajectoryComputePos4(time: Double): Vector3 {
                    val base = -Math.PI/4.0
                    val rad = Functions.Blend.linear(base, base + Math.PI / 4.0)(getRate(time, traj3StartTime, traj4StartTime))
                    val p1 = Vector3(-trajEarthRadius * Math.cos(rad), trajEarthRadius * Math.sin(rad), 0.0)

                    // p2 = normalize(−1.127, 1) × 0.42 ≈ (−0.314, 0.279), a point at distance
                    // trajMoonMinRadius from the origin. The smoothstep rate moves the position
                    // from the circle point p1 toward p2.
                    val p2 = Vector3(-(lengthS + trajMoonMinRadius), 1.0, 0.0).normalized() * trajMoonMinRadius
                    val rate = getRateSmoothstep(time, traj3StartTime, traj4StartTime)

                    return blend(p1, p2, rate)
                }
                dispatcher.addEntry(traj3StartTime, Trajectory::trajectoryComputePos4)

                fun Trajectory.trajectoryComputePos5(time: Double): Vector3 {
                    val rad = Functions.Blend.linear(Math.PI/2.0, -Math.PI/4.0)(getRate(time, traj4StartTime, traj5StartTime))
                    val p1 = Vector3(-trajEarthRadius * Math.cos(rad), trajEarthRadius * Math.sin(rad), 0.0)

                    // p2 = normalize(0.707, 1) × 0.42 ≈ (0.242, 0.343).
                    val p2 = Vector3(lengthS, 1.0, 0.0).normalized() * trajMoonMinRadius
                    val rate = getRateSmoothstep(time, traj4StartTime, traj5StartTime)

                    return blend(p1, p2, rate)
                }
                dispatcher.addEntry(traj4StartTime, Trajectory::trajectoryComputePos5)

                // As rad goes from −π/4 to 0, sin(rad) goes from −0.707 to 0. With moonX ≈ 1.273
                // the position moves from ≈(1.273, 1.273) to ≈(0.636, 0.636), which is exactly
                // computePos7's fixed point, so the hand-off at traj6StartTime has no jump.
                fun Trajectory.trajectoryComputePos6(time: Double): Vector3 {
                    val rad = Functions.Blend.linear(-Math.PI/4.0, 0.0)(getRate(time, traj5StartTime, traj6StartTime))
                    return Vector3(trajEarthRadius * Math.cos(-Math.PI/4.0), -trajEarthRadius * Math.sin(-Math.PI/4.0), 0.0) +
                            Vector3(-1.0, -1.0, 0.0).normalized()*moonX*Math.sin(rad)
                }
                dispatcher.addEntry(traj5StartTime, Trajectory::trajectoryComputePos6)

                fun Trajectory.trajectoryComputePos7(time: Double): Vector3 {
                    return -Vector3(-1.0, -1.0, 0.0).normalized() * trajEarthRadius
                }
                dispatcher.addEntry(traj6StartTime, Trajectory::trajectoryComputePos7)
                computePosDispatcher = dispatcher
            }

            return computePosDispatcher!!.run(this, time)
        }

        /**
         * rate runs 0..1 over [start, start + timeLen]. The trajectory is sampled only up to start
         * + timeLen/2, with an ease-out. The position moves at most a quarter of the way toward
         * (earthX, 0) because of rate/4, and the scale stays at its value at start.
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
    var boatCoreDist: Double
    var coreToBoatY: Double
    var coreToBoatMat: Matrix4x4
    var boatToCoreY: Double
    var boatToCoreMat: Matrix4x4
    var boatJointedTr: Matrix4x4
    var shipTr: Matrix4x4

    init {
        val node = Node()
        parentNode.addChild(node)

        textures = Textures(txs)
        trajectory = Trajectory()

        world = Node()
        node.addChild(world)
        world.scale(0.18368202862643138)
        world.translate(-0.01328125, -0.014889062499999994, 0.0)
        wallpaper = Wallpaper()
        // Inserted at index 0, so the wallpaper node comes before world among node's children even
        // though world was added first.
        node.insertChild(0, this.wallpaper.node)

        this.earth = Earth(textures.earth)
        this.moon = Moon(textures.moon)

        part1 = Part1(textures.part1)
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
        boat.moveTransform = Matrix4x4.identity

        capsule = Capsule(textures.core_grab, textures.core_fall)
        capsule.transform = makeTranslation(0.0, -8.75 / 256, 0.0)

        coreMoveTr = Matrix4x4.identity
        boatJumpHeight = 40.0 / 256
        // boatCoreDist ≈ 0.0127 and coreToBoatY ≈ 0.0859 − 0.0127 ≈ 0.0732. boatToCoreMat is the
        // exact opposite offset.
        boatCoreDist = Math.abs(6.5) / 512
        coreToBoatY = 88.0 / 1024 - boatCoreDist
        coreToBoatMat = makeTranslation(0.0, coreToBoatY, 0.0)
        boatToCoreY = -coreToBoatY
        boatToCoreMat = makeTranslation(0.0, boatToCoreY, 0.0)
        // Both factors are translations, so this is a single y offset of 15/256 − 6.5/512 ≈
        // 0.0459.
        boatJointedTr = makeTranslation(0.0, -boatCoreDist, 0.0) * boat.transform
        shipTr = Matrix4x4.identity

        initialize(node, trajectory)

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

        for (actor in listOf(this.wallpaper, earth, moon, capsule, boat, part4, part3, part3u4, part2, part1, part1Top)) {
            addActor(actor)
        }
    }

    class Wallpaper : Actor<ApolloContentBase>() {
        var node = Node()
        var element: Quad

        init {
            element = Quad(Color(230,230,230,0))
            node.addElement(element)
            element.scale(1.0, 0.463768115942029, 1.0)

            applyIgnoreDepth(element)
        }

        override fun update() {
            // Alpha grows with the square of clock time and saturates at 255 from 1.0 on; at 0.5
            // it is 63.
            val a = (0xff * Math.min(owner.clock.time*owner.clock.time, 1.0)).toInt()

            element.color = Color(230, 230, 230, a)
        }
    }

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

    class Moon(texture: jp.torrerix.cg.Texture) : Actor<ApolloContentBase>() {
        var node = Node()
        var element: Quad

        init {
            element = Quad()
            node.addElement(element)
            element.texture = texture
            applyIgnoreDepth(element)
            element.scale(0.75, 0.75, 1.0)
        }

        override fun update() {
            node.setTransformation(makeTranslation(owner.commonTrajectory.moonX, 0.0, 0.0))
        }
    }

    class Part3u4(texture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part3u4, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part3u4, Unit>()

                // Resets transform to identity on every update before part4DiscardTime. From 4.5
                // on, transform stays frozen at the ship pose of that moment.
                fun Part3u4.part3u4Update1(time: Unit) {
                    transform = Matrix4x4.identity
                }
                dispatcher.addInitEntry(Part3u4::part3u4Update1)

                fun Part3u4.part3u4Update2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part4DiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, Part3u4::part3u4Update2)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Part3(texture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part3, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part3, Unit>()

                // Empty, so transform keeps the offset given in ApolloContent's init until the 4.5
                // phase replaces it outright.
                fun Part3.part3Update1(time: Unit) {
                }
                dispatcher.addInitEntry(Part3::part3Update1)

                // Each phase freezes transform at one ship pose: from 4.5 the pose at 4.5, from
                // 9.5 the pose at 9.6, from 12.5 the pose at 12.5.
                fun Part3.part3Update2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part4DiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, Part3::part3Update2)

                fun Part3.part3Update3(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part3DiscardTime + 0.1)
                }
                dispatcher.addEntry(owner.trajectory.part3DiscardTime, Part3::part3Update3)

                fun Part3.part3Update4(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part3DiscardTime + 3.0)
                }
                dispatcher.addEntry(owner.trajectory.part3DiscardTime + 3.0, Part3::part3Update4)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Part4(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part4, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part4, Unit>()

                fun Part4.part4Update1(time: Unit) {
                }
                dispatcher.addInitEntry(Part4::part4Update1)

                fun Part4.part4Update2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part4DiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part4DiscardTime, Part4::part4Update2)

                fun Part4.part4Update3(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part4DiscardTime + 3.0)
                }
                dispatcher.addEntry(owner.trajectory.part4DiscardTime + 3.0, Part4::part4Update3)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Part2(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part2, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part2, Unit>()

                fun Part2.part2Update1(time: Unit) {
                }
                dispatcher.addInitEntry(Part2::part2Update1)

                fun Part2.part2Update2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part2DiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part2DiscardTime, Part2::part2Update2)

                fun Part2.part2Update3(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part2DiscardTime + 3.0)
                }
                dispatcher.addEntry(owner.trajectory.part2DiscardTime + 3.0, Part2::part2Update3)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }
    class Part1(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part1, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part1, Unit>()

                fun Part1.part1Update1(time: Unit) {
                }
                dispatcher.addInitEntry(Part1::part1Update1)

                // From 2.0 the part holds the ship pose at 2.0, and from 5.0 the pose at 5.0.
                // Within a phase it does not follow the ship.
                fun Part1.part1Update2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part1DiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part1DiscardTime, Part1::part1Update2)

                fun Part1.part1Update3(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part1DiscardTime + 3.0)
                }
                dispatcher.addEntry(owner.trajectory.part1DiscardTime + 3.0, Part1::part1Update3)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Part1Top(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Part1Top, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Part1Top, Unit>()

                fun Part1Top.part1TopUpdate1(time: Unit) {
                }
                dispatcher.addInitEntry(Part1Top::part1TopUpdate1)

                fun Part1Top.part1TopUpdate2(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part1TopDiscardTime)
                }
                dispatcher.addEntry(owner.trajectory.part1TopDiscardTime, Part1Top::part1TopUpdate2)

                fun Part1Top.part1TopUpdate3(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.part1TopDiscardTime + 3.0)
                }
                dispatcher.addEntry(owner.trajectory.part1TopDiscardTime + 3.0, Part1Top::part1TopUpdate3)
                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Boat(texture: jp.torrerix.cg.Texture) : Actor<ApolloContent>() {
        var node = Node()
        var transform = Matrix4x4.identity
        var moveTransform = Matrix4x4.identity
        var element: Quad

        init {
            element = createQuad(texture)
            node.addElement(element)
        }

        var dispatcher: TimePhaseDispatcher<Boat, Unit>? = null
        override fun update() {
            if (dispatcher == null) {
                val dispatcher = TimePhaseDispatcher<Boat, Unit>()

                fun Boat.boatUpdate1(time: Unit) {
                }

                dispatcher.addInitEntry(Boat::boatUpdate1)

                // step ≈ 0.833 splits the first jump into thirds, starting at 6.0, ≈6.833 and
                // ≈7.667.
                val step = owner.trajectory.jump1TimeLen/3
                fun Boat.boatUpdate2(time: Unit) {
                    // Uses the ship pose at part3DiscardTime (9.5), which is later than this
                    // phase's start at 6.0, and flips it on y.
                    transform =
                                owner.trajectory.computeShipTransform(owner.trajectory.part3DiscardTime) *
                                makeScaling(1.0, -1.0, 1.0)
                    moveTransform = Matrix4x4.identity
                }
                dispatcher.addEntry(owner.trajectory.jump1StartTime, Boat::boatUpdate2)
                fun Boat.boatUpdate3(time: Unit) {
                    // The offset is constant for the whole phase: 0.15625 × −4 × 0.833² ≈ −0.434.
                    val boatKuroy = owner.boatJumpHeight * -4 * step*step
                    val yMat = makeTranslation(0.0, boatKuroy, 0.0)
                    moveTransform = yMat
                }
                dispatcher.addEntry(owner.trajectory.jump1StartTime + step, Boat::boatUpdate3)
                fun Boat.boatUpdate4(time: Unit) {
                    val boatKuroy = owner.boatJumpHeight * -4 * step*step
                    val yMat = makeTranslation(0.0, boatKuroy, 0.0)
                    // The float round trip keeps the 30° angle at single precision.
                    val zMat = makeRotation(Math.toRadians(30.0).toFloat().toDouble(), 0.0, 0.0, 1.0)

                    moveTransform = yMat * zMat
                }
                dispatcher.addEntry(owner.trajectory.jump1StartTime + step*2, Boat::boatUpdate4)

                val step2 = owner.trajectory.jump2TimeLen/2
                // Capsule's own phase at jump2StartTime sets these nodes visible, so the resulting
                // visibility depends on the order in which the two actors update.
                fun Boat.boatUpdate5(time: Unit) {
                    owner.capsule.node.visible = false
                    owner.capsule.grabNode.visible = false
                    owner.capsule.fallNode.visible = false

                    // This multiplies by absolute clock.time, not by time since jump2StartTime.
                    // step2 × 2 equals jump2TimeLen (2.0), so the offset is −0.3125 × t, about
                    // −2.66 at 8.5.
                    val grav1 = owner.boatJumpHeight * -1 * owner.clock.time * step2*2
                    val m = owner.trajectory.computeShipScaleRotation(owner.trajectory.part3DiscardTime, owner.trajectory.jump1StartTime - 0.0001) *
                            makeTranslation(0.0, grav1 , 0.0) *
                            makeRotation(30.0 * Math.PI / 180.0, 0.0, 0.0, 1.0)
                    moveTransform = makeTranslation(0.0, 0.0, 0.0)
                    transform = m
                }
                dispatcher.addEntry(owner.trajectory.jump2StartTime, Boat::boatUpdate5)

                fun Boat.boatUpdate6(time: Unit) {
                    // step2 is 1.0 here, so the offset is −0.625.
                    val boatKuroy = -owner.boatJumpHeight * 4 * step2*step2
                    val yMat = makeTranslation(0.0, boatKuroy, 0.0)
                    moveTransform = yMat
                }
                dispatcher.addEntry(owner.trajectory.jump2StartTime + step2, Boat::boatUpdate6)
                fun Boat.boatUpdate7(time: Unit) {
                    owner.capsule.node.visible = true
                    // These flags are set on the elements, while boatUpdate5 hid grabNode and
                    // fallNode. capsuleUpdate4, also registered at jump2EndTime, is what makes
                    // fallNode visible again.
                    owner.capsule.grabElement.visible = false
                    owner.capsule.fallElement.visible = true
                    owner.part3u4.node.visible = true

                    val grav1 = owner.boatJumpHeight * -1 * owner.clock.time * step2*2
                    val m = owner.trajectory.computeShipScaleRotation(owner.trajectory.part3DiscardTime, owner.trajectory.jump2EndTime) *
                            makeTranslation(0.0, grav1 , 0.0) *
                            makeRotation(30.0 * Math.PI / 180.0, 0.0, 0.0, 1.0)

                    transform = m
                    moveTransform = Matrix4x4.identity
                }
                dispatcher.addEntry(owner.trajectory.jump2EndTime, Boat::boatUpdate7)
                fun Boat.boatUpdate8(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.startLandingTime)
                }
                dispatcher.addEntry(owner.trajectory.startLandingTime, Boat::boatUpdate8)

                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    class Capsule constructor(grabTexture: jp.torrerix.cg.Texture, fallTexture: jp.torrerix.cg.Texture): Actor<ApolloContent>(){
        var node = Node()
        var transform = Matrix4x4.identity
        var moveTransform = Matrix4x4.identity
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

                fun Capsule.capsuleUpdate1(time: Unit) {
                }
                dispatcher.addInitEntry(Capsule::capsuleUpdate1)

                // step = 1.0, giving phases at 8.5 (grab shown), 9.5 (fall shown), 10.5, ≈18.880,
                // and ≈22.880, when everything is hidden.
                val step = owner.trajectory.jump2TimeLen/2
                fun Capsule.capsuleUpdate2(time: Unit) {
                    transform =
                            owner.trajectory.computeShipTransform(owner.trajectory.jump2StartTime) * owner.coreMoveTr * owner.coreToBoatMat
                    moveTransform = Matrix4x4.identity

                    node.visible = true
                    grabNode.visible = true
                    fallNode.visible = false
                }
                dispatcher.addEntry(owner.trajectory.jump2StartTime, Capsule::capsuleUpdate2)

                fun Capsule.capsuleUpdate3(time: Unit) {
                    transform =
                            owner.trajectory.computeShipTransform(owner.trajectory.jump2StartTime + step) * owner.coreMoveTr * owner.coreToBoatMat
                    moveTransform = Matrix4x4.identity

                    node.visible = true
                    grabNode.visible = false
                    fallNode.visible = true
                }
                dispatcher.addEntry(owner.trajectory.jump2StartTime + step, Capsule::capsuleUpdate3)

                fun Capsule.capsuleUpdate4(time: Unit) {
                    // From jump2EndTime on, coreMoveTr is left out of the product.
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.jump2EndTime) *
                            owner.coreToBoatMat
                    moveTransform = Matrix4x4.identity
                    node.visible = true
                    grabNode.visible = false
                    fallNode.visible = true
                }
                dispatcher.addEntry(owner.trajectory.jump2EndTime, Capsule::capsuleUpdate4)

                fun Capsule.capsuleUpdate5(time: Unit) {
                    transform = owner.trajectory.computeShipTransform(owner.trajectory.startLandingTime) *
                            owner.coreToBoatMat
                    moveTransform = Matrix4x4.identity

                    node.visible = true
                    grabNode.visible = false
                    fallNode.visible = true
                }
                dispatcher.addEntry(owner.trajectory.startLandingTime, Capsule::capsuleUpdate5)

                fun Capsule.capsuleUpdate6(time: Unit) {
                    node.visible = false
                    grabNode.visible = false
                    fallNode.visible = false
                    moveTransform = Matrix4x4.identity
                }
                dispatcher.addEntry(owner.trajectory.startLandingTime + owner.trajectory.coreAdjustTimeLen, Capsule::capsuleUpdate6)

                this.dispatcher = dispatcher
            }

            dispatcher!!.run(this, owner.clock.time)
        }
    }

    override fun update1() {
        // Computed before super.update1(), so anything that reads shipTr during that call sees
        // this frame's clock.time.
        shipTr = trajectory.computeShipTransform(clock.time)

        super.update1()
    }
}
