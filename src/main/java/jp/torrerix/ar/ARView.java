/*
 * Shows a video stream's frames as an OpenGL ES 1.x background on its own EGL context, and lets a
 * delegate compute a per-frame result and draw over each frame. The stream asks
 * getBufferedImageForVideoStream for an image to fill, then didReadImage computes the delegate's
 * result and swaps the filled image into the prepared slot under bufferLockObject. A
 * RenderingRunner reposts itself on a Handler about every 33 ms; on each tick it promotes the
 * prepared image to rendered, uploads it as a texture, draws it through interface rotation ×
 * clipping × camera reflection/rotation, calls the delegate hooks, optionally reads the frame back
 * for capture, and swaps buffers. getProjection and the related methods use the same chain of
 * matrices, so content drawn by the delegate lines up with the preview. The surface callbacks
 * create and destroy the EGL surface, setVideoStream wires the stream in, and onResume/onPause
 * start and stop the runner.
 */
package jp.torrerix.ar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLES10;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.torrerix.cg.GLException;
import jp.torrerix.cg.GLUtils;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.StandardRenderSetting;
import jp.torrerix.cg.Texture;
import jp.torrerix.math.Line3;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix3x4;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.Vector4;

/**
 * R is the type of the per-frame result that the delegate produces in
 * createProcessingResultForImage; the view passes it back to the render hooks.
 */
public class ARView<R> extends SurfaceView {
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLConfig eglConfig;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	
	private Delegate<R> delegate;
	private VideoStream videoStream;
	/**
	 * The frame currently uploaded and drawn; the render loop replaces it, and the replaced frame
	 * moves into pooledImage.
	 */
	private Image renderedImage;
	/**
	 * The newest filled frame, waiting for the next render tick; it is null once the tick has
	 * consumed it.
	 */
	private Image preparedImage;
	/**
	 * The image the stream writes into next; it is handed out by getBufferedImageForVideoStream.
	 */
	private Image bufferedImage;
	/**
	 * The previously rendered frame, kept so the next buffer request can reuse it instead of
	 * allocating.
	 */
	private Image pooledImage;
	/**
	 * Each result travels with its image: preparedResult pairs with preparedImage, and
	 * processingResult with renderedImage.
	 */
	private R processingResult;
	private R preparedResult;
	private RenderingRunner renderingRunner;
	private float near;
	private float far;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Surface width-to-height ratio measured in the camera's landscape frame. Example: a 1080×1920
	 * portrait surface gives 1920/1080 ≈ 1.78, the same value as a 1920×1080 landscape surface.
	 */
	private float bufferAspectRatio;
	private ScreenOrientation interfaceOrientation;
	private boolean captureSoundEnabled;
	/**
	 * Reused target for converting YUV420 to RGBA; it is reallocated only when the frame's byte
	 * count changes.
	 */
	private byte rgbaBytesForYuv[];
	/**
	 * 2D rotation for the current interface orientation, recomputed by updateRotation.
	 */
	private Matrix3x3 rotation;
	
	private View previewView;
	private Texture previewTexture;
	private Quad previewQuad;
	
	/**
	 * Set by capture(); the next render tick reads the frame back and clears the flag.
	 */
	private boolean willCapture;
	/**
	 * True between onResume and onPause; addPreviewView and removePreviewView do nothing while it
	 * is false.
	 */
	private boolean active;
	
	/**
	 * Guards the four image slots and the two results, which are shared between the stream's
	 * callbacks and the render loop.
	 */
	private Object bufferLockObject;
	private Object videoStreamDelegateLockObject;
	private Object renderingRunnerLockObject;
	
	public ARView(Context context) {
		super(context);
		this.initialize(context);
	}
	
	public ARView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize(context);
	}

	public ARView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}

	private void initialize(Context context) {
		// The application's package name is passed to License.setIdentifier before anything else
		// is set up.
		License.setIdentifier(context.getPackageName());
		
		this.bufferLockObject = new Object();
		this.videoStreamDelegateLockObject = new Object();
		this.renderingRunnerLockObject = new Object();
		
		// Default clip planes for getProjection and getLineInCameraCoordsFromPointInViewCoords.
		this.near = 0.1f;
		this.far = 1000.0f;
		this.captureSoundEnabled = true;
		this.rotation = Matrix3x3.getIdentity();
		
		this.previewTexture = new Texture();
		this.previewQuad = new Quad(this.previewTexture);
		// The preview quad is the textured background; the settings below turn off testing,
		// blending, culling and lighting so the camera frame is drawn as is.
		this.previewQuad.scale(2);

		StandardRenderSetting rs = new StandardRenderSetting();
		rs.setAlphaTestEnabled(false);
		rs.setBlendEnabled(false);
		rs.setCullFaceEnabled(false);
		rs.setDepthTestEnabled(false);
		rs.setLightingEnabled(false);
		rs.setNormalizeEnabled(false);
		this.previewQuad.setSetting(rs);
		
		// The EGL display and context are created once per view; the window surface comes and goes
		// with the SurfaceHolder callbacks.
		this.egl = (EGL10)EGLContext.getEGL();
		this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (EGL10.EGL_NO_DISPLAY.equals(this.eglDisplay)) {
			throw new RuntimeException();
		}
		
		int[] version = new int[2];
		if (!this.egl.eglInitialize(this.eglDisplay, version)) {
			throw new RuntimeException();
		}
		
		int[] numConfigs = new int[1];
		int[] configSpec = new int[] {
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_STENCIL_SIZE, 8,
				EGL10.EGL_NONE
		};
		// The first call, with a null array, only counts the matching configs; the second call
		// fills an array of that size.
		if (!this.egl.eglChooseConfig(this.eglDisplay, configSpec, null, 0, numConfigs)) {
			throw new RuntimeException();
		}
		
		if (numConfigs[0] <= 0) {
			throw new RuntimeException();
		}
		
		EGLConfig[] configs = new EGLConfig[numConfigs[0]];
		if (!this.egl.eglChooseConfig(this.eglDisplay, configSpec, configs, configs.length, numConfigs)) {
			throw new RuntimeException();
		}
		// The first matching config is used: 8-bit RGBA with 16-bit depth and 8-bit stencil.
		this.eglConfig = configs[0];
		
		// No attribute list is given, so EGL creates a client-version-1 context, which matches the
		// GLES10 calls used throughout.
		this.eglContext = this.egl.eglCreateContext(this.eglDisplay, this.eglConfig, EGL10.EGL_NO_CONTEXT, new int[] { EGL10.EGL_NONE });
		if (EGL10.EGL_NO_CONTEXT.equals(this.eglContext)) {
			throw new RuntimeException();
		}
		
		// Any sensor orientation change recomputes the interface rotation; the listener is only
		// enabled while a surface exists.
		final OrientationEventListener orientationListener = new OrientationEventListener(this.getContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				ARView.this.updateRotation();
			}
		};
		
		final SurfaceHolder surfaceHolder = this.getHolder();
		surfaceHolder.setFormat(android.graphics.PixelFormat.RGB_888);
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (holder.getSurface().isValid()) {
					// A window surface is created only for a valid surface; otherwise eglSurface
					// keeps its previous value, and the render loop skips ticks while it is null.
					ARView.this.eglSurface = ARView.this.egl.eglCreateWindowSurface(ARView.this.eglDisplay, ARView.this.eglConfig, surfaceHolder, null);
					if (EGL10.EGL_NO_SURFACE.equals(ARView.this.eglSurface)) {
						throw new RuntimeException();
					}
				}
				orientationListener.enable();
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				orientationListener.disable();
				// Destroying the surface first stops the orientation listener, so updateRotation
				// is not called while no surface exists.
				if (!ARView.this.egl.eglDestroySurface(ARView.this.eglDisplay, ARView.this.eglSurface)) {
					throw new RuntimeException();
				}
				// The render loop polls until surfaceCreated makes a new one.
				ARView.this.eglSurface = null;
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				ARView.this.updateRotation();
				// The context is bound here so that glViewport applies to the new surface size.
				ARView.this.egl.eglMakeCurrent(ARView.this.eglDisplay, ARView.this.eglSurface, ARView.this.eglSurface, ARView.this.eglContext);
				GLES10.glViewport(0, 0, width, height);
				// Portrait orientations divide height by width and landscape orientations divide
				// width by height, so the ratio stays in the camera's landscape frame (see
				// bufferAspectRatio).
				switch (ARView.this.interfaceOrientation) {
				case Portrait:
					ARView.this.bufferAspectRatio = height / (float)width;
					break;
				case PortraitUpsideDown:
					ARView.this.bufferAspectRatio = height / (float)width;
					break;
				case LandscapeLeft:
					ARView.this.bufferAspectRatio = width / (float)height;
					break;
				case LandscapeRight:
					ARView.this.bufferAspectRatio = width / (float)height;
					break;
				default:
					throw new Error("Never happens.");
				}
			}
		});
		
		// SurfaceView top of View
		this.setZOrderMediaOverlay(true);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// The EGL context is released only when the view is garbage-collected.
		if (!this.egl.eglDestroyContext(this.eglDisplay, this.eglContext)) {
			throw new RuntimeException();
		}
		super.finalize();
	}
	
	/**
	 * Constants are listed in clockwise quarter turns starting from Portrait.
	 */
	private static enum ScreenOrientation {
		Portrait,
		LandscapeRight,
		PortraitUpsideDown,
		LandscapeLeft,
	}
	
	/**
	 * Chooses the interface orientation from the display rotation and the display's pixel shape.
	 * The first branch handles displays whose natural orientation is portrait: rotation 0 with
	 * height > width, or rotation 90/270 with width > height. Any other display is treated as
	 * naturally landscape and shifted by one quarter turn. Example: a landscape-first display at
	 * ROTATION_0 with width > height falls into the else branch and becomes LandscapeRight.
	 */
	private void updateRotation() {
		WindowManager windowManager = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		if (
				(
						(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
						&& heightPixels > widthPixels
				)
				||
				(
						(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& widthPixels > heightPixels
				)
		) {
			switch (rotation) {
			case Surface.ROTATION_0:
				this.interfaceOrientation = ScreenOrientation.Portrait;
				break;
			case Surface.ROTATION_90:
				this.interfaceOrientation = ScreenOrientation.LandscapeRight;
				break;
			case Surface.ROTATION_180:
				this.interfaceOrientation = ScreenOrientation.PortraitUpsideDown;
				break;
			case Surface.ROTATION_270:
				this.interfaceOrientation = ScreenOrientation.LandscapeLeft;
				break;
			default:
				throw new RuntimeException("Never happens.");
			}
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
				this.interfaceOrientation = ScreenOrientation.LandscapeRight;
				break;
			case Surface.ROTATION_90:
				this.interfaceOrientation = ScreenOrientation.PortraitUpsideDown;
				break;
			case Surface.ROTATION_180:
				this.interfaceOrientation = ScreenOrientation.LandscapeLeft;
				break;
			case Surface.ROTATION_270:
				this.interfaceOrientation = ScreenOrientation.Portrait;
				break;
			default:
				throw new RuntimeException("Never happens.");
			}
		}
		double clockwiseRadian;
		// LandscapeRight is the camera's native frame and needs no rotation; each other
		// orientation rotates clockwise by a multiple of -π/2, for example Portrait by -π/2.
		switch (this.interfaceOrientation) {
		case Portrait:
			clockwiseRadian = -Math.PI / 2;
			break;
		case PortraitUpsideDown:
			clockwiseRadian = -Math.PI * 3 / 2;
			break;
		case LandscapeLeft:
			clockwiseRadian = -Math.PI;
			break;
		case LandscapeRight:
			clockwiseRadian = 0;
			break;
		default:
			throw new Error("Never happens.");
		}
		this.rotation = Matrix3x3.getRotation2(clockwiseRadian);
	}
	
	/**
	 * These EGL getters let a delegate issue its own GL calls on this view's display, surface and
	 * context.
	 */
	public EGL10 getEGL() {
		return this.egl;
	}
	
	public EGLSurface getEGLSurface() {
		return this.eglSurface;
	}
	
	public EGLDisplay getEGLDisplay() {
		return this.eglDisplay;
	}
	
	public EGLContext getEGLContext() {
		return this.eglContext;
	}
	
	/**
	 * Within one render tick the hooks run in this order: willRenderPreview, then the background
	 * is drawn, then didRenderPreview, didFlush, and didCaptureImage when a capture is pending.
	 * createProcessingResultForImage runs in the stream's didReadImage callback, once for each
	 * frame read.
	 */
	public static interface Delegate<R> {
		public R createProcessingResultForImage(ARView<R> sender, Image image);
		public void willRenderPreview(ARView<R> sender, R result);
		public void didRenderPreview(ARView<R> sender, R result);
		public void didFlush(ARView<R> sender);
		public void didCaptureImage(ARView<R> sender, Bitmap bitmap);
		public void didStartStreaming(ARView<R> sender);
	}
	
	/**
	 * No-op base class; its createProcessingResultForImage returns null, so render hooks then
	 * receive a null result.
	 */
	public static abstract class SimpleDelegate<R> implements Delegate<R> {
		@Override
		public R createProcessingResultForImage(ARView<R> sender, Image image) {
			return null;
		}
		@Override
		public void willRenderPreview(ARView<R> sender, R result) {
		}
		@Override
		public void didRenderPreview(ARView<R> sender, R result) {
		}
		@Override
		public void didFlush(ARView<R> sender) {
		}
		@Override
		public void didCaptureImage(ARView<R> sender, Bitmap bitmap) {
		}
		@Override
		public void didStartStreaming(ARView<R> sender) {
		}
	}
	
	public ARView.Delegate<R> getDelegate() {
		return this.delegate;
	}
	
	public void setDelegate(ARView.Delegate<R> delegate) {
		this.delegate = delegate;
	}
	
	public float getNear() {
		return this.near;
	}
	
	/**
	 * Near and far are only read when a projection is built; equal values make the denominator in
	 * getProjection zero.
	 */
	public void setNear(float near) {
		this.near = near;
	}
	
	public float getFar() {
		return this.far;
	}
	
	public void setFar(float far) {
		this.far = far;
	}
	
	public VideoStream getVideoStream() {
		return this.videoStream;
	}
	
	/**
	 * Detaches the old stream's delegate and preview view first. The callbacks then check
	 * sender.getDelegate() and return early, so a stream that has been replaced has no effect on
	 * this view.
	 */
	public void setVideoStream(VideoStream videoStream) {
		if (this.videoStream != null) {
			this.videoStream.setDelegate(null);
		}
		this.removePreviewView();
		this.previewView = null;
		if (videoStream != null) {
			videoStream.setDelegate(new VideoStream.Delegate() {
				@Override
				public void willStartStreaming(VideoStream sender) {
					// A new runner is created and started each time streaming starts; new
					// Handler() binds to the calling thread's Looper, so that thread must have
					// one.
					synchronized (ARView.this.renderingRunnerLockObject) {
						ARView.this.renderingRunner = new RenderingRunner();
						ARView.this.renderingRunner.start();
					}
				}
				@Override
				public void didStartStreaming(VideoStream sender) {
					synchronized (ARView.this.videoStreamDelegateLockObject) {
						if (sender.getDelegate() == null) {
							return;
						}
					}
					if (ARView.this.delegate != null) {
						Context context = ARView.this.getContext();
						// When the context is an Activity, the delegate is notified on the UI
						// thread; otherwise it is called on the stream's thread.
						if (context instanceof Activity) {
							Activity activity = (Activity)context;
							activity.runOnUiThread(new Runnable() { public void run() { ARView.this.delegate.didStartStreaming(ARView.this); }});
						} else {
							ARView.this.delegate.didStartStreaming(ARView.this);
						}
					}
				}
				@Override
				public void willStopStreaming(VideoStream sender) {
				}
				@Override
				public void didStopStreaming(VideoStream sender) {
					// Stopping drops all four images, so the next stream allocates fresh ones at
					// its own size and format.
					synchronized (ARView.this.renderingRunnerLockObject) {
						if (ARView.this.renderingRunner != null) {
							ARView.this.renderingRunner.stop();
						}
						ARView.this.renderingRunner = null;
					}
					synchronized (ARView.this.bufferLockObject) {
						ARView.this.renderedImage = null;
						ARView.this.preparedImage = null;
						ARView.this.bufferedImage = null;
						ARView.this.pooledImage = null;
					}
				}
				@Override
				public void didReadImage(VideoStream sender, Image image) {
					synchronized (ARView.this.videoStreamDelegateLockObject) {
						if (sender.getDelegate() == null) {
							return;
						}
					}
					// The delegate's processing runs outside bufferLockObject, so a slow result
					// does not stall the render loop's swap.
					R result = null;
					if (ARView.this.delegate != null) {
						result = ARView.this.delegate.createProcessingResultForImage(ARView.this, image);
					}
					synchronized (ARView.this.bufferLockObject) {
						Image tmp = ARView.this.preparedImage;
						ARView.this.preparedImage = ARView.this.bufferedImage;
						ARView.this.bufferedImage = tmp;
						ARView.this.preparedResult = result;
					}
				}
				@Override
				public Image getBufferedImageForVideoStream(VideoStream sender, int width, int height, PixelFormat format) {
					synchronized (ARView.this.videoStreamDelegateLockObject) {
						if (sender.getDelegate() == null) {
							return null;
						}
					}
					synchronized (ARView.this.bufferLockObject) {
						if (ARView.this.bufferedImage == null) {
							if (ARView.this.pooledImage != null) {
								ARView.this.bufferedImage = ARView.this.pooledImage;
								ARView.this.pooledImage = null;
							} else {
								ARView.this.bufferedImage = new Image(width, height, format);
							}
						}
					}
					return ARView.this.bufferedImage;
				}
			});
		}
		this.videoStream = videoStream;
		// Camera streams provide a preview view that addPreviewView attaches to the Activity at
		// 1×1 pixels.
		if (this.videoStream instanceof CameraVideoStream) {
			this.previewView = ((CameraVideoStream)this.videoStream).getPreviewView();
		}
		this.addPreviewView();
	}
	
	public Image getRenderedImage() {
		return this.renderedImage;
	}
	
	/**
	 * Combines the camera's device-to-normalized mapping with its reflection and rotation, as a 2D
	 * homogeneous transform with zero translation.
	 */
	private Matrix3x3 getCameraReflectionAndRotation() {
		CameraProperty cameraProperty = this.getVideoStream().getCameraProperty(); 
		return cameraProperty.getCameraDeviceCoordsToNormalizedCameraCoords().multiply(Matrix3x3.getTransformation2(
				cameraProperty.getReflectionAndRotation(), new Vector2()));
	}
	
	private Matrix3x3 getInterfaceRotation() {
		return this.rotation;
	}
	
	/**
	 * Scales the camera image so that it fills the buffer and crops the overflow on one axis.
	 * Example: a 640×480 image that keeps a landscape shape after rotation has an aspect ratio of
	 * 1.33; with a buffer ratio of 1.78 the else branch gives scaleX 1 and scaleY 1.78/1.33 ≈
	 * 1.33. The abs covers reflections that flip a sign.
	 */
	private Matrix3x3 getClipping() {
		CameraProperty cameraProperty = this.getVideoStream().getCameraProperty();
		Vector3 v1 = new Vector3(cameraProperty.getWidth(), cameraProperty.getHeight(), 1); 
		Vector3 v2 = this.getCameraReflectionAndRotation().multiply(v1);
		double aspectRatio = Math.abs(v2.x / v2.y);
		double clippingScaleX;
		double clippingScaleY;
		if (this.bufferAspectRatio < aspectRatio) {
			clippingScaleX = aspectRatio / this.bufferAspectRatio;
			clippingScaleY = 1;
		} else {
			clippingScaleX = 1;
			clippingScaleY = this.bufferAspectRatio / aspectRatio;
		}
		return Matrix3x3.getScaling(new Vector3(clippingScaleX, clippingScaleY, 1));
	}
	
	/**
	 * Expands the 3×4 projection to 4×4 by inserting a depth row third and moving the homogeneous
	 * row to fourth. With the defaults 0.1 and 1000, a ≈ 1.0002 and b ≈ -0.2000.
	 */
	public Matrix4x4 getProjection() {
		Matrix3x4 projection3x4 = this.getProjection3x4();
		float a = (this.far + this.near) / (this.far - this.near);
		double b = this.far * -2.0 * this.near / (this.far - this.near);
		return new Matrix4x4(
				projection3x4.e11,	projection3x4.e12,	projection3x4.e13,	projection3x4.e14,
				projection3x4.e21,	projection3x4.e22, projection3x4.e23,	projection3x4.e24,
				0,		0,		a,		b,
				projection3x4.e31,	projection3x4.e32,	projection3x4.e33,	projection3x4.e34
		);
	}
	
	public Matrix3x4 getProjection3x4() {
		CameraProperty cameraProperty = this.getVideoStream().getCameraProperty();
		Matrix3x4 projection = Matrix3x4.getProjection(cameraProperty.getFovY(), cameraProperty.getAspectRatio());
		// Applied right to left: camera projection, camera reflection/rotation, clipping, then
		// interface rotation. This is the same chain the render loop uses to place the preview
		// quad.
		return this.getInterfaceRotation().multiply(this.getClipping()).multiply(this.getCameraReflectionAndRotation()).multiply(projection);
	}
	
	/**
	 * Maps normalized device coordinates to view pixels with y flipped. Example: for 1080×1920,
	 * (-1, 1) maps to (0, 0) and (1, -1) to (1080, 1920). The halves use integer division, so odd
	 * sizes round down.
	 */
	public Matrix3x3 getViewportTransformation() {
		return new Matrix3x3(
				this.viewWidth / 2,		0,						this.viewWidth / 2,
				0,						-this.viewHeight / 2,	this.viewHeight / 2,
				0,						0,						1
		);
	}
	
	public Matrix3x3 getImageCoordsToViewCoords() {
		Matrix3x3 viewportTransformationInverse = this.getViewportTransformation().invert();
		Matrix4x4 projection = this.getProjection();
		// Composes the camera's own projection with the inverse view projection, which maps view
		// clip coordinates to camera image coordinates.
		Matrix3x4 mat = this.getVideoStream().getCameraProperty().getProjection().multiply(projection.invert());
		Matrix3x3 calibration = new Matrix3x3();
		calibration.e11 = mat.e11;
		calibration.e12 = mat.e12;
		// Keeping columns 1, 2 and 4 fixes clip-space z at 0, which turns the 3×4 map into a 3×3
		// homography. It goes from NDC to image; after composing with the inverse viewport and
		// inverting, it maps image coordinates to view pixels.
		calibration.e13 = mat.e14;
		calibration.e21 = mat.e21;
		calibration.e22 = mat.e22;
		calibration.e23 = mat.e24;
		calibration.e31 = mat.e31;
		calibration.e32 = mat.e32;
		calibration.e33 = mat.e34;
		return calibration.multiply(viewportTransformationInverse).invert();
	}
	
	public float[] getGLProjection() {
		return GLUtils.toGLMatrix(this.getProjection());
	}
	
	/**
	 * With sound enabled on a hardware camera, takePicture plays the shutter; the JPEG callback
	 * restarts the preview, which takePicture stops, and only then sets willCapture. If
	 * takePicture throws, the code falls through and captures silently.
	 */
	public void capture() {
		if (this.captureSoundEnabled) {
			if (this.videoStream instanceof HardwareCameraVideoStream) {
				Camera camera = ((HardwareCameraVideoStream)this.videoStream).getCamera();
				final TakePictureCallback callback = new TakePictureCallback() {
					@Override
					public void onShutter() {
					}
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						synchronized (ARView.this.videoStream) {
							camera = ((HardwareCameraVideoStream)ARView.this.videoStream).getCamera();
							if (camera != null) {
								camera.startPreview();
							}
						}
						ARView.this.willCapture = true;
					}
				};
				try {
					camera.takePicture(callback, new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
						}
					}, callback);
					return;
				} catch (Exception e) {
					// capture without the shutter sound
				}
			}
		}
		this.willCapture = true;
	}
	
	public void refreshProcessingResults() {
		// Clears both results; render hooks receive null until the loop promotes a newly read
		// frame together with its result.
		this.preparedResult = null;
		this.processingResult = null;
	}
	
	private interface Supplier<T> {
		T get();
	}
	
	/**
	 * A Runnable that reposts itself on its Handler, aiming at one tick every 33 ms (about 30
	 * fps).
	 */
	private class RenderingRunner implements Runnable {
		private final static long INTERVAL = 33;
		/**
		 * Column-major matrix that only negates z, so the modelview alone places the quad in clip
		 * space.
		 */
		private final float[] PROJECTION = new float[] {
				1, 0, 0, 0,
				0, 1, 0, 0,
				0, 0, -1, 0,
				0, 0, 0, 1
		};
		private Handler handler;
		/**
		 * Long.MIN_VALUE marks that no tick has run yet.
		 */
		private long lastTime = Long.MIN_VALUE;
		
		public RenderingRunner() {
		}
		
		/**
		 * Calling start more than once has no effect; the first tick runs INTERVAL ms after it.
		 */
		public synchronized void start() {
			if (this.handler != null) {
				return;
			}
			this.handler = new Handler();
			this.handler.postDelayed(this, INTERVAL);
		}
		
		/**
		 * Removes pending posts; a tick already running sees the null handler under the same lock
		 * and does not repost.
		 */
		public synchronized void stop() {
			if (this.handler == null) {
				return;
			}
			this.handler.removeCallbacks(this);
			this.handler = null;
		}
		
		@Override
		public void run() {
			// While the stream is not streaming or no EGL surface exists, the runner only polls
			// again after INTERVAL.
			// Both share the runner's lock with stop(), as the post at the end does.
			if (!ARView.this.videoStream.isStreaming()) {
				synchronized (this) {
					if (this.handler != null) this.handler.postDelayed(this, INTERVAL);
				}
				return;
			}
			if (ARView.this.eglSurface == null) {
				synchronized (this) {
					if (this.handler != null) this.handler.postDelayed(this, INTERVAL);
				}
				return;
			}
			
			// The context is bound to the current surface on every tick, because surfaceCreated
			// can replace the surface.
			ARView.this.egl.eglMakeCurrent(ARView.this.eglDisplay, ARView.this.eglSurface, ARView.this.eglSurface, ARView.this.eglContext);
			
			// The masks are reset so that the clear reaches every channel and depth, whatever the
			// delegate left set on the previous tick.
			GLES10.glColorMask(true, true, true, true);
			GLUtils.checkError("glColorMask");
			GLES10.glDepthMask(true);
			GLUtils.checkError("glDepthMask");
			GLES10.glClearColor(0, 0, 0, 0);
			GLUtils.checkError("glClearColor");
			GLES10.glClearDepthf(1);
			GLUtils.checkError("glClearDepthf");
			GLES10.glClearStencil(0);
			GLUtils.checkError("glClearStencil");
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT | GLES10.GL_STENCIL_BUFFER_BIT);
			GLUtils.checkError("glClear");
			
			// A frame is promoted only when a new one is waiting; otherwise the previous frame and
			// its result are drawn again.
			synchronized (ARView.this.bufferLockObject) {
				if (ARView.this.preparedImage != null) {
					ARView.this.pooledImage = ARView.this.renderedImage;
					ARView.this.renderedImage = ARView.this.preparedImage;
					ARView.this.preparedImage = null;
					ARView.this.processingResult = ARView.this.preparedResult;
					ARView.this.preparedResult = null;
				}
			}
			
			if (ARView.this.delegate != null) {
				ARView.this.delegate.willRenderPreview(ARView.this, ARView.this.processingResult);
			}
			// The texture is uploaded on every tick, including ticks that redraw the same frame.
			if (ARView.this.renderedImage != null) {
				{
					PixelFormat format = ARView.this.renderedImage.getFormat();
					int glFormat;
					switch (format) {
					case LUMINANCE:
						glFormat = GLES10.GL_LUMINANCE;
						break;
					case LUMINANCE_ALPHA:
						glFormat = GLES10.GL_LUMINANCE_ALPHA;
						break;
					case RGB:
						glFormat = GLES10.GL_RGB;
						break;
					case RGBA:
						glFormat = GLES10.GL_RGBA;
						break;
					case YUV420:
						glFormat = GLES10.GL_RGBA;
						break;
					default:
						throw new UnsupportedOperationException("Unsupported format: " + ARView.this.renderedImage.getFormat());
					}
					try {
						byte[] bytes;
						switch (format) {
						case YUV420:
							// YUV420 frames are converted to RGBA on the CPU; a 640×480 frame
							// needs 640 × 480 × 4 = 1,228,800 bytes.
							int numberOfBytes = ARView.this.renderedImage.getWidth() * ARView.this.renderedImage.getHeight() * PixelFormat.RGBA.getNumberOfChannels();
							if (ARView.this.rgbaBytesForYuv == null || ARView.this.rgbaBytesForYuv.length != numberOfBytes) {
								ARView.this.rgbaBytesForYuv = new byte[numberOfBytes];
							}
							HardwareCameraVideoStream.convertYUV420SPToRGBA2(
									ARView.this.renderedImage.getWidth(), 
									ARView.this.renderedImage.getHeight(), 
									ARView.this.renderedImage.getBytes(), 
									ARView.this.rgbaBytesForYuv
							);
							bytes = ARView.this.rgbaBytesForYuv;
							break;
						default:
							bytes = ARView.this.renderedImage.getBytes();
							break;
						}
						ARView.this.previewTexture.updateImage(new jp.torrerix.cg.Image(
								ARView.this.renderedImage.getWidth(), 
								ARView.this.renderedImage.getHeight(), 
								glFormat, 
								GLES10.GL_UNSIGNED_BYTE, 
								bytes
						));
					} catch (GLException e) {
						throw new RuntimeException(e);
					} catch (Texture.IllegalImageSizeException e) {
						throw new RuntimeException(e);
					}
				}
				ARView.this.previewQuad.refreshBuffers();
				GLES10.glMatrixMode(GLES10.GL_PROJECTION);
				GLES10.glLoadMatrixf(this.PROJECTION, 0);
				GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
				// The modelview is the getProjection3x4 chain without the camera projection,
				// expanded to 4×4.
				GLES10.glLoadMatrixf(GLUtils.toGLMatrix(Matrix4x4.getTransformation3(ARView.this.getInterfaceRotation().multiply(ARView.this.getClipping()).multiply(ARView.this.getCameraReflectionAndRotation()), new Vector3())), 0);
				ARView.this.previewQuad.render();
			}
			if (ARView.this.delegate != null) {
				ARView.this.delegate.didRenderPreview(ARView.this, ARView.this.processingResult);
			}
			
			GLES10.glFlush();
			GLUtils.checkError("glFlush");
			if (ARView.this.delegate != null) {
				ARView.this.delegate.didFlush(ARView.this);
			}
			
			// The read-back happens after the flush and before the swap, so the bitmap holds this
			// tick's frame including what the delegate drew. It is delivered on the render thread.
			if (ARView.this.willCapture) {
				final Supplier<Bitmap> supplier = new Supplier<Bitmap>() {
					@Override
					public Bitmap get() {
						int width = ARView.this.getWidth();
						int height = ARView.this.getHeight();
						// The size comes from the view's getWidth/getHeight at four RGBA bytes per
						// pixel.
						ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
						GLES10.glReadPixels(0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
						buffer.position(0);
						Bitmap rawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						rawBitmap.copyPixelsFromBuffer(buffer);
						// because the GLES's (0, 0) is left-bottom corner, need to reflect image(upside-down).
						Matrix m = new Matrix();
						m.preScale(1, -1);
						return Bitmap.createBitmap(rawBitmap, 0, 0, width, height, m, false);
					}
				};
				if (ARView.this.delegate != null) {
					ARView.this.delegate.didCaptureImage(ARView.this, supplier.get());
				}
				ARView.this.willCapture = false;
			}
			
			ARView.this.egl.eglSwapBuffers(ARView.this.eglDisplay, ARView.this.eglSurface);
			
			long currentTime = System.currentTimeMillis();
			// Pacing is measured from the end of the previous tick. Example: 20 ms later the next
			// tick is delayed 13 ms; 40 ms later the value is -7 and the tick is posted at once.
			// The first tick also posts at once.
			long next = this.lastTime == Long.MIN_VALUE ? 0 : INTERVAL - (currentTime - this.lastTime);
			synchronized (this) {
				if (this.handler != null) {
					if (next > 0) {
						this.handler.postDelayed(this, next);
					} else {
						this.handler.post(this);
					}
				}
			}
			this.lastTime = currentTime;
		}
	}

	/**
	 * Maps a view pixel to NDC, builds clip-space points at the near and far depths with w set to
	 * near and far, and unprojects both through the inverse projection. Line3 receives the near
	 * point first, and its exception is rethrown as an Error.
	 */
	public Line3 getLineInCameraCoordsFromPointInViewCoords(Vector2 point) {
		Vector3 vec = this.getViewportTransformation().invert().multiply(new Vector3(point.x, point.y, 1));
		Matrix4x4 mat = this.getProjection().invert();
		Vector4 to = mat.multiply(new Vector4(this.near * vec.x, this.near * vec.y, -1, this.near));
		Vector4 from = mat.multiply(new Vector4(this.far * vec.x, this.far * vec.y, 1, this.far));
		try {
			return new Line3(new Vector3(to.x, to.y, to.z), new Vector3(from.x, from.y, from.z));
		} catch (jp.torrerix.math.IllegalArgumentException e) {
			throw new Error(e);
		}
	}
	
	public boolean isCaptureSoundEnabled() {
		return this.captureSoundEnabled;
	}
	
	public void setCaptureSoundEnabled(boolean enabled) {
		this.captureSoundEnabled = enabled;
	}
	
	public void onResume() {
		// active must be set before addPreviewView, which returns early while the view is
		// inactive.
		this.active = true;
		this.addPreviewView();
		synchronized (this.renderingRunnerLockObject) {
			if (this.renderingRunner != null) {
				this.renderingRunner.start();
			}
		}
	}
	
	public void onPause() {
		// The preview view is removed before active is cleared, because removePreviewView does
		// nothing once the view is inactive.
		synchronized (this.renderingRunnerLockObject) {
			if (this.renderingRunner != null) {
				this.renderingRunner.stop();
			}
		}
		this.removePreviewView();
		this.active = false;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The preview view is fetched again on attach, since onDetachedFromWindow clears it.
		if (this.videoStream instanceof CameraVideoStream) {
			this.previewView = ((CameraVideoStream)this.videoStream).getPreviewView();
		}
		this.addPreviewView();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		this.removePreviewView();
		this.previewView = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.updateRotation();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stored size feeds getViewportTransformation.
		this.viewWidth = w;
		this.viewHeight = h;
		this.updateRotation();
	}
	
	/**
	 * Attaches the preview view only while active, only if it has no parent, and only for Activity
	 * contexts, at 1×1 pixels.
	 */
	private void addPreviewView() {
		if (!this.active) {
			return;
		}
		if (this.previewView == null) {
			return;
		}
		if (this.previewView.getParent() != null) {
			return;
		}
		Context context = this.getContext();
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			activity.addContentView(this.previewView, new FrameLayout.LayoutParams(1, 1));
		}
	}
	
	/**
	 * Detaches the preview view from whichever ViewGroup holds it; the field keeps the reference.
	 */
	private void removePreviewView() {
		if (!this.active) {
			return;
		}
		if (this.previewView == null) {
			return;
		}
		ViewParent parent = this.previewView.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)parent;
			viewGroup.removeView(this.previewView);
		}
	}
	
	@Deprecated
	public Matrix4x4 getViewingTransformationFor2DContent(Rect2 content, int viewWidth, boolean portrait) {
		throw new Error("This method is unavailable.");
	}
	
	@Deprecated
	public boolean isMirroring() {
		// Always returns false, and setMirroring ignores its argument.
		return false;
	}
	
	@Deprecated
	public void setMirroring(boolean mirroring) {
	}
	
	/**
	 * Joins the shutter and picture callbacks so that one object can be passed for both.
	 */
	private static interface TakePictureCallback extends Camera.ShutterCallback, Camera.PictureCallback {};
}
