/*
 * Runs a camera-based AR screen that recognises printed targets and shows 3D content over the
 * camera image. onCreate gets the service, records the display orientation and attaches the rear
 * camera stream. Each onResume builds a fresh per-frame detection stream that merges coded-rect,
 * textured-rect, feature-point and sensor-rotation results, hands it to an AR object together with
 * gesture input and button clicks, and routes AR's outputs to labels, overlays, content presenters
 * and dialogs. Content turns an AR3DContent into a scene graph and sets up its target-specific
 * engine; the detection closure reads it from contentState on every frame. onPause undoes all of
 * this, so every resume starts from scratch.
 */
package com.welterel.areader.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES10
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ToggleButton

import com.jakewharton.rxbinding.view.RxView
import com.welterel.areader.Action
import com.welterel.areader.AR3DContent
import com.welterel.areader.CGObject
import com.welterel.areader.Language
import com.welterel.areader.cgObjects

import java.io.FileInputStream

import jp.torrerix.android.view.ScalableLayout
import jp.torrerix.ar.ARView
import jp.torrerix.ar.CameraProperty
import jp.torrerix.ar.CameraVideoStream
import jp.torrerix.ar.CodedRectEngine
import jp.torrerix.ar.FeaturePointsEngine
import jp.torrerix.ar.Image
import jp.torrerix.ar.SensorRotationDetector
import jp.torrerix.ar.TexturedRectEngine
import jp.torrerix.ar.rx.rx_results
import jp.torrerix.cg.Light
import jp.torrerix.cg.Node
import jp.torrerix.cg.QMD
import jp.torrerix.cg.QMV
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Sphere
import jp.torrerix.cg.Texture
import jp.torrerix.cg.TextureAnimator
import jp.torrerix.cg.WebM
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector4

import rx.Observable
import rx.Single
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

class ARActivity : Activity() {

	/**
	 * Holds only the subscription, so that onPause can cancel a load that is still running.
	 */
	internal data class LoadingState(
		val subscription: Subscription
	)
	/**
	 * Null when no load is running; onPause unsubscribes it and resets it to null.
	 */
	internal var loadingState: LoadingState? = null

	lateinit var service: AReaderService

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.areader_activity_ar)

		// Kept in a property because onResume needs it later for the resource manager and for
		// transitions.
		val service = AReaderService.getFromIntent(this, intent)

		this.service = service

		// Map the display rotation to an orientation.
		val rotation = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
		// Read once per onCreate and passed to AR on every resume. For example, ROTATION_90 gives
		// LandscapeRight, and any value outside the four known rotations falls back to Portrait.
		displayOrientation = when (rotation) {
			Surface.ROTATION_0 -> Orientation.Portrait
			Surface.ROTATION_90 -> Orientation.LandscapeRight
			Surface.ROTATION_180 -> Orientation.PortraitUpsideDown
			Surface.ROTATION_270 -> Orientation.LandscapeLeft
			else -> Orientation.Portrait
		}

		// Attached here, once per onCreate; onResume reads arView.videoStream.cameraProperty, so
		// the stream must already be in place when it runs.
		val cameraVideoStream = CameraVideoStream.createRearCameraVideoStream(this)
		arView.videoStream = cameraVideoStream
	}

	// MARK: Contents

	internal data class ContentState(
		val content: Content,
		val subscription: Subscription
	)

	/**
	 * Read by the detection closure for every frame. While it is null, no textured-rect,
	 * feature-point or rotation detection runs, and only coded rects are looked for.
	 */
	internal var contentState: ContentState? = null
	/**
	 * Builds all scene nodes, players and engines when it is constructed, which includes file
	 * reads and bitmap decoding. The top-level objects hang under node, then rotationNode, then
	 * scalingNode, then modelingNode.
	 */
	class Content(context: Context, resourceManager: ResourceManager, preferredLanguages: List<Language>, contentId: Int, cameraProperty: CameraProperty, val content: AR3DContent) {
		val contentId: Int = contentId

		val node = Node()
		val rotationNode = Node()
		val scalingNode = Node()
		val modelingNode = Node()
		/**
		 * Each level of the chain is its own node, so rotation, scaling and modeling transforms
		 * can be set on it separately.
		 */
		init {
			node.addChild(rotationNode)
			rotationNode.addChild(scalingNode)
			scalingNode.addChild(modelingNode)
		}
		/**
		 * createNode fills this for every object, nested children included. Insertion order is
		 * kept, and init looks up only the top-level objects.
		 */
		val cgObjectToNode: MutableMap<CGObject, Node> = LinkedHashMap()

		/**
		 * Groups every animation and audio player of one content so they start and stop together.
		 * post hands each state change to the main looper, so the checks on _isPlaying and the
		 * updates to it happen in order there.
		 */
		class Player(players: List<jp.torrerix.cg.Player>, internal val post: (() -> Unit) -> Unit) {
			init {
				for (player in players) {
					// Each player's delegate is a PlayerFinishDelegate built from that player and
					// this wrapper.
					player.delegate = PlayerFinishDelegate(player, this)
				}
			}

			private val players: List<jp.torrerix.cg.Player> = players

			internal var _isPlaying = false
			val isPlaying get() = _isPlaying

			// Stays -1 until the first play. play sets it to the number of players, so three
			// players give 3, and marks each of them as not finished.
			var finishCount = -1
			val playerToFinished = mutableMapOf<jp.torrerix.cg.Player, Boolean>()

			// Does nothing if already playing. Otherwise it rewinds every player before starting
			// it, so a replay always begins at the start.
			fun play() {
				post {
					if (!isPlaying) {
						finishCount = players.size
						for (player in players) {
							playerToFinished[player] = false
						}
						for (player in players) {
							player.rewind()
							player.play()
						}
						_isPlaying = true
					}
				}
			}

			// Only pauses the players. The next play rewinds them.
			fun stop() {
				post {
					if (isPlaying) {
						for (player in players) {
							player.pause()
						}
						_isPlaying = false
					}
				}
			}

			internal val _completed = PublishSubject.create<kotlin.Unit>()
			val completed = _completed.shareReplay(1)
		}

		val textureAnimators = mutableListOf<TextureAnimator>()
		// The audio resources' media players, released when the content is torn down.
		val mediaPlayers = mutableListOf<MediaPlayer>()

		/**
		 * Creates a node for every CG object as a side effect, then yields a Player for all
		 * collected players, or null when nothing animates or sounds.
		 */
		val player = run {
			// A movie becomes a WebM or QMV animator, an image becomes a decoded bitmap texture,
			// and a colour becomes a 1×1 texture; only movies return an animator.
			fun textureAndTextureAnimator(cgObjectTexture: CGObject.Texture): Pair<Texture, TextureAnimator?> {
				return when (cgObjectTexture) {
					is CGObject.Texture.Movie -> {
						val resourceFile = resourceManager.resourceFile(contentId, cgObjectTexture.resourceName.get(preferredLanguages))
						// The check is case-sensitive: "clip.webm" goes to WebM, while "clip.WEBM"
						// goes to QMV.
						val textureAnimator = if (resourceFile.name.endsWith(".webm")) {
							val webM = WebM(resourceFile)
							webM.createTextureAnimator().apply {
								setSupportingAlpha(cgObjectTexture.hasAlpha)
							}
						} else {
							val qmv = QMV(resourceFile)
							qmv.createTextureAnimator()
						}
						Pair(textureAnimator.texture, textureAnimator)
					}
					is CGObject.Texture.Image -> {
						val resourceFile = resourceManager.resourceFile(contentId, cgObjectTexture.resourceName.get(preferredLanguages))
						val bitmap = BitmapFactory.decodeFile(resourceFile.absolutePath)
						Pair(Texture(jp.torrerix.cg.Image(bitmap)), null)
					}
					is CGObject.Texture.Color -> {
						val color = cgObjectTexture.color
						Pair(Texture(jp.torrerix.cg.Image(1, 1, jp.torrerix.cg.Color(color.red, color.green, color.blue, color.alpha))), null)
					}
				}
			}

			val players = mutableListOf<jp.torrerix.cg.Player>()
			// Recursive, and it appends to the players list of the enclosing block, so nested
			// objects add their players to the same list.
			fun createNode(cgObject: CGObject) : Node {
				val node: Node
				var player: jp.torrerix.cg.Player? = null

				when (cgObject) {
					is CGObject.Complex -> {
						val resourceFile = resourceManager.resourceFile(contentId, cgObject.resourceName.get(preferredLanguages))
						val qmd = QMD(FileInputStream(resourceFile))
						val modelNode = qmd.createNode(0)
						node = modelNode
						// A model's own player is kept only when its duration is positive, so a
						// model without animation adds nothing to players.
						modelNode.player?.let {
							// Only models with an animation are played.
							if (it.duration > 0) {
								player = it
								players.add(it)
							}
						}
					}
					is CGObject.Rect -> {
						val (texture, animator) = textureAndTextureAnimator(cgObject.texture)
						node = Node(Quad(texture))
						// Kept in player so that numberOfLoops can be applied after the when.
						player = animator?.player
						animator?.let {
							textureAnimators.add(it)
							players.add(it.player)
						}
					}
					is CGObject.Sphere -> {
						val (texture, animator) = textureAndTextureAnimator(cgObject.texture)
						node = Node(Sphere(cgObject.numberOfSlices, cgObject.numberOfStacks, texture))
						player = animator?.player
						animator?.let {
							textureAnimators.add(it)
							players.add(it.player)
						}
					}
					is CGObject.Line -> {
						val vertex1 = cgObject.vertex1.mathVector
						val vertex2 = cgObject.vertex2.mathVector
						val color1 = cgObject.color1.cgColor
						val color2 = cgObject.color2.cgColor
						node = Node(Line(vertex1, vertex2, color1, color2, cgObject.lineWidth.toFloat()))
					}
					is CGObject.Circle -> {
						node = Node(Circle(cgObject.numberOfVertices, cgObject.color.cgColor, cgObject.lineWidth))
					}
					is CGObject.Light -> {
						val light = Light(GLES10.GL_LIGHT0)
						cgObject.ambient?.let { light.ambient = it.cgColor }
						cgObject.diffuse?.let { light.diffuse = it.cgColor }
						cgObject.specular?.let { light.specular = it.cgColor }
						cgObject.position?.let { light.position = it.mathVector }
						node = Node(light)
					}
					is CGObject.Node -> {
						// The children are built by recursive calls, so each child also gets its
						// own entry in cgObjectToNode, its own transformation and its own audio.
						val parent = Node()
						node = parent
						val children = cgObject.children.map { createNode(it) }
						for (child in children) {
							parent.addChild(child)
						}
					}
					is CGObject.Special -> {
						// Resource names are resolved in order, and the builders use them by
						// position. Galaxy uses the first, and Comet needs four, in the order
						// core, dust tail, ion tail and coma.
						val resourceFiles = cgObject.resourceNames.map { resourceManager.resourceFile(contentId, it.get(preferredLanguages)) }
						when (cgObject.identifier) {
							"Galaxy" -> {
								val bitmap = BitmapFactory.decodeFile(resourceFiles[0].absolutePath)
								val image = jp.torrerix.cg.Image(bitmap)
								node = Node(Galaxy(image))
							}
							"AsteroidBelt" -> {
								node = Node(AsteroidBelt())
							}
							"Apollo" -> {
								val textures = resourceFiles.map { Texture(jp.torrerix.cg.Image(BitmapFactory.decodeFile(it.absolutePath))) }
								val apollo = ApolloNode(textures)
								node = apollo
								player = apollo.player
								players.add(apollo.player)
							}
							"Comet" -> {
								val core = QMD(resourceFiles[0].readBytes()).createNode(0)
								val dustTail = QMD(resourceFiles[1].readBytes()).createNode(0)
								val ionTail = QMD(resourceFiles[2].readBytes()).createNode(0)
								val coma = QMD(resourceFiles[3].readBytes()).createNode(0)
								val comet = CometNode(core, dustTail, ionTail, coma)
								node = comet
								player = comet.player
								players.add(comet.player)
							}
							"ApolloBack" -> {
								val textures = resourceFiles.map { Texture(jp.torrerix.cg.Image(BitmapFactory.decodeFile(it.absolutePath))) }
								val apolloBack = ApolloBackNode(textures)
								node = apolloBack
								player = apolloBack.player
								players.add(apolloBack.player)
							}
							else -> {
								// An unknown identifier aborts the whole Content construction.
								throw Error("Illegal identifier of a special CG object: ${cgObject.identifier}")
							}
						}
					}
				}

				// Done for every object kind after its node is built, which includes group nodes
				// and special nodes.
				node.transformation = cgObject.transformation.mathMatrix
				cgObjectToNode[cgObject] = node
				// Applies only to this object's own player. A group's children get their loop
				// counts in their own calls.
				player?.numberOfLoops = cgObject.numberOfLoops
				// Each audio resource gets a MediaPlayer. It goes into mediaPlayers so it can be
				// released, and a wrapped copy goes into players so it starts and stops with the
				// animations.
				cgObject.audioResourceName?.let { resourceName ->
					val resourceFile = resourceManager.resourceFile(contentId, resourceName.get(preferredLanguages))
					val uri = Uri.fromFile(resourceFile)
					val mediaPlayer = MediaPlayer.create(context, uri)
					mediaPlayers.add(mediaPlayer)
					players.add(jp.torrerix.cg.MediaPlayer(mediaPlayer))
				}
				return node
			}

			// The returned nodes are not used here. The init block below takes them from
			// cgObjectToNode.
			for (cgObject in content.cgObjects) {
				createNode(cgObject)
			}

			// A default light is added to the root node only when lighting is set and no Light
			// appears among the objects gathered from each top-level object's cgObjects.
			if (content.lighting != null) {
				val cgObjects = mutableListOf<CGObject>()
				for (cgObject in content.cgObjects) {
					cgObjects += cgObject.cgObjects
				}
				if (cgObjects.none { it is CGObject.Light }) {
					val light = Light(GLES10.GL_LIGHT0)
					// A w of 0 gives a directional light in OpenGL's fixed pipeline. Specular 51
					// and ambient 77 are about 0.2 and 0.3 of full intensity.
					light.position = Vector4(-2.0, -3.0, 1.0, 0.0)
					light.diffuse = jp.torrerix.cg.Color(0xFF, 0xFF, 0xFF, 0xFF)
					light.specular = jp.torrerix.cg.Color(51, 51, 51, 0xFF)
					light.ambient = jp.torrerix.cg.Color(77, 77, 77, 0xFF)
					node.addElement(light)
				}
			}

			// Each posted block creates a new Handler on the main looper.
			if (players.isNotEmpty()) Player(players, { block -> Handler(context.mainLooper).post { block() } }) else null
		}

		// Retained for the lifetime of a content.
		val texturedRectEngineAndAdjuster: TexturedRectEngineAndAdjuster?
		val featurePointsEngineAndAdjuster: FeaturePointsEngineAndAdjuster?
		val rotationDetector: SensorRotationDetector?

		init {
			// Runs after the player initializer above, because Kotlin initialises in declaration
			// order, so cgObjectToNode is already filled at this point.
			for (cgObject in content.cgObjects) {
				modelingNode.addChild(cgObjectToNode[cgObject])
			}

			// At most one of the two engines is created, and none for CodedRect or Sensor targets.
			// A Sensor target always gets a rotation detector; any other target gets one only when
			// sensorComplement is set.
			when (val target = content.target) {
				is AR3DContent.Target.CodedRect -> {
					texturedRectEngineAndAdjuster = null
					featurePointsEngineAndAdjuster = null

					rotationDetector = if (content.sensorComplement == null) {
						null
					} else {
						SensorRotationDetector(context, cameraProperty)
					}
				}
				is AR3DContent.Target.TexturedRect -> {
					val engine = TexturedRectEngine(cameraProperty)
					val adjuster = TexturedRectEngine.Adjuster.createDefaultAdjuster()
					texturedRectEngineAndAdjuster = TexturedRectEngineAndAdjuster(engine, adjuster)
					val resourceFile = resourceManager.resourceFile(contentId, target.resourceName.get(preferredLanguages))
					val bitmap = BitmapFactory.decodeFile(resourceFile.absolutePath)
					// This Image is the AR library's image type, not the cg one used for textures.
					val image = Image(bitmap)
					val texturedRectEngineTarget = TexturedRectEngine.Target(image)
					texturedRectEngineAndAdjuster.engine.addTarget(texturedRectEngineTarget)
					featurePointsEngineAndAdjuster = null

					rotationDetector = if (content.sensorComplement == null) {
						null
					} else {
						SensorRotationDetector(context, cameraProperty)
					}
				}
				is AR3DContent.Target.FeaturePoints -> {
					texturedRectEngineAndAdjuster = null
					val engine = FeaturePointsEngine(cameraProperty)
					val adjuster = FeaturePointsEngine.Adjuster.createDefaultAdjuster()
					featurePointsEngineAndAdjuster = FeaturePointsEngineAndAdjuster(engine, adjuster)
					val resourceFile = resourceManager.resourceFile(contentId, target.resourceName.get(preferredLanguages))
					val featurePointsEngineTarget = FeaturePointsEngine.Target(resourceFile)
					featurePointsEngineAndAdjuster.engine.addTarget(featurePointsEngineTarget)

					rotationDetector = if (content.sensorComplement == null) {
						null
					} else {
						SensorRotationDetector(context, cameraProperty)
					}
				}
				is AR3DContent.Target.Sensor -> {
					texturedRectEngineAndAdjuster = null
					featurePointsEngineAndAdjuster = null
					rotationDetector = SensorRotationDetector(context, cameraProperty)
				}
			}
		}
	}

	// MARK: Initialization and Termination

	lateinit var ar: AR
	private lateinit var displayOrientation: Orientation

	/**
	 * Created in onResume and released and cleared in onPause.
	 */
	private var subscription: Subscription? = null

	/**
	 * Rebuilds the coded-rect engine, the detection stream, the gesture handlers, AR and all
	 * subscriptions on every resume.
	 */
	override fun onResume() {
		super.onResume()

		arView.onResume()

		val cameraProperty = arView.videoStream.cameraProperty
		val codedRectEngine = CodedRectEngine(cameraProperty, com.welterel.areader.Coder(), com.welterel.areader.Coder.BitPicker())
		val codedRectEngineAndAdjuster = CodedRectEngineAndAdjuster(codedRectEngine, CodedRectEngine.Adjuster.createDefaultAdjuster())

		@Suppress("UNCHECKED_CAST")
		val arView = this.arView as ARView<AR.Detection>

		// The closure runs once per camera frame. Null results are dropped by the flatMap, and
		// share lets the fade-in subscriber and AR use one stream.
		val detection: Observable<AR.Detection> = rx_results(arView) { image ->
			val content = contentState?.content
			val detectedTexturedRect = content?.texturedRectEngineAndAdjuster?.detectTargets(image)?.getFirstElement()
			val detectedFeaturePoints = content?.featurePointsEngineAndAdjuster?.detectTargets(image)?.getFirstElement()
			val rotation = content?.rotationDetector?.latestRotation
			// If a textured rect or feature points were found, coded-rect detection is skipped and
			// the Detection carries nulls in both of its coded-rect fields.
			val codedRectDetection = if (detectedTexturedRect != null || detectedFeaturePoints != null) {
				// Don't try to read codes while detecting from textured rect and/or feature points.
				Pair(null, null)
			} else {
				codedRectEngineAndAdjuster.detectTarget(image)
			}
			AR.Detection(
				codedRectDetection.first,
				codedRectDetection.second,
				detectedTexturedRect,
				detectedFeaturePoints,
				rotation
			)
		}
		.flatMap { latest ->
			if (latest == null) Observable.empty<AR.Detection>() else Observable.just(latest)
		}
		.share()

		// AR's action input: fed by the AR 3D content (its completion and its buttons) and by an
		// alert's OK.
		val actionSubject = PublishSubject.create<Action>()

		// The same listener is also set as the double-tap listener, so single taps are reported
		// only once a double tap has been ruled out.
		val gestureDetector = run {
			val listener = object : GestureDetector.SimpleOnGestureListener() {
				override fun onDown(e: MotionEvent): Boolean {
					return true
				}

				override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
					ar.onSingleTap()
					return true
				}
				override fun onDoubleTap(e: MotionEvent): Boolean {
					ar.onDoubleTap()
					return true
				}
				// The distances are measured since the previous scroll event, so each call passes
				// one small step of the pan to AR.
				override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
					ar.onPan(Vector2(distanceX.toDouble(), distanceY.toDouble()))
					return true
				}
			}
			val detector = GestureDetector(this, listener)
			detector.setOnDoubleTapListener(listener)

			detector
		}

		val scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
			override fun onScale(detector: ScaleGestureDetector): Boolean {
				// Android's scaleFactor is the ratio since the previous scale event, so AR
				// receives a stream of small step factors.
				ar.scaleFactor.onNext(detector.scaleFactor.toDouble())
				return true
			}
		})

		// The scale detector sees every event; the GestureDetector sees none during a pinch. Its
		// result must be true on ACTION_DOWN (see onDown) for the view to keep receiving the rest
		// of the gesture.
		arView.setOnTouchListener(GestureTouchListener(scaleGestureDetector, gestureDetector))

		val resourceManager = service.createResourceManager()
		val preferredLanguages = this.preferredLanguages
		val reflectionAndRotation = arView.videoStream.cameraProperty.reflectionAndRotation

		// With no alert it returns true at once; otherwise the result depends on the dialog from
		// showAlert.
		val alertHandler = { content: com.welterel.areader.Content ->
			val alert = content.alert
			if (alert == null) {
				Single.just(true)
			} else {
				showAlert(alert)
			}
		}
		val errorHandler = ContentErrorHandler(this)
		val infoClickObservable = RxView.clicks(infoButton).map { Unit }
		val reloadClickObservable = RxView.clicks(loadingCancelButton).map { Unit }

		// ar is assigned here, and the gesture listeners above use it only when a touch arrives.
		ar = AR(resourceManager, preferredLanguages, reflectionAndRotation, displayOrientation, alertHandler, errorHandler, detection, infoClickObservable, reloadClickObservable, actionSubject)

		// Everything is collected in one CompositeSubscription so that onPause can stop all of
		// these streams with a single call.
		subscription = CompositeSubscription(
			// Fades the camera view in
			detection.subscribe(ArViewFadeInSubscriber(arView)),

			// NavigationMessage (detections arrive on the render thread)
			ar.navigationMessage
				.subscribeNext { navigationMessage ->
					runOnUiThread {
						navigationLabel.text = when (navigationMessage) {
							is AR.NavigationMessage.Normal -> getString(R.string.areader_navigation)
							is AR.NavigationMessage.ToViewer -> getString(R.string.areader_navigation_mode)
							is AR.NavigationMessage.ViewerOperation -> getString(R.string.areader_navigation_operation)
							is AR.NavigationMessage.AdditionalTarget -> getString(R.string.areader_navigation_target)
							is AR.NavigationMessage.Preset -> getString(navigationMessage.key)
							is AR.NavigationMessage.Special -> navigationMessage.message.get(preferredLanguages)
						}
					}
				},

			// Loading overlay and progress
			ar.contentLoader.mode.subscribeNext(ContentModeHandler(this)),

			// AR3DContent
			ar.ar3dContentObservable.subscribeNext(AR3DContentPresenter(this, arView, actionSubject)),

			// Transition
			ar.transition.subscribeNext { transition ->
				makeTransition(service, transition)
			},

			// Alerts: OK feeds the alert's action back into actionSubject
			ar.alert.subscribeNext(AlertActionHandler(this, actionSubject)))

		val pref = getSharedPreferences("AReader", Context.MODE_PRIVATE)

		val familyPolicyAlertKey = "family-policy-alert-dont-show"
		// The dialog comes back on every resume while the flag in the "AReader" preferences is
		// still false. The OK listener is given the same preferences and key.
		if (!pref.getBoolean(familyPolicyAlertKey, false)) {
			val familyPolicyAlertMessage =
				"１．お子様がこのアプリをご利用になる時には、保護者の方と一緒にご利用してください。\n" +
				"\n" +
				"２．歩きながらのご利用は大変危険です。実際に利用する際には、障害物など周りの環境に十分注意してご利用ください。"

			AlertDialog.Builder(this)
				.setTitle("【安全上の注意】")
				.setMessage(familyPolicyAlertMessage)
				.setPositiveButton("OK", DontShowAgainListener(pref, familyPolicyAlertKey))
				.setCancelable(false)
				.show()
		}
	}


	/**
	 * Content and loading subscriptions are cancelled before the main one, and the view is paused
	 * only after its processing results are refreshed.
	 */
	override fun onPause() {
		// Unlocks the display's orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)

		// Clearing it also stops the detection closure from using this content's engines.
		contentState?.subscription?.unsubscribe()
		contentState = null

		loadingState?.subscription?.unsubscribe()
		loadingState = null

		subscription?.unsubscribe()
		subscription = null

		loadingView.visibility = View.INVISIBLE

		arView.refreshProcessingResults()
		arView.onPause()

		super.onPause()
	}


	/**
	 * Each of these getters calls findViewById on every access; no view is cached.
	 */
	val arView: ARView<*> get() = findViewById(R.id.arView)
	val buttonsView: ScalableLayout get() = findViewById(R.id.buttonsView)
	val infoButton: Button get() = findViewById(R.id.infoButton)
	val extraNavigationView: FrameLayout get() = findViewById(R.id.extraNavigationView)
	val extraNavigationImageView: ImageView get() = findViewById(R.id.extraNavigationImageView)
	val navigationLabel: TextView get() = findViewById(R.id.navigationLabel)
	val lightingControlView: LinearLayout get() = findViewById(R.id.lightingControlView)
	val lightingSwitch: ToggleButton get() = findViewById(R.id.lightingSwitch)
	val contentSelector: RadioGroup get() = findViewById(R.id.contentSelector)
	val contentSelectionView: LinearLayout get() = findViewById(R.id.contentSelectionView)
	val contentSelectionButton: Button get() = findViewById(R.id.contentSelectionButton)
	val loadingView: FrameLayout get() = findViewById(R.id.loadingView)
	val loadingCancelButton: ImageButton get() = findViewById(R.id.loadingCancelButton)
	val loadingLabel: TextView get() = findViewById(R.id.loadingLabel)
	val loadingBarView: ProgressBar get() = findViewById(R.id.loadingBarView)
}
