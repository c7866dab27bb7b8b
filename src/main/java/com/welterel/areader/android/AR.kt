/*
 * Drives one AR reading session as reactive streams: shared detections feed their content ids
 * through ContentStarter into ContentLoader, and each loaded item is routed by type into an
 * action, a screen transition or an AR3DContent that owns its own viewer. Gestures enter through
 * the on* methods, which push into PublishSubjects that every AR3DContent receives.
 * navigationMessage joins each detection with the latest load result, content and viewer rate to
 * pick a hint. Property initializers and init blocks run top to bottom, so at construction each
 * stream may only read members declared above it.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.ActionContent
import com.welterel.areader.Content
import com.welterel.areader.Language
import com.welterel.areader.Multilingual
import com.welterel.areader.MovieContent
import com.welterel.areader.SpecialContent
import com.welterel.areader.VRContent
import jp.torrerix.ar.CodedRectEngine
import jp.torrerix.ar.FeaturePointsEngine
import jp.torrerix.ar.Rotation
import jp.torrerix.ar.TexturedRectEngine
import jp.torrerix.math.Matrix2x2
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times
import rx.Observable
import rx.Single
import rx.functions.Func4
import rx.subjects.PublishSubject

/**
 * Several constructor parameters share names with properties (detection, action and others);
 * inside the initializers below the bare name means the parameter, while this. selects the
 * property.
 */
class AR(
    val resourceManager: ResourceManager,
    val preferredLanguages: List<Language>,
    val reflectionAndRotation: Matrix2x2,
    val orientation: Orientation,
    confirmContent: (content: Content) -> Single<Boolean>,
    confirmLoadingError: (Exception) -> Single<Unit>,
    detection: Observable<AR.Detection>,
    infoButton: Observable<Unit>,
    loadingCancelButton: Observable<Unit>,
    action: Observable<Action>
) {
    /**
     * share keeps one upstream subscription for all consumers below (_contentId, every AR3DContent
     * and navigationMessage), so the detection source is subscribed once however many streams read
     * it.
     */
    val detection = detection.share()
    val infoButton = infoButton.share()
    val loadingCancelButton = loadingCancelButton.share()

    /**
     * Every field may be null independently; only non-null contentId values go on to start content
     * loading.
     */
    data class Detection(
        val contentId: Int?,
        val codedRectEngineResult: CodedRectEngine.Result?,
        val texturedRectEngineResult: TexturedRectEngine.Result?,
        val featurePointsEngineResult: FeaturePointsEngine.Result?,
        val sensorRotation: Rotation?
    ) {
        // Picks the engine result matching the content's target and pairs its pose with the sensor
        // rotation. For a Sensor target the pose is built from the sensor rotation alone with zero
        // translation and the rotation slot is null, so a Sensor target with no rotation yields
        // (null, null).
        fun transformation(content: com.welterel.areader.AR3DContent) =
            when (content.target) {
                is com.welterel.areader.AR3DContent.Target.CodedRect ->
                    Pair(codedRectEngineResult?.transformation, sensorRotation)
                is com.welterel.areader.AR3DContent.Target.TexturedRect ->
                    Pair(texturedRectEngineResult?.transformation, sensorRotation)
                is com.welterel.areader.AR3DContent.Target.FeaturePoints ->
                    Pair(featurePointsEngineResult?.transformation, sensorRotation)
                is com.welterel.areader.AR3DContent.Target.Sensor ->
                    Pair(sensorRotation?.let { Matrix4x4.getTransformation3(it.matrix3x3, Vector3(0.0, 0.0, 0.0)) }, null)
            }
    }

    /**
     * Wraps one loaded 3D content for as long as its span lasts: the shared inputs are clipped to
     * that span, a tracked pose stream is derived from detections, and a viewer is chosen from the
     * content's event action.
     */
    class AR3DContent(
        identifiedContent: Identified<com.welterel.areader.AR3DContent>,
        span: Observable<Unit>,
        wholeDetection: Observable<Detection>,
        wholeSingleTap: Observable<Unit>,
        wholeDoubleTap: Observable<Unit>,
        wholeScaleFactor: Observable<Double>,
        wholePanDistance: Observable<Vector2>,
        reflectionAndRotation: Matrix2x2,
        orientation: Orientation
    ) {
        val id = identifiedContent.id
        val content = identifiedContent.content

        val span = span.shareReplay(1)

        val detection = wholeDetection.clip(this.span).share()

        // While the target is lost, the last pose is carried on by the change of the sensor rotation.
        val targetDetectionResult = detection
            .map { it.transformation(identifiedContent.value) }
            .scan(Pair<Matrix4x4?, Rotation?>(null, null)) { last, current ->
                val (pose, rotation) = current
                // A fresh pose from the matching engine always wins and becomes the reference for
                // later lost frames. The scan seed (null, null) is emitted first, so subscribers
                // see a null pose before any detection arrives.
                if (pose != null) {
                    current
                }
                else {
                    // If the current rotation or either last value is missing, the state drops to
                    // (null, null), and carrying on can only restart once the engine reports a
                    // pose again.
                    val (lastPose, lastRotation) = last
                    // Worked case: frame 1 gives pose P with rotation R1; frame 2 loses the target
                    // but has R2, so the new pose turns P's 3x3 part by the rotation difference
                    // between R2 and R1 and keeps P's translation. The stored pair is (new pose,
                    // R2), so a run of lost frames compounds one step per frame.
                    if (rotation != null && lastPose != null && lastRotation != null) {
                        Pair(
                            Matrix4x4.getTransformation3(
                                Matrix3x3.getRotationDifference(rotation.matrix3x3, lastRotation.matrix3x3) * lastPose.extract3x3(),
                                lastPose.extractTranslation3()
                            ),
                            rotation
                        )
                    }
                    else Pair(null, null)
                }
            }
            .map { it.first }
            .share()

        /**
         * Assigned once in init below, after targetDetectionResult exists, since every viewer
         * takes it as input.
         */
        val viewer: AR3DContentViewer

        init {
            // Without an event the viewer gets an empty event stream and the default Viewer
            // action; with one, only Tap and DoubleTap are handled, and any other Event subtype
            // throws Error during construction, which runs inside the ar3dContentObservable map.
            val (event, action) =
                if (content.event != null) {
                    when (val contentEvent = content.event) {
                        is com.welterel.areader.AR3DContent.Event.Tap ->
                            Pair(wholeSingleTap.clip(span), contentEvent.action)
                        is com.welterel.areader.AR3DContent.Event.DoubleTap ->
                            Pair(wholeDoubleTap.clip(span), contentEvent.action)
                        else -> throw Error("Never reaches here.")
                    }
                }
                else Pair(Observable.empty<Unit>(), com.welterel.areader.AR3DContent.Event.Action.Viewer())
            // A Viewer action builds the general viewer with scale limits, pan and both
            // transformation matrices; a Special action picks one of three fixed viewers by
            // identifier, each given only the pose, the event and the AR transformation, and any
            // other identifier throws.
            viewer = when (action) {
                is com.welterel.areader.AR3DContent.Event.Action.Viewer ->
                    DefaultAR3DContentViewer(reflectionAndRotation,
                                             orientation,
                                             targetDetectionResult,
                                             event,
                                             wholeScaleFactor.clip(this.span),
                                             content.minScale,
                                             content.maxScale,
                                             wholePanDistance.clip(this.span),
                                             content.arTransformation.mathMatrix,
                                             content.viewerTransformation.mathMatrix)
                is com.welterel.areader.AR3DContent.Event.Action.Special ->
                    when (action.identifier) {
                        "EarthRevolution" ->
                            EarthRevolutionAR3DContentViewer(
                                targetDetectionResult,
                                event,
                                content.arTransformation.mathMatrix)
                        "MoonPhase" ->
                            MoonPhaseAR3DContentViewer(
                                targetDetectionResult,
                                event,
                                content.arTransformation.mathMatrix)
                        "EarthRotation" ->
                            EarthRotationAR3DContentViewer(
                                targetDetectionResult,
                                event,
                                content.arTransformation.mathMatrix)
                        else -> throw Error("Unsupported identifier: ${action.identifier}")
                    }
            }
        }
    }

    /**
     * Drops detections whose contentId is null, so ContentStarter only ever sees actual ids.
     */
    private val _contentId = this.detection
        .flatMap { (contentId) ->
            if (contentId == null) {
                Observable.empty<Int>()
            }
            else {
                Observable.just(contentId)
            }
        }
        .share()

    /**
     * Emits whenever a load ends without Success; ContentStarter receives it as its reset stream.
     */
    private val contentLoadingInterrupted = PublishSubject.create<Unit>()

    private val contentStarter = ContentStarter(contentId = _contentId, reset = contentLoadingInterrupted)

    /**
     * Loads the ids ContentStarter passes on; its identifiedResult, identifiedContent and
     * startDownloading streams feed everything below.
     */
    val contentLoader = ContentLoader(
        resourceManager,
        preferredLanguages,
        confirmContent,
        confirmLoadingError,
        contentStarter.contentId)

    /**
     * These subscriptions are made at construction and are not unsubscribed here; they read
     * contentLoader, so this block must stay after its declaration.
     */
    init {
        contentLoader.identifiedResult.subscribeNext {
            if (it.value !is ContentLoader.Result.Success) {
                contentLoadingInterrupted.onNext(Unit)
            }
        }

        this.loadingCancelButton.subscribeNext {
            contentLoader.cancel()
        }
    }

    /**
     * The action on the right is the constructor parameter; actions from loaded ActionContent are
     * merged into it, and other content kinds add nothing.
     */
    val action = action.mergeWith(contentLoader.identifiedContent
        .flatMap {
            val content = it.content
            if (content is ActionContent) {
                Observable.just(content.action)
            }
            else Observable.empty()
        })
        .share()

    /**
     * Keeps only AR3DContent items, re-wrapped with their id so the 3D type is kept for the map
     * below.
     */
    private val _ar3DContent = contentLoader.identifiedContent
        .flatMap {
            val content = it.content
            if (content is com.welterel.areader.AR3DContent) {
                Observable.just(Identified(it.id, content))
            }
            else Observable.empty()
        }
        .share()

    /**
     * Each loaded 3D content becomes a new AR3DContent whose span ends when the loader next starts
     * downloading. The singleTap, doubleTap, scaleFactor and panDistance read here are declared
     * further down; they are only read when content is emitted, after construction has finished.
     */
    val ar3dContentObservable = _ar3DContent
        .map { content ->
            // Emits once and completes when the content loader starts downloading.
            val loadingCompleted = Observable.create<Unit> { subscriber ->
                subscriber.onNext(Unit)

                // The inner subscription is added to the subscriber, so it is dropped when that
                // subscriber unsubscribes; each subscriber gets its own Unit and its own
                // completion.
                subscriber.add(contentLoader.startDownloading.subscribe {
                    subscriber.onCompleted()
                })
            }

            AR3DContent(content,
                        loadingCompleted,
                        this.detection,
                        singleTap,
                        doubleTap,
                        scaleFactor,
                        panDistance,
                        reflectionAndRotation,
                        orientation)
        }
        .share()

    /**
     * Turns the merged action stream into the transition and alert streams used below.
     */
    private val actionHandler = ActionHandler(
        this.action,
        preferredLanguages)

    /**
     * Transitions come from three sources: handled actions, the info button as Settings, and
     * loaded Movie, VR or Special content. A Special with an identifier other than Cosmic throws
     * inside flatMap, which RxJava delivers as an error that ends this stream.
     */
    val transition = actionHandler.transition
        .mergeWith(this.infoButton.map { Transition.Settings() })
        .mergeWith(contentLoader.identifiedContent
            .flatMap {
                val (id, content) = it
                when (content) {
                    is MovieContent ->
                        Observable.just(Transition.Movie(id))
                    is VRContent ->
                        Observable.just(Transition.VR(id))
                    is SpecialContent ->
                        when (content.identifier) {
                            "Cosmic" -> Observable.just(Transition.Cosmic(it.id))
                            else -> throw Error("Never reaches here.")
                        }
                    else ->
                        Observable.empty()
                }
            })
        .share()

    val alert = actionHandler.alert.share()

    /**
     * Hint for the user; Preset carries a string resource id and Special carries text supplied by
     * the content.
     */
    sealed class NavigationMessage {
        class Normal: NavigationMessage()
        class ToViewer: NavigationMessage()
        class ViewerOperation: NavigationMessage()
        class AdditionalTarget: NavigationMessage()
        class Preset(val key: Int): NavigationMessage()
        class Special(val message: Multilingual<String>): NavigationMessage()
    }

    /**
     * withLatestFrom emits nothing until the load result, the content and some viewer's rate have
     * each emitted once; after that each detection is paired with their latest values.
     */
    val navigationMessage = this.detection
        .withLatestFrom(contentLoader.identifiedResult.map { it.value },
                        contentLoader.identifiedContent,
                        ar3dContentObservable.flatMap { it.viewer.rate },
                        Func4<Detection,
                                ContentLoader.Result?,
                                Identified<Content>,
                                Double?,
                                NavigationMessage> { detection, contentLoadingResult, identifiedContent, rate ->
            if ((contentLoadingResult is ContentLoader.Result.Success).not()) {
                // Until a load succeeds, and for any non-3D content, the plain Normal hint is
                // used.
                return@Func4 NavigationMessage.Normal()
            }

            val content = identifiedContent.content
            if (content !is com.welterel.areader.AR3DContent) {
                return@Func4 NavigationMessage.Normal()
            }

            // A rate of exactly 1.0 selects viewer messages: a Tap with a Special action gets that
            // identifier's preset, an unknown identifier throws, and every other case, double tap
            // included, gets ViewerOperation.
            if (rate == 1.0) {
                val event = content.event
                if (event is com.welterel.areader.AR3DContent.Event.Tap) {
                    if (event.action is com.welterel.areader.AR3DContent.Event.Action.Special) {
                        return@Func4 when ((event.action as com.welterel.areader.AR3DContent.Event.Action.Special).identifier) {
                            "EarthRotation" ->
                                NavigationMessage.Preset(R.string.areader_precession_content_navigation_description)
                            "MoonPhase" ->
                                NavigationMessage.Preset(R.string.areader_moon_phase_content_navigation_stop)
                            "EarthRevolution" ->
                                NavigationMessage.Preset(R.string.areader_earth_revolution_content_navigation_description)
                            else -> throw Error("Unimplemented")
                        }
                    }
                }

                return@Func4 NavigationMessage.ViewerOperation()
            }
            else {
                // Reads the raw engine result, not targetDetectionResult, so a lost target with
                // sensor rotation present still counts as detected here; only a fully empty pair,
                // or content without an event, leads to the fallbacks.
                val (r, rotation) = detection.transformation(content)
                val event = content.event
                if ((r == null && rotation == null) || event == null) {
                    val navigationMessage = content.navigationMessage
                    if (navigationMessage != null) {
                        return@Func4 NavigationMessage.Special(navigationMessage)
                    }
                    else {
                        // AdditionalTarget is chosen only when the target is not a coded rect and
                        // an extra navigation image is named; otherwise Normal.
                        val hasCodedRectTarget = content.target is com.welterel.areader.AR3DContent.Target.CodedRect
                        val hasExtraNavigationImageResourceName =
                            content.extraNavigationImageResourceName != null
                        if (hasCodedRectTarget.not() && hasExtraNavigationImageResourceName) {
                            return@Func4 NavigationMessage.AdditionalTarget()
                        }
                        return@Func4 NavigationMessage.Normal()
                    }
                }
                else {
                    // A detected Tap with a Viewer action throws, while a DoubleTap with a Viewer
                    // action returns ToViewer.
                    if (event is com.welterel.areader.AR3DContent.Event.Tap) {
                        if (event.action is com.welterel.areader.AR3DContent.Event.Action.Viewer) {
                            throw Error("Unimplemented")
                        }
                    }
                    else if (event is com.welterel.areader.AR3DContent.Event.DoubleTap) {
                        if (event.action is com.welterel.areader.AR3DContent.Event.Action.Viewer) {
                            return@Func4 NavigationMessage.ToViewer()
                        }
                    }

                    // Remaining cases are Special actions: the three known identifiers return
                    // their mode preset, and any other identifier leaves the when and reaches the
                    // Error below.
                    when (event) {
                        is com.welterel.areader.AR3DContent.Event.Tap, is com.welterel.areader.AR3DContent.Event.DoubleTap -> {
                            val action =
                                if (event is com.welterel.areader.AR3DContent.Event.Tap) event.action else (event as com.welterel.areader.AR3DContent.Event.DoubleTap).action
                            if (action is com.welterel.areader.AR3DContent.Event.Action.Special) {
                                when (action.identifier) {
                                    "EarthRotation" ->
                                        return@Func4 NavigationMessage.Preset(R.string.areader_precession_content_navigation_mode)
                                    "MoonPhase" ->
                                        return@Func4 NavigationMessage.Preset(R.string.areader_moon_phase_content_navigation)
                                    "EarthRevolution" ->
                                        return@Func4 NavigationMessage.Preset(R.string.areader_earth_revolution_content_navigation_mode)
                                }
                            }
                        }
                        else -> throw Error("Never reaches here.")
                    }
                }

                throw Error("Never reaches here")
            }
        })

    /**
     * PublishSubject delivers only to current subscribers, so taps sent before any AR3DContent has
     * subscribed are not replayed.
     */
    val singleTap = PublishSubject.create<Unit>()

    fun onSingleTap() {
        singleTap.onNext(Unit)
    }

    val doubleTap = PublishSubject.create<Unit>()

    fun onDoubleTap() {
        doubleTap.onNext(Unit)
    }

    /**
     * Scale values pass through unchanged; only DefaultAR3DContentViewer is given them, together
     * with the content's minScale and maxScale.
     */
    val scaleFactor = PublishSubject.create<Double>()

    fun onScale(scale: Double) {
        scaleFactor.onNext(scale)
    }

    val panDistance = PublishSubject.create<Vector2>()

    /**
     * Pan movements pass through unchanged and, like scale, reach only the default viewer.
     */
    fun onPan(movement: Vector2) {
        panDistance.onNext(movement)
    }
}
