/*
 * Shows a part of the loaded content on textured spheres with OpenGL ES 1, either across the whole
 * GL view or as two side-by-side halves. onCreate reads the content and part ids from the intent
 * and wires the views, sensors and seek bar. onResume attaches layout listeners, calls setup, and
 * starts a 100 ms time poller and the sensors; onPause undoes these steps. setup passes the
 * sensor, button, touch, seek and completion streams to VR and subscribes to its outputs in one
 * composite subscription. Each GL frame emits through a subject, and drawing reads renderList,
 * which the main thread rebuilds whenever the style or layout changes.
 */
package com.welterel.areader.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaMetadataRetriever
import android.opengl.GLES10
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.jakewharton.rxbinding.view.RxView
import com.welterel.areader.VRContent

import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import jp.torrerix.ar.CameraProperty
import jp.torrerix.ar.CameraVideoStream
import jp.torrerix.ar.Rotation
import jp.torrerix.ar.RotationDetector
import jp.torrerix.ar.SensorRotationDetector
import jp.torrerix.cg.Color
import jp.torrerix.cg.Element
import jp.torrerix.cg.Image
import jp.torrerix.cg.MediaPlayerTextureAnimator
import jp.torrerix.cg.Node
import jp.torrerix.cg.Player
import jp.torrerix.cg.Quad
import jp.torrerix.cg.Sphere
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.cg.Texture
import jp.torrerix.math.Matrix3x3
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Rect2
import jp.torrerix.math.Vector2
import jp.torrerix.math.Vector3
import jp.torrerix.math.kotlin.times

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

import kotlin.math.cos
import kotlin.math.sin

/**
 * Writes the row-major Matrix4x4 in OpenGL's column-major order: element eRC goes to index (C-1)*4
 * + (R-1), so e12 lands at 4 and e41 at 3. Absolute puts leave the buffer position at 0 for the GL
 * call.
 */
internal fun Matrix4x4.glMatrix(): FloatBuffer {
    val buffer = FloatBuffer.allocate(16)
    buffer.put(0, e11.toFloat())
    buffer.put(4, e12.toFloat())
    buffer.put(8, e13.toFloat())
    buffer.put(12, e14.toFloat())
    buffer.put(1, e21.toFloat())
    buffer.put(5, e22.toFloat())
    buffer.put(9, e23.toFloat())
    buffer.put(13, e24.toFloat())
    buffer.put(2, e31.toFloat())
    buffer.put(6, e32.toFloat())
    buffer.put(10, e33.toFloat())
    buffer.put(14, e34.toFloat())
    buffer.put(3, e41.toFloat())
    buffer.put(7, e42.toFloat())
    buffer.put(11, e43.toFloat())
    buffer.put(15, e44.toFloat())
    return buffer
}

/**
 * Inverse of glMatrix: it reads a column-major array, such as the one android.opengl.Matrix fills,
 * back into row-major order, so index 4 becomes e12.
 */
internal fun FloatArray.toMatrix4x4(): Matrix4x4 = Matrix4x4(
        this[0].toDouble(), this[4].toDouble(), this[8].toDouble(), this[12].toDouble(),
        this[1].toDouble(), this[5].toDouble(), this[9].toDouble(), this[13].toDouble(),
        this[2].toDouble(), this[6].toDouble(), this[10].toDouble(), this[14].toDouble(),
        this[3].toDouble(), this[7].toDouble(), this[11].toDouble(), this[15].toDouble())

/**
 * Control bar timing used by ControlBarVisibility: the bar stays for 5 s, then fades over 1 s
 * before it is hidden.
 */
internal const val controlBarAnimateDelay: Long = 5000 // ms
internal const val controlBarAnimateDuration: Long = 1000 // ms

/**
 * The same delay and fade pair, for the action indicator.
 */
internal const val actionIndicatorAnimateDelay: Long = 5000 // ms
internal const val actionIndicatorAnimateDuration: Long = 1000 // ms

/**
 * Sphere tessellation shared by both spheres and by adjustTextCoords, which indexes texture
 * coordinates as row * (numberOfSlices + 1) + column, giving 31 rows of 41 vertices.
 */
internal const val numberOfSlices = 40

internal const val numberOfStacks = 30

/**
 * Filters all parts by id. With duplicate ids the last match wins, and no match gives null.
 */
internal fun VRContent.partWithId(id: String): VRContent.Part? = parts.filter { it.id == id }.run { if (size > 0) last() else null }

/**
 * Keeps removing index 0 until the child list is empty, so no loop walks a list that shrinks under
 * it.
 */
internal fun Node.removeAllChildren() = kotlin.run { while (children.size > 0) removeChild(0) }

/**
 * Builds a translucent marker quad (alpha 125 of 255) textured with the image, with depth testing
 * off so it is not hidden by depth comparison against the sphere. longitude and latitude must be
 * in radians, because they are combined with converted degrees. The four rotations are applied in
 * the order written. The size is sin of the point's allowable angle, so 30 degrees gives a scale
 * of 0.5.
 */
internal fun VRContent.Part.Focus.focusNode(image: Bitmap, longitude: Double, latitude: Double): Node {
    val quad = Quad(Color(255, 255, 255, 125), Texture(Image(image)))
    val setting = StandardRenderSetting.createStandardSetting()
    setting.isDepthTestEnabled = false
    quad.setSetting(setting)
    val node = Node(quad)
    node.rotate(90.0.degreesToRadians(), Vector3(0.0, 1.0, 0.0))
    node.rotate(90.0.degreesToRadians(), Vector3(1.0, 0.0, 0.0))
    node.rotate(latitude, Vector3(0.0, 1.0, 0.0))
    node.rotate(180.0.degreesToRadians() - longitude, Vector3(0.0, 0.0, 1.0))
    node.scale(sin(point.allowableAngleInRadians()))
    return node
}

internal fun VRContent.Part.Focus.Point.allowableAngleInRadians(): Double = allowableAngle.degreesToRadians()

/**
 * Turns the fractions xLeft and xRight into longitudes over a full turn (times 2π) and y into a
 * polar angle over a half turn (times π); both pairs share the same y. Example: xLeft 0.25 and y
 * 0.5 give (π/2, π/2).
 */
internal fun VRContent.Part.Focus.Point.geographicCoords(): List<Pair<Double, Double>> = listOf(
        xLeft.let { x -> x * (Math.PI * 2) to y * Math.PI },
        xRight.let { x -> x * (Math.PI * 2) to y * Math.PI }
)

/**
 * Spherical-to-Cartesian conversion onto a sphere of radius 0.5, with y measured from the +z pole.
 * (π/2, π/2) maps to about (0, 0.5, 0), and y 0 maps to (0, 0, 0.5) for any x.
 */
internal fun VRContent.Part.Focus.Point.mapCoordsToModelCoords(): List<Vector3> =
        geographicCoords().map { (x, y) ->
            Vector3(
                    cos(x) * 0.5 * sin(y),
                    sin(x) * 0.5 * sin(y),
                    cos(y) * 0.5)
        }

/**
 * Model and sphere coordinates differ only by the sign of y.
 */
internal fun Vector3.modelCoordToSphereCoord(): Vector3 = Vector3(x, -y, z)

/**
 * Example: 180 degrees gives π.
 */
internal fun Double.degreesToRadians(): Double = this * Math.PI / 180

internal fun Double.radiansToDegrees(): Double = this * 180 / Math.PI

/**
 * The activity is itself the GL renderer, sensor listener, rotation delegate and player delegate,
 * so each callback forwards into one of the subjects below.
 */
class VRActivity
    : Activity(), GLSurfaceView.Renderer, SensorEventListener, RotationDetector.Delegate, Player.Delegate {

    // Bound to the main looper, so the time poller posted here runs on the UI thread alongside the
    // seek bar it updates.
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var partId: String
    // Stays -1 until onCreate reads the intent extra.
    internal var contentId: Int = -1
    private var sensorRotationDetector: SensorRotationDetector? = null
    // Fed by didDetectRotation and onSensorChanged. These are PublishSubjects, so values sent
    // while nothing is subscribed, between onPause and setup, are lost.
    private val sensorRotationSubject: PublishSubject<Matrix3x3> = PublishSubject.create()
    private val accelerometerSubject: PublishSubject<Vector3> = PublishSubject.create()
    private lateinit var sensorManager: SensorManager
    private lateinit var accelerometer: Sensor
    private lateinit var cameraProperty: CameraProperty
    // Emits once per GL frame on the renderer thread; setup shares it between the play handler and
    // the draw subscription.
    private val onDrawFrame: PublishSubject<Unit> = PublishSubject.create()
    // A BehaviorSubject, so the last GL view size survives onPause and reaches the next setup's
    // combineLatest without needing a new layout.
    private val viewPort: BehaviorSubject<Rect2> = BehaviorSubject.create()
    // Viewport and node pairs drawn on each frame. The list is replaced on the main thread and
    // read on the GL thread. It stays empty until style, viewport and root layout have all
    // emitted, so earlier frames only clear the screen.
    private var renderList: List<Pair<Rect2, Node>> = listOf()
    internal val renderObject = RenderObject()
    internal lateinit var content: VRContent
    private lateinit var currentTimeUpdateRunnable: Runnable
    internal var textureAnimator: MediaPlayerTextureAnimator? = null
    // Target physical width in inches for the binocular content area; computeRenderingSideMargin
    // turns it into pixels.
    private val idealWidthInInchForIPhone7 = 4.0920243f
    // Ticks on each root layout, after the side margin is recomputed, so the style subscription
    // runs again with the new margin.
    private val rootViewLayoutSubject: BehaviorSubject<Unit> = BehaviorSubject.create()
    private var renderingSideMarginInPixel: Int = 0
    // Stays true until the first play binds the animator's texture to the spheres.
    internal var firstPlay: Boolean = true
    // The seek bar maximum follows this value, truncated to Int; it starts at 0.0.
    internal val durationBehaviorSubject: BehaviorSubject<Double> = BehaviorSubject.create(0.0)
    // The last polled player time. It starts at 0.0, so polling an idle player that reads 0 emits
    // nothing.
    private val currentTimeBehaviorSubject: BehaviorSubject<Double> = BehaviorSubject.create(0.0)
    private val didFinishPlaying: PublishSubject<Unit> = PublishSubject.create()
    private val seekToEvent: PublishSubject<Int> = PublishSubject.create()
    // True while the user drags the seek bar thumb, which stops polled time from moving the thumb.
    private val seekingBehaviorSubject: BehaviorSubject<Boolean> = BehaviorSubject.create(false)
    private lateinit var glViewLayoutChangeListener: View.OnLayoutChangeListener
    private lateinit var rootViewLayoutChangeListener: View.OnLayoutChangeListener
    // Holds every subscription setup makes. onPause clears it so the next onResume's setup does
    // not add a second set.
    private var subscription : Subscription? = null
    // When this is initialised, setup uses this part instead of looking up the intent's part id.
    internal lateinit var currentPart: Part
    lateinit var service: AReaderService

    class Part(val part: VRContent.Part)

    // Each of these getters calls findViewById again on every access instead of caching the view.
    val rootView: ConstraintLayout
        get() = findViewById<ConstraintLayout>(R.id.rootView)

    val contentView: ConstraintLayout
        get() = findViewById<ConstraintLayout>(R.id.contentView)

    val glView: GLSurfaceView
        get() = findViewById<GLSurfaceView>(R.id.glView)

    val jumpIndicatorView: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.jumpIndicatorView)

    val jumpIndicatorViewBino: LinearLayout
        get() = findViewById<LinearLayout>(R.id.jumpIndicatorViewBino)

    val jumpIndicatorViewMono: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.jumpIndicatorViewMono)

    val focusIndicatorView: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.focusIndicatorView)

    val focusIndicatorViewBino: LinearLayout
        get() = findViewById<LinearLayout>(R.id.focusIndicatorViewBino)

    val focusIndicatorViewMono: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.focusIndicatorViewMono)

    val actionIndicatorView: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.actionIndicatorView)

    val actionIndicatorViewBino: LinearLayout
        get() = findViewById<LinearLayout>(R.id.actionIndicatorViewBino)

    val actionIndicatorImageViewLeft: ImageView
        get() = findViewById<ImageView>(R.id.actionIndicatorImageViewLeft)

    val actionIndicatorImageViewRight: ImageView
        get() = findViewById<ImageView>(R.id.actionIndicatorImageViewRight)

    val actionIndicatorViewMono: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.actionIndicatorViewMono)

    val actionIndicatorImageViewCenter: ImageView
        get() = findViewById<ImageView>(R.id.actionIndicatorImageViewCenter)

    val controlBar: LinearLayout
        get() = findViewById<LinearLayout>(R.id.controlBar)

    val closeButton: ImageButton
        get() = findViewById<ImageButton>(R.id.closeButton)

    val playOrPauseButton: ImageButton
        get() = findViewById<ImageButton>(R.id.playOrPauseButton)

    val resetButton: ImageButton
        get() = findViewById<ImageButton>(R.id.resetButton)

    val switchStyleButton: ImageButton
        get() = findViewById<ImageButton>(R.id.switchStyleButton)

    val switchPartButton: ImageButton
        get() = findViewById<ImageButton>(R.id.switchPartButton)

    val seekBarContainer: LinearLayout
        get() = findViewById<LinearLayout>(R.id.seekBarContainer)

    val seekBar: SeekBar
        get() = findViewById<SeekBar>(R.id.seekBar)

    // setContentView has to run before any view getter, because each getter searches the inflated
    // layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.areader_activity_vr)
        val context: Context = this
        service = AReaderService.getFromIntent(context, intent)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // getSerializableExtra gives null for a missing key, and the cast to a non-null Int or
        // String then throws.
        contentId = intent.getSerializableExtra(PARAM_CONTENT_ID) as Int
        partId = intent.getSerializableExtra(PARAM_PART_ID) as String
        content = service.createResourceManager().content(contentId) as VRContent
        glView.setRenderer(this)
        // Asks GLSurfaceView to keep its EGL context across glView.onPause, which setup also calls
        // when it binds the video texture.
        glView.preserveEGLContextOnPause = true
        // Publishes the GL view size with an origin of 0, taking the layout's right and bottom
        // edges as width and height.
        glViewLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, right, bottom, _, _, _, _ ->
            viewPort.onNext(Rect2(Vector2(0.0, 0.0), Vector2(right.toDouble(), bottom.toDouble())))
        }
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // cameraProperty feeds both the rotation detector and each frame's camera transform.
        cameraProperty = CameraVideoStream.createRearCameraVideoStream(this).cameraProperty
        // Recomputes the margin before signalling, so subscribers read the new value.
        rootViewLayoutChangeListener = View.OnLayoutChangeListener {  _, _, _, _, _, _, _, _, _ ->
            computeRenderingSideMargin()
            rootViewLayoutSubject.onNext(Unit)
        }

        // Stays 0 until the first root layout computes it.
        renderingSideMarginInPixel = 0

        // Reposts itself 100 ms ahead before polling, so it keeps running about ten times a second
        // until onPause removes it.
        currentTimeUpdateRunnable = object: Runnable {
            override fun run() {
                handler.postDelayed(this, 100)
                currentTimeUpdate()
            }
        }

        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            // Starting a drag raises the seeking flag, so polled time stops moving the thumb.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekingBehaviorSubject.onNext(true)
            }

            // The flag is cleared first, then the thumb position is sent as the seek target, in
            // the whole units the bar uses.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    seekingBehaviorSubject.onNext(false)
                    seekToEvent.onNext(seekBar.progress)
                }
            }
        })
    }

    // Side margin that narrows the rendering width to the ideal physical width, centred in the root view
    private fun computeRenderingSideMargin() {
        // Example: ydpi 400 gives an ideal width of about 1637 px, so a 2400 px root gets (2400 -
        // 1636.8) / 2, truncated to 381 px, on each side. A root narrower than the ideal gets 0.
        val idealWidthInPixelForIPhone7 = idealWidthInInchForIPhone7 * resources.displayMetrics.ydpi
        val rootWidth = rootView.width.toFloat()
        renderingSideMarginInPixel = ((rootWidth - Math.min(rootWidth, idealWidthInPixelForIPhone7)) / 2f).toInt()
    }

    // glView is resumed here and paused in both onPause and onStop.
    override fun onStart() {
        super.onStart()
        glView.onResume()
    }

    // Each call creates a fresh detector; stopSensors drops it again.
    private fun startSensors() {
        val context: Context = this
        sensorRotationDetector = SensorRotationDetector(context, cameraProperty, false, false, true, false)
        sensorRotationDetector?.delegate = this
        sensorRotationDetector?.start()
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    // Clearing the delegate before dropping the detector means it can no longer call back into
    // this activity.
    private fun stopSensors() {
        sensorRotationDetector?.stop()
        sensorRotationDetector?.delegate = null
        sensorRotationDetector = null
        sensorManager.unregisterListener(this)
    }

    // Order: the layout listeners go first, then setup's subscriptions, then the poller and
    // sensors, which feed subjects setup has just subscribed to.
    override fun onResume() {
        super.onResume()
        rootView.addOnLayoutChangeListener(rootViewLayoutChangeListener)
        glView.addOnLayoutChangeListener(glViewLayoutChangeListener)
        setup()
        handler.post(currentTimeUpdateRunnable)
        startSensors()
    }

    // Undoes onResume: it pauses the player and drops the animator, stops the poller, sensors and
    // listeners, and unsubscribes everything setup created.
    override fun onPause() {
        super.onPause()
        glView.onPause()
        handler.removeCallbacks(currentTimeUpdateRunnable)
        textureAnimator?.player?.pause()
        textureAnimator = null
        stopSensors()
        rootView.removeOnLayoutChangeListener(rootViewLayoutChangeListener)
        glView.removeOnLayoutChangeListener(glViewLayoutChangeListener)
        subscription?.unsubscribe()
        subscription = null
    }

    override fun onStop() {
        super.onStop()
        glView.onPause()
    }

    // The when covers every icon type as an expression, so adding a type will not compile until
    // that type gets a resource name.
    fun iconTypeToResourceName(type: VRContent.Part.Focus.IconType): String {
        return when (type) {
            VRContent.Part.Focus.IconType.Play -> "vr_focus_play"
            VRContent.Part.Focus.IconType.Pause -> "vr_focus_pause"
            VRContent.Part.Focus.IconType.Next -> "vr_focus_next"
            VRContent.Part.Focus.IconType.Top -> "vr_focus_top"
            VRContent.Part.Focus.IconType.Warp -> "vr_focus_warp"
            VRContent.Part.Focus.IconType.Back -> "vr_focus_back"
            VRContent.Part.Focus.IconType.Both -> "vr_focus_both"
        }
    }

    fun doTransition(transition: Transition, onCompletion: (() -> Unit)? = null) {
        makeTransition(service, transition, onCompletion)
    }

    // Builds one subscription set for the part in use: currentPart if it is set, otherwise the
    // part looked up by the intent's id.
    fun setup() {
        val onSelectPart = PublishSubject.create<VRContent.Part>()
        // Shared between the play handler and the draw subscription below.
        val onDrawFrame = this.onDrawFrame.share()

        // A missing part returns early and leaves subscription null, so nothing is drawn or
        // handled until the next setup.
        val part = (if (::currentPart.isInitialized) currentPart.part else content.partWithId(partId)) ?: return
        // selectPart starts with the chosen part and tap starts with one Unit, so both have a
        // value before any input. playerCompletion lets through only the first completion in each
        // 500 ms window. Each button click is mapped to Unit.
        val viewModel = VR(content, part,
                preferredLanguages = preferredLanguages,
                sensorRotation = sensorRotationSubject.asObservable().share(),
                acceleration = accelerometerSubject.asObservable().share(),
                pressCloseButton = RxView.clicks(closeButton).map { Unit }.share(),
                pressPlayOrPauseButton = RxView.clicks(playOrPauseButton).map { Unit }.share(),
                pressResetButton = RxView.clicks(resetButton).map { Unit }.share(),
                pressStyleButton = RxView.clicks(switchStyleButton).map { Unit }.share(),
                pressPartButton = RxView.clicks(switchPartButton).map { Unit }.share(),
                selectPart = onSelectPart.startWith(part),
                tap = RxView.touches(glView)
                        .filter { it.action == MotionEvent.ACTION_UP }
                        .map { Unit }.startWith(Unit),
                seeking = this.seekingBehaviorSubject,
                playerCompletion = didFinishPlaying.throttleFirst(500, TimeUnit.MILLISECONDS).share())

        // Everything created here sits in one CompositeSubscription, which onPause unsubscribes as
        // a unit.
        subscription = CompositeSubscription(
        viewModel.part.subscribeNext(PartSelectionHandler(this)),
        viewModel.transition.subscribeNext({ doTransition(it) }),
        Observable.combineLatest(
                viewModel.partStyle,
                viewPort,
                rootViewLayoutSubject,
                { style, port, _ -> Pair(style, port) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeNext({ (style, rect) ->
                    val halfWidth = rect.size.x / 2
                    // Splits the viewport into two equal halves: a 2000 x 1000 viewport gives 1000
                    // x 1000 halves at x 0 and x 1000.
                    val rectL = Rect2(Vector2(0.0, 0.0), Vector2(halfWidth, rect.size.y))
                    val rectR = Rect2(Vector2(halfWidth, 0.0), Vector2(halfWidth, rect.size.y))
                    // Binocular narrows contentView by the side margin and draws each eye's node
                    // into its half. Monocular removes the margins and draws only the left node
                    // across the whole viewport. combineLatest waits until style, viewport and
                    // root layout have each emitted once.
                    when (style) {
                        VRContent.Part.Style.Binocular -> {
                            val params = contentView.layoutParams as ConstraintLayout.LayoutParams
                            // Setting the same margins again would lay the root out again, which
                            // emits here again: only a change is applied.
                            if (params.leftMargin != renderingSideMarginInPixel || params.rightMargin != renderingSideMarginInPixel) {
                                params.leftMargin = renderingSideMarginInPixel
                                params.rightMargin = renderingSideMarginInPixel
                                contentView.layoutParams = params
                            }
                            renderList = listOf(
                                    Pair(rectL, renderObject.viewLeftNode),
                                    Pair(rectR, renderObject.viewRightNode)
                            )
                        }
                        VRContent.Part.Style.Monocular -> {
                            val params = contentView.layoutParams as ConstraintLayout.LayoutParams
                            // Setting the same margins again would lay the root out again, which
                            // emits here again: only a change is applied.
                            if (params.leftMargin != 0 || params.rightMargin != 0) {
                                params.leftMargin = 0
                                params.rightMargin = 0
                                contentView.layoutParams = params
                            }
                            renderList = listOf(Pair(rect, renderObject.viewLeftNode))
                        }
                    }
                    // Shows the indicator layouts that match the style and hides the others.
                    when (style) {
                        VRContent.Part.Style.Binocular -> {
                            actionIndicatorViewBino.visibility = View.VISIBLE
                            actionIndicatorViewMono.visibility = View.GONE
                            focusIndicatorViewBino.visibility = View.VISIBLE
                            focusIndicatorViewMono.visibility = View.GONE
                            jumpIndicatorViewBino.visibility = View.VISIBLE
                            jumpIndicatorViewMono.visibility = View.GONE
                        }
                        VRContent.Part.Style.Monocular -> {
                            actionIndicatorViewBino.visibility = View.GONE
                            actionIndicatorViewMono.visibility = View.VISIBLE
                            focusIndicatorViewBino.visibility = View.GONE
                            focusIndicatorViewMono.visibility = View.VISIBLE
                            jumpIndicatorViewBino.visibility = View.GONE
                            jumpIndicatorViewMono.visibility = View.VISIBLE
                        }
                    }
                }),
        viewModel.onSelectPart.subscribeNext(ContentSelectAction(this, onSelectPart)),
        viewModel.controlBarHidden.subscribeNext(ControlBarVisibility(this)),
        viewModel.focusScales.subscribeNext({ scales ->
            if (scales.size == renderObject.focusLeftNode.children.size) {
                // Scales are matched to focus children by index, and each child's first child's
                // first element gets the transform on both eyes. Example: [1.0, 1.3] resets the
                // first marker to identity and scales the second by 1.3 in x and y, leaving z at
                // 1.
                scales.mapIndexed { i, s ->
                    val leftElement = (renderObject.focusLeftNode.children[i] as Node).children[0].elements[0] as Element
                    // A scale of exactly 1 writes the identity matrix, restoring the unscaled
                    // state. Other values write their scaling (s is already the accumulated size).
                    if (s == 1F) {
                        leftElement.transformation = Matrix4x4.getIdentity()
                    } else {
                        leftElement.transformation = Matrix4x4.getScaling3(Vector3(s.toDouble(), s.toDouble(), 1.0))
                    }
                    val rightElement = (renderObject.focusRightNode.children[i] as Node).children[0].elements[0] as Element
                    if (s == 1F) {
                        rightElement.transformation = Matrix4x4.getIdentity()
                    } else {
                        rightElement.transformation = Matrix4x4.getScaling3(Vector3(s.toDouble(), s.toDouble(), 1.0))
                    }
                }
            } else {
                // A count mismatch, such as an empty list, resets every marker on both eyes to
                // identity.
                val focusElementsLeft = renderObject.focusLeftNode.children.map {
                    (it.children[0] as Node).elements[0] as Element
                }
                focusElementsLeft.map {
                    it.transformation = Matrix4x4.getIdentity()
                }
                val focusElementsRight = renderObject.focusRightNode.children.map {
                    (it.children[0] as Node).elements[0] as Element
                }
                focusElementsRight.map {
                    it.transformation = Matrix4x4.getIdentity()
                }
            }
        }),
        viewModel.playerReset.subscribeNext({
            // Rewinds the current player, if there is one.
            textureAnimator?.player?.rewind()
        }),
        viewModel.playerPlay.subscribeNext(PlayStateHandler(this)),
        viewModel.playerPlay.withLatestFrom(onDrawFrame, { playing, _ ->
            textureAnimator?.let { animator ->
                if (playing) {
                    // withLatestFrom drops play states that arrive before the first GL frame. The
                    // first play binds the animator's texture to the spheres while the GL view is
                    // paused, then resumes the view; firstPlay stops later plays from binding it
                    // again.
                    if (firstPlay) {
                        glView.onPause()
                        setupTexture(animator.texture)
                        glView.onResume()
                        firstPlay = false
                    }
                    animator.player?.play()
                } else {
                    animator.player.pause()
                }
            }
        }).subscribeNext({ }),
        onDrawFrame.withLatestFrom(viewModel.rotation, { _, rotation -> rotation }).subscribeNext({ rotation ->
                    // Sync rotation animation with onDrawFrame
                    val view = cameraProperty.cameraDeviceCoordsToNormalizedCameraCoords
                    // Runs on each frame once a rotation exists; until then these steps, including
                    // the clear, are skipped. The latest rotation is combined with the camera's
                    // device-to-normalized transform and set on the render tree root.
                    val cameraTransform = Matrix4x4.getTransformation3(view * rotation)
                    renderObject.rotate(cameraTransform)
                    // Clears colour to opaque black, and depth, once per frame before both eyes
                    // are drawn.
                    GLES10.glClearColor(0f, 0f, 0f, 1.0f)
                    GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT)
                    GLES10.glClear(GLES10.GL_DEPTH_BUFFER_BIT)
                    // For each entry: a projection for that rectangle's aspect, a viewport at its
                    // origin and size, then render and flush. OpenGL counts viewport y from the
                    // bottom, and both halves start at y 0.
                    renderList.forEach { (rect, node) ->
                        val projectionMatrix = projectionMatrixFrom(rect.size.x, rect.size.y)
                        GLES10.glMatrixMode(GLES10.GL_PROJECTION)
                        GLES10.glLoadMatrixf(projectionMatrix.glMatrix())
                        GLES10.glViewport(
                                rect.origin.x.toInt(),
                                rect.origin.y.toInt(),
                                rect.size.x.toInt(),
                                rect.size.y.toInt())
                        node.render()
                        GLES10.glFlush()
                    }
                }),
        viewModel.doesNotSleep.subscribeNext({ doesNotSleep ->
            if (doesNotSleep) {
                // The screen stays on while doesNotSleep is true, and the flag is cleared
                // otherwise.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }),
        durationBehaviorSubject.subscribeNext({ duration: Double ->
            this.seekBar.max = duration.toInt()
        }),
        currentTimeBehaviorSubject.withLatestFrom(seekingBehaviorSubject, { currentTime, isSeeking ->
            Pair(currentTime, isSeeking)
        })
                .subscribeNext({ (currentTime, isSeeking) ->
            if (!isSeeking) {
                // Skipped while dragging so polling does not pull the thumb from under the finger.
                // Time is truncated, so 12.9 shows as 12.
                this.seekBar.progress = currentTime.toInt()
            }
        }),
        seekToEvent.subscribeNext({ newTime ->
            textureAnimator?.player?.setCurrentTime(newTime.toDouble())
        }))
    }

    // Builds a perspective with a 90° vertical field of view, aspect 1, near 0.1 and far 1000,
    // combined with a scaling of y by w / h. For a 2000 x 1000 viewport the factor is 2, which
    // keeps 90° horizontally and narrows the vertical view to about 53°.
    fun projectionMatrixFrom(w: Double, h: Double): Matrix4x4 {
        val rawMatrix = FloatArray(16)
        Matrix.perspectiveM(rawMatrix, 0, 90F, 1F, 0.1F, 1000F)
        val m = Matrix4x4.getScaling3(Vector3(1.0, w / h, 1.0)).multiply(rawMatrix.toMatrix4x4()) as Matrix4x4
        return m
    }

    // Reads only the bounds first, then decodes subsampled by the memory-based divisor, then
    // scales to power-of-two sides. Example: an 8000 x 4000 file gets divisor 4, decodes at 2000 x
    // 1000, and is scaled to 1024 x 512. The subsampled decode is recycled once replaced.
    fun loadImageFrom(file: File): Bitmap {
        val opt = BitmapFactory.Options()
        opt.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, opt)
        val (_, _, ratio) = calculateImageSizeWithMemoryStatus(opt.outWidth, opt.outHeight)
        opt.inJustDecodeBounds = false
        opt.inSampleSize = ratio
        var image = BitmapFactory.decodeFile(file.path, opt)
        val (possibleWidth, possibleHeight) = calculatePotSize(image.width, image.height)
        if (possibleWidth != image.width || possibleHeight != image.height) {
            val resized = Bitmap.createScaledBitmap(image, possibleWidth, possibleHeight, false)
            image.recycle()
            image = resized
        }
        return image
    }

    // Centre-crops the source to at most the target size, then scales the crop to exactly width x
    // height. With an odd excess, the extra pixel comes off the right or bottom. Example: 3000 x
    // 1000 to 2048 x 1024 crops 476 px from each side to get 2048 x 1000, then stretches that to
    // 2048 x 1024.
    private val bitmapConverter: (Bitmap, Int, Int) -> Bitmap = {src: Bitmap, width: Int, height: Int ->

        val (edgeLeft, edgeRight) = if (width < src.width) {
            val left = (src.width - width) / 2
            val right = (src.width - width) - left
            listOf(left, right)
        } else {
            listOf(0, 0)
        }

        val (edgeTop, edgeBottom) = if (height < src.height){
            val top = (src.height - height) / 2
            val bottom = (src.height - height) - top
            listOf(top, bottom)
        } else {
            listOf(0, 0)
        }

        val resizedSrc = Bitmap.createBitmap(src, edgeLeft, edgeTop,
                src.width - edgeLeft - edgeRight,
                src.height - edgeTop - edgeBottom)

        if (width != resizedSrc.width || height != resizedSrc.height) {
            val resized = Bitmap.createScaledBitmap(resizedSrc, width, height, false)
            resizedSrc.recycle()
            resized
        } else {
            resizedSrc
        }
    }

    // Rounds each side down to a power of two, then halves it until it is at most 3379, so the
    // largest result is 2048. Example: 3000 gives 2048, 5000 gives 4096 and then 2048, and 600
    // gives 512. 1 gives 1 and 0 gives 0.
    private fun calculatePotSize(width: Int, height: Int): Pair<Int, Int> {
        var loop = 2
        var possibleWidth = 2
        while (loop <= width) { loop *= 2 }
        while (loop > width) {
            loop /= 2
        }
        while (loop > 3379) {
            loop /= 2
        }
        possibleWidth = loop

        loop = 2
        var possibleHeight = 2
        while (loop <= height) { loop *= 2 }
        while (loop > height) {
            loop /= 2
        }
        while (loop > 3379) {
            loop /= 2
        }
        possibleHeight = loop

        return Pair(possibleWidth, possibleHeight)
    }

    // Takes the sync frame nearest time 0, by path on Jelly Bean and later and by file descriptor
    // before that, then shrinks it to a memory-limited power-of-two size. Any exception, including
    // a null frame failing on bitmap.width, returns a blank 1024 x 512 bitmap.
    fun thumbnailImageFromVideo(file: File): Bitmap {
        val modernSdk = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN

        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            val bitmap = if (modernSdk) {
                mediaMetadataRetriever.setDataSource(file.path)
                mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } else {
                val fin = FileInputStream(file)
                fin.use { mediaMetadataRetriever.setDataSource(it.fd) }
                mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }

            // Only the memory-limited size is used here. The divisor is ignored because the frame
            // is already decoded and gets scaled as a whole, not resampled.
            val (width, height, _) = calculateImageSizeWithMemoryStatus(bitmap.width, bitmap.height)
            // Example: a 4000 x 2000 frame with enough memory becomes 2000 x 1000, then 1024 x
            // 512.
            val (edgedWidth, edgedHeight) = calculatePotSize(width, height)
            val resizedBitmap = ThumbnailBitmapConverter(bitmap, edgedWidth, edgedHeight)
            // The frame is recycled once it has been copied into the resized bitmap.
            bitmap.recycle()

            return resizedBitmap
        } catch (e: Exception) {
            return Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888)
        }
    }

    private val bytePerMegaByte: Int = 1024 * 1024

    // Whole megabytes for 4 bytes per pixel, rounded down: 2000 x 1000 gives 7.
    private val imageSizeInMegabyte: (Int, Int) -> Int = { width: Int, height: Int ->
        width * height * 4 / bytePerMegaByte
    }

    // Halves both sides by doubling the divisor until the image fits beside the heap already in
    // use, within the heap maximum, and neither side exceeds 3379. Example: 8000 x 4000 needs
    // divisor 4, because 4000 still exceeds 3379 at divisor 2; the result is (2000, 1000, 4).
    private fun calculateImageSizeWithMemoryStatus(width: Int, height: Int): Triple<Int, Int, Int> {
        val runtime = Runtime.getRuntime()
        var currentMemorySize = (runtime.totalMemory() - (runtime.freeMemory())) / bytePerMegaByte
        val maxMemorySize = (runtime.maxMemory() / bytePerMegaByte)
        var imageSize = imageSizeInMegabyte(width, height)
        var divisor = 1
        var resizedWidth = width
        var resizedHeight = height
        println("========== Memory ==========")
        println("(Java):${currentMemorySize} / Max: $maxMemorySize (KB)")
        println("origin image size $width, $height")

        while (currentMemorySize + imageSize > maxMemorySize || resizedWidth > 3379 || resizedHeight > 3379) {
            divisor *= 2
            resizedWidth = width / divisor
            resizedHeight = height / divisor
            println("try to resize to ($resizedWidth, $resizedHeight)")
            imageSize = imageSizeInMegabyte(resizedWidth, resizedHeight)
        }

        println("result $resizedWidth, $resizedHeight")

        return Triple(resizedWidth, resizedHeight, divisor)
    }

    // One Texture object is shared by both spheres.
    private fun setupTexture(image: Bitmap) {
        val texture = Texture(Image(image))
        renderObject.sphereLeft.texture = texture
        renderObject.sphereRight.texture = texture
        renderObject.sphereLeft.refreshBuffers()
        renderObject.sphereRight.refreshBuffers()
    }

    private fun setupTexture(texture: Texture) {
        renderObject.sphereLeft.texture = texture
        renderObject.sphereRight.texture = texture
        renderObject.sphereLeft.refreshBuffers()
        renderObject.sphereRight.refreshBuffers()
    }

    // Sets the image as the texture, then rewrites the texture coordinates row by row. Rows run
    // from i = 30 down to 0 and columns from j = 40 down to 0, so the highest-index vertex gets u
    // 0 and v 0. In binocular style each eye covers half the v range: the left sphere 0 to maxV/2,
    // the right sphere maxV/2 to maxV. Example with maxV 1: the step is 1/60, so row 30 gets left
    // 0 and right 0.5, and row 0 gets left 0.5 and right 1.0. Monocular gives both spheres the
    // same 0 to maxV range.
    fun adjustTextCoords(textureImage: Bitmap, resourceType: VRContent.Part.Style) {
        setupTexture(textureImage)
        // A second Texture from the same image, used only to read maxU and maxV.
        val texture = Texture(Image(textureImage))
        val vIncrement = texture.maxV.toDouble() / (numberOfStacks) / (if (resourceType == VRContent.Part.Style.Binocular) 2 else 1)
        val uIncrement = texture.maxU.toDouble() / (numberOfSlices)
        var vRight = if (resourceType == VRContent.Part.Style.Binocular) texture.maxV.toDouble() / 2 else 0.0
        val tLeft = renderObject.sphereLeft.texCoords
        val tRight = renderObject.sphereRight.texCoords
        var vLeft = 0.0
        for (i in numberOfStacks downTo 0 step 1) {
            var u = 0.0
            for (j in numberOfSlices downTo 0 step 1) {
                // Vertex index for row i and column j, with 41 vertices per row.
                val num = i * (numberOfSlices + 1) + j
                tLeft[num].x = u
                tRight[num].x = u
                tLeft[num].y = vLeft
                tRight[num].y = vRight
                u += uIncrement
            }
            vLeft += vIncrement
            vRight += vIncrement
        }
        renderObject.sphereLeft.refreshBuffers()
        renderObject.sphereRight.refreshBuffers()
    }

    // A missing animator or player reads as 0. Only changed values are emitted, so a paused player
    // does not rewrite the seek bar ten times a second.
    private fun currentTimeUpdate() {
        val currentTime = textureAnimator?.player?.currentTime ?: 0.toDouble()
        if (currentTime != currentTimeBehaviorSubject.value) {
            currentTimeBehaviorSubject.onNext(currentTime)
        }
    }

    // Runs on the GL thread, so the draw subscription makes its GL calls there.
    override fun onDrawFrame(unused: GL10) {
        onDrawFrame.onNext(Unit)
    }

    override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
    }

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
    }

    // Only accelerometer readings are forwarded, as x, y and z.
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> accelerometerSubject.onNext(
                        Vector3(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble()))
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    // Null rotations are dropped.
    override fun didDetectRotation(rotation: Rotation?) {
        rotation?.let {
            sensorRotationSubject.onNext(it.matrix3x3)
        }
    }

    // Scene tree: the root holds a left and a right view node, each with its eye's sphere and a
    // focus-marker node. rotate replaces the root's transformation instead of adding to it.
    class RenderObject {
        private val rootNode = Node()
        val viewLeftNode = Node()
        val viewRightNode = Node()
        val focusLeftNode = Node()
        val focusRightNode = Node()
        /**
         * 40 slices by 30 stacks, opaque white, matching the constants that adjustTextCoords uses.
         */
        val sphereLeft = Sphere(numberOfSlices, numberOfStacks, Color(0xff, 0xff, 0xff, 0xff))
        val sphereRight = Sphere(numberOfSlices, numberOfStacks, Color(0xff, 0xff, 0xff, 0xff))

        init {
            // One setting object, with alpha testing off, is shared by both spheres.
            val setting = StandardRenderSetting.createStandardSetting()
            setting.isAlphaTestEnabled = false
            sphereLeft.setting = setting
            sphereRight.setting = setting
            val sphereLeftNode = Node(sphereLeft)
            val sphereRightNode = Node(sphereRight)
            viewLeftNode.addChild(sphereLeftNode)
            viewLeftNode.addChild(focusLeftNode)
            viewRightNode.addChild(sphereRightNode)
            viewRightNode.addChild(focusRightNode)
            rootNode.addChild(viewLeftNode)
            rootNode.addChild(viewRightNode)
        }

        fun rotate(matrix: Matrix4x4) {
            rootNode.transformation = matrix
        }
    }

    // Forwarded to the subject that setup throttles to one completion per 500 ms.
    override fun didFinishPlaying(player: Player?) {
        didFinishPlaying.onNext(Unit)
    }

    override fun didLoop(player: Player?) {
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; the content id must be an Int and the part id a
         * String.
         */
        val PARAM_CONTENT_ID = "contentId"
        val PARAM_PART_ID = "partId"
    }

}
