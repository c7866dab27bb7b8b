/*
 * Turns device sensors and UI events for a VR player into observable outputs: the current part,
 * navigation transitions, monocular or binocular style, view rotation, play state and a few flags.
 * Everything is wired once in init. The first acceleration sample fixes a start orientation,
 * which, combined with reset presses and the sensor rotation, builds a base transformation shared
 * by the view rotation and the focus detector. Several outputs write back into subjects through
 * side effects, so those writes happen only while the owning output is subscribed, and other
 * streams read the last value written.
 */
package com.welterel.areader.android

import com.welterel.areader.Language
import com.welterel.areader.PartAction
import com.welterel.areader.PlayerAction
import com.welterel.areader.VRContent
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times
import rx.Observable
import rx.subjects.PublishSubject

class VR(
    content: VRContent,
    initialPart: VRContent.Part,
    preferredLanguages: List<Language>,
    sensorRotation: Observable<Matrix3x3>,
    acceleration: Observable<Vector3>,
    pressCloseButton: Observable<Unit>,
    pressPlayOrPauseButton: Observable<Unit>,
    pressResetButton: Observable<Unit>,
    pressStyleButton: Observable<Unit>,
    pressPartButton: Observable<Unit>,
    selectPart: Observable<VRContent.Part>,
    tap: Observable<Unit>,
    seeking: Observable<Boolean>,
    playerCompletion: Observable<Unit>
    ) {

    // -------------------------------------------------------------------------------------------------------------
    // Private (Input)
    // -------------------------------------------------------------------------------------------------------------

    private val _part: PublishSubject<VRContent.Part> = PublishSubject.create()
    private val jumpDetector: VRJumpDetector
    private val focusDetector: VRFocusDetector

    val part: Observable<VRContent.Part>

    val transition: Observable<Transition>

    val partStyle: Observable<VRContent.Part.Style>

    val rotation: Observable<Matrix3x3>

    val onSelectPart: Observable<Unit>

    val controlBarHidden: Observable<Boolean>

    val focusScales: Observable<List<Float>>

    val playerPlay: Observable<Boolean>

    val playerReset: Observable<Unit>

    val doesNotSleep: Observable<Boolean>

    // -------------------------------------------------------------------------------------------------------------
    // Private (Processor)
    // -------------------------------------------------------------------------------------------------------------

    init {
        // Only the first acceleration sample decides, and the axis with the larger magnitude wins:
        // x = -9.0, y = 1.0 gives LandscapeLeft. A tie falls through to the y test.
        val startOrientation: Observable<Orientation> = acceleration.first().map {
            when {
                Math.abs(it.x) > Math.abs(it.y) -> if (it.x > 0) Orientation.LandscapeRight else Orientation.LandscapeLeft
                it.y > 0 -> Orientation.Portrait
                else -> Orientation.PortraitUpsideDown
            }
        }.share()

        // Builds a rotation about z from a yaw offset followed by a fixed turn for each
        // orientation. Both turns are about the same axis, so the angles add: Portrait before any
        // reset gives 0 + 180 = 180 degrees.
        val baseTransformation: Observable<Matrix3x3> = Observable.combineLatest(
                startOrientation,
                Observable.combineLatest(pressResetButton, startOrientation) { _, orientation -> (when (orientation) {
                    Orientation.Portrait -> 90.0
                    Orientation.LandscapeLeft -> 180.0
                    else -> 0.0
                }).degreesToRadians() }.withLatestFrom(sensorRotation) { radians, rotation ->
                    // atan2(-R20, R00) of the sensor rotation, written out from its axis and angle
                    val rotationAngle = rotation.rotationAngle
                    val rotationAxis = rotation.rotationAxis
                    val x = rotationAxis.x
                    val y = rotationAxis.y
                    val z = rotationAxis.z
                    Math.atan2(Math.sin(rotationAngle) * y - x * z * (1 - Math.cos(rotationAngle)),
                            1 - (Math.pow(y, 2.0) + Math.pow(z, 2.0)) * (1 - Math.cos(rotationAngle))) + radians
                }.startWith(0.0)
        ) { orientation, radians ->
            var matrix = Matrix3x3.getRotation(radians, Vector3(0.0, 0.0, 1.0))
            matrix *= Matrix3x3.getRotation((when (orientation) {
                Orientation.Portrait -> 180.0
                Orientation.LandscapeRight -> 270.0
                Orientation.LandscapeLeft -> 90.0
                else -> 0.0
            }).degreesToRadians(), Vector3(0.0, 0.0, 1.0))
            matrix
        }.share()

        // Both detectors see the current part as initialPart followed by whatever the part stream
        // pushes into _part.
        jumpDetector = VRJumpDetector(_part.asObservable().startWith(initialPart), acceleration)
        // The focus detector gets the sensor rotation composed with the base transformation, so
        // resets also change its input.
        focusDetector = VRFocusDetector(_part.asObservable().startWith(initialPart), Observable.combineLatest(baseTransformation, sensorRotation) { base, rotation -> rotation * base })

        // Shared between part and transition; playerPlay subscribes to the detectors' action
        // streams separately.
        val detectedAction = Observable.merge(jumpDetector.action, focusDetector.action).share()

        // Each branch pushes its part into _part, but only while part is subscribed. partWithId
        // must find the id, because a null result throws at !!. The button branch applies only
        // when parts are not selectable; it follows the current part's button action and skips
        // parts that have no button or action.
        part = Observable.merge(
                detectedAction.filter { it is PartAction }.map { content.partWithId((it as PartAction).partId)!! }.doOnNext { _part.onNext(it) },
                selectPart.doOnNext { _part.onNext(it) },
                pressPartButton.filter { !content.partSelectable }.withLatestFrom(_part.asObservable().startWith(initialPart)) { _, part -> part.button?.action }.filter { it != null }.map { content.partWithId((it as PartAction).partId)!! }.doOnNext { _part.onNext(it) }
        ).share()

        // Close actions and the close button map to Back. On player completion, the current part's
        // completion action, if it has one, is passed to ActionHandler with the preferred
        // languages, and its transition is forwarded.
        transition = Observable.merge(
                detectedAction.filter { it is PlayerAction && it.controlType == PlayerAction.Type.Close }.map { Transition.Back() },
                pressCloseButton.map { Transition.Back() },
                playerCompletion.withLatestFrom(part.startWith(initialPart)) { _, part -> part.completion }.filter { it != null }.flatMap { ActionHandler(Observable.just(it!!.action), preferredLanguages).transition }
        ).share()

        // Holds the last chosen style; currentStyle gives each new subscriber initialPart's style
        // before any later writes.
        val latestStyleSubject: PublishSubject<VRContent.Part.Style> = PublishSubject.create()
        val currentStyle = latestStyleSubject.startWith(initialPart.initialVisualStyle)
        partStyle = Observable.merge(

                pressStyleButton.withLatestFrom(currentStyle) { _, style ->
                    val next = when (style) {
                        VRContent.Part.Style.Monocular -> VRContent.Part.Style.Binocular
                        VRContent.Part.Style.Binocular -> VRContent.Part.Style.Monocular
                    }
                    latestStyleSubject.onNext(next)
                    next
                },

                part.startWith(initialPart).withLatestFrom(currentStyle) { part, style ->
                    if (part.initialVisualStyle == style) {
                        part.initialVisualStyle
                    } else {
                        // A part whose initial style differs from the current one keeps the
                        // current style only if it supports Both. For example, a current Binocular
                        // style on a Monocular-only part yields Monocular.
                        when (part.supportedMode) {
                            VRContent.Part.SupportedMode.Both -> {
                                latestStyleSubject.onNext(style)
                                style
                            }
                            else -> {
                                latestStyleSubject.onNext(part.initialVisualStyle)
                                part.initialVisualStyle
                            }
                        }
                    }
                }

        )

        // Sensor rotation times base, left-multiplied by an identity whose e22 and e33 are -1,
        // which negates those two rows of the product.
        rotation = Observable.combineLatest(
                baseTransformation, sensorRotation
        ) { base, rotation -> Matrix3x3.getIdentity().apply { e22 = -1.0; e33 = -1.0 }.multiply(rotation.multiply(base)) }.share()

        // Complements the part-button branch of part: when parts are selectable, a press is
        // forwarded here instead of following the button action.
        onSelectPart = pressPartButton.filter { content.partSelectable }

        // Emits only after both tap and seeking have emitted once; each new value from either
        // yields the opposite of isSeeking.
        controlBarHidden = Observable.combineLatest(tap, seeking) { _, isSeeking -> !isSeeking }

        focusScales = focusDetector.scales

        // Last play state; every playerPlay branch writes its result here so that toggles read the
        // latest value.
        val latestPlayerStatus: PublishSubject<Boolean> = PublishSubject.create()

        // A jump always plays; focus actions Play, Pause and Both set, clear or toggle the state;
        // the play button toggles it; close and completion stop it. The part branch re-emits the
        // state for each part and, on subscription, writes false into latestPlayerStatus, which
        // gives the focus branch, which has no startWith, a value to pair with.
        playerPlay = Observable.merge(

                jumpDetector.action.map { action -> latestPlayerStatus.onNext(true); true },

                focusDetector.action.filter { it is PlayerAction }.map { (it as PlayerAction).controlType }.filter { it !== PlayerAction.Type.Close }.withLatestFrom(latestPlayerStatus) { next, isPlaying ->
                    when (next) {
                        PlayerAction.Type.Play -> { latestPlayerStatus.onNext(true); true }
                        PlayerAction.Type.Pause -> { latestPlayerStatus.onNext(false); false }
                        PlayerAction.Type.Close -> throw NotImplementedError()
                        PlayerAction.Type.Both -> { latestPlayerStatus.onNext(isPlaying.not()); isPlaying.not() }
                    }
                },

                part.startWith(initialPart).withLatestFrom(latestPlayerStatus.startWith(false)) { _, isPlaying -> latestPlayerStatus.onNext(isPlaying); isPlaying },
                pressPlayOrPauseButton.withLatestFrom(latestPlayerStatus.startWith(false)) { _, isPlaying -> latestPlayerStatus.onNext(isPlaying.not()); isPlaying.not() },

                pressCloseButton.map { latestPlayerStatus.onNext(false); false },
                playerCompletion.withLatestFrom(part.startWith(initialPart)) { _, _ -> latestPlayerStatus.onNext(false); false }

        ).share()

        // Fires on each completion; the startWith means withLatestFrom always has a part to pair
        // with.
        playerReset = playerCompletion.withLatestFrom(part.startWith(initialPart)) { _, _ -> Unit }

        // currentStyle changes only through writes inside partStyle, so this updates only while
        // partStyle is subscribed.
        doesNotSleep = currentStyle.map { when (it) { VRContent.Part.Style.Binocular -> true; VRContent.Part.Style.Monocular -> false } }
    }
}
