/*
 * Drives a legacy android.hardware.Camera device as a VideoStream whose frames reach the delegate
 * as Image objects. The factories pick a device by facing and wrap the preview size nearest
 * 640x480 in a Configurator, which is applied on every open. The constructor builds the
 * CameraProperty and the SurfaceView. start() is deferred through willStart until the surface
 * exists; prepareCameraAndStart then sets display orientation, preview target and the per-frame
 * callback. The streaming, started, willStart and surfaceCreated flags are changed under the
 * instance monitor.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

/**
 * Streams frames from an android.hardware.Camera device, with a SurfaceView as its preview.
 * The camera is opened in start() and released in stop(). The factory and constructor also open it
 * briefly to read parameters, then release it.
 */
public class HardwareCameraVideoStream extends CameraVideoStream {

	static {
		// Runs once at class initialisation; the RGBA frame path calls the native
		// convertYUV420SPToRGBA2 from this library.
		LibraryLoader.loadLibrary("torrerix");
	}

	/**
	 * Converts semi-planar YUV to packed 3-byte RGB with integer arithmetic carrying 10 fractional
	 * bits. The input holds a full Y plane followed by one row of interleaved chroma per two pixel
	 * rows, with V read before U.
	 */
	static void convertYUV420SPToRGB(int width, int height, byte [] yuv420sp, byte[] decodedRGBImages) {
	    int frameSize = width * height;
	    int j = 0;
	    int yp = 0;
	    for (int i = 0; i < height; i++) {
	        // The chroma row for pixel row i starts at frameSize + (i / 2) * width; for width 640,
	        // rows 2 and 3 both read from frameSize + 640.
	        int uvp = frameSize + (i >> 1) * width;
	        int u = 0;
	        int v = 0;
	        for (j = 0; j < width; j++) {
	            int y = (0xff & ((int) yuv420sp[yp])) - 16;
	            if (y < 0) y = 0;
	            // One V/U pair covers two neighbouring pixels, so it is read at even columns and
	            // reused at the next odd column, advancing uvp by 2 per pair.
	            if ((j & 1) == 0) {
	                v = (0xff & yuv420sp[uvp++]) - 128;
	                u = (0xff & yuv420sp[uvp++]) - 128;
	            }

	            int y1192 = 1192 * y;
	            int r = (y1192 + 1634 * v);
	            int g = (y1192 - 833 * v - 400 * u);
	            int b = (y1192 + 2066 * u);

	            // Clamp to 0..262143 (2^18 - 1) so the shift by 10 below lands in 0..255; for
	            // example 300000 clamps to 262143 and writes 255.
	            r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
	            g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
	            b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

	            int index = j + width * i;
	            decodedRGBImages[index * 3 + 0] = (byte) (r >> 10);
	            decodedRGBImages[index * 3 + 1] = (byte) (g >> 10);
	            decodedRGBImages[index * 3 + 2] = (byte) (b >> 10);

	            yp++;
	        }
	    }
	}
	
	/**
	 * Hook applied to every freshly opened Camera, in both the constructor and
	 * prepareCameraAndStart, so its settings return after each reopen.
	 */
	public static interface Configurator {
		void configure(Camera camera);
	}

	private static HardwareCameraVideoStream createConfiguredCameraVideoStreamWithDevice(final Context context,
			final int deviceID, final PixelFormat format) throws CameraInitializationException {
		
		Camera camera;
		try {
			camera = Camera.open(deviceID);
		} catch (RuntimeException e) {
			throw new CameraInitializationException(e);
		}
		
		List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
		
		// 640x480に最も近いプレビューサイズを先頭に並べる
		Collections.sort(previewSizes, new Comparator<Camera.Size>() {
			// Sizes at least 600 wide and 450 high score their squared distance from 640x480,
			// while a dimension below its threshold costs 10000 squared. So 640x480 scores 0,
			// 720x480 scores 6400, 1920x1080 about 2 million and 320x240 200 million.
			private int getDistance(Camera.Size size) {
				int widthOffset = 10000, heightOffset = 10000;
				if (size.width >= 600) {
					widthOffset = size.width - 640;
				}
				if (size.height >= 450) {
					heightOffset = size.height - 480;
				}
				return widthOffset * widthOffset + heightOffset * heightOffset;
			}
			
			public int compare(Camera.Size object1, Camera.Size object2) {
				final int value1 = this.getDistance(object1);
				final int value2 = this.getDistance(object2);
				if (value1 < value2) return -1;
				if (value1 > value2) return 1;
				return 0;
			}
		});
		
		// The first entry after sorting is the chosen size; Collections.sort is stable, so ties
		// keep the camera's reported order.
		final Camera.Size size = previewSizes.get(0);
		final int previewWidth = size.width;
		final int previewHeight = size.height;

		// Released before construction because the constructor opens the same device again.
		camera.release();
		
		return new HardwareCameraVideoStream(context, deviceID, format, new Configurator() {
			public void configure(Camera camera) {
				Camera.Parameters parameters = camera.getParameters();
				String preFocusMode = parameters.getFocusMode();
				boolean focusModeChanged = false;
				// Preview size and continuous-video focus go in one setParameters call; if it
				// throws, focusModeChanged stays false and auto focus is tried, with the new
				// preview size still in the parameters.
				try {
					parameters.setPreviewSize(previewWidth, previewHeight);
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					camera.setParameters(parameters);
					focusModeChanged = true;
				} catch (RuntimeException e) {
				}
				if (!focusModeChanged) {
					try {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						camera.setParameters(parameters);
					} catch (RuntimeException e) {
						// Last resort restores the focus mode read before the change; this call is
						// not caught, so its exception reaches the caller of configure.
						parameters.setFocusMode(preFocusMode);
						camera.setParameters(parameters);
					}
				}
			}
		});
	}
	
	/**
	 * 背面カメラから画像を取得します。<br />
	 * マルチカメラデバイスでは、背面カメラを用います。<br />
	 * 背面カメラを持たないデバイスでは、フロントカメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static HardwareCameraVideoStream createRearCameraVideoStream(final Context context) throws CameraInitializationException {
		return createRearCameraVideoStream(context, PixelFormat.YUV420);
	}

	/**
	 * カメラ映像のピクセルの形式を指定して背面カメラから画像を取得します。<br />
	 * マルチカメラデバイスでは、背面カメラを用います。<br />
	 * 背面カメラを持たないデバイスでは、フロントカメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static HardwareCameraVideoStream createRearCameraVideoStream(final Context context, final PixelFormat format) throws CameraInitializationException {
		final int number = Camera.getNumberOfCameras();
		final Camera.CameraInfo info = new Camera.CameraInfo();
		
		int deviceID = 0;
		// Takes the first back-facing device; with none, deviceID stays 0, and with no cameras at
		// all opening device 0 fails into CameraInitializationException.
		for (int i = 0; i < number; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				deviceID = i;
				break;
			}
		}
		return createConfiguredCameraVideoStreamWithDevice(context, deviceID, format);
	}

	/**
	 * フロントカメラから画像を取得します。<br />
	 * フロントカメラを持たないデバイスの場合、不合理な名称ですが、背面カメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static HardwareCameraVideoStream createFrontCameraVideoStream(final Context context) throws CameraInitializationException {
		return createFrontCameraVideoStream(context, PixelFormat.YUV420);
	}
	
	/**
	 * カメラ映像のピクセルの形式を指定してフロントカメラから画像を取得します。<br />
	 * フロントカメラを持たないデバイスの場合、不合理な名称ですが、背面カメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static HardwareCameraVideoStream createFrontCameraVideoStream(final Context context, final PixelFormat format) throws CameraInitializationException {
		final int number = Camera.getNumberOfCameras();
		final Camera.CameraInfo info = new Camera.CameraInfo();
		
		int deviceID = 0;
		for (int i = 0; i < number; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				deviceID = i;
				break;
			}
		}
		return createConfiguredCameraVideoStreamWithDevice(context, deviceID, format);
	}

	private Context context;
	private int cameraId;
	/**
	 * Non-null only from a successful prepareCameraAndStart until stop() or a failed start
	 * releases it.
	 */
	private Camera camera;
	private Configurator configurator;
	private CameraProperty cameraProperty;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * willStart records a start() made before the surface existed; started turns true on the first
	 * delivered frame, so didStartStreaming fires once per streaming session.
	 */
	private boolean surfaceCreated, willStart, streaming, started;

	/**
	 * @param cameraId
	 * 		カメラデバイスのID（0 から {@link Camera#getNumberOfCameras()} - 1 まで）
	 * @param format
	 * 		カメラ画素の形式 RGBA or YUV420
	 */
	public HardwareCameraVideoStream(Context context, int cameraId, PixelFormat format, Configurator configurator) {
		// Only these two formats are handled by the frame callback's conversion switch.
		switch (format) {
		case RGBA:
		case YUV420:
			break;
		default:
			throw new UnsupportedOperationException("Unsupported format: "+format);
		}
		this.context = context;
		this.cameraId = cameraId;
		this.configurator = configurator;
		
		// Opened only to read parameters and device info, and released at the end, also when a
		// step throws. Unlike the factory, an open failure propagates here as a RuntimeException.
		Camera camera = Camera.open(cameraId);
		try {
		// Configured first so getPreviewSize below reports the size the Configurator chose, which
		// frames are later sized by.
		this.configurator.configure(camera);
		Camera.Parameters parameters = camera.getParameters();

		Camera.Size previewSize = parameters.getPreviewSize();
		
		double fovY;
		try {
			// Derives the vertical angle from the horizontal one via fovY = 2 atan(tan(h / 2) /
			// aspect); for h = 60 degrees at 640x480, tan 30° / 1.333 ≈ 0.433, giving about 46.8
			// degrees.
			fovY = Math.atan(Math.tan(parameters.getHorizontalViewAngle() / 2.0 / 180.0 * Math.PI)
		       / (previewSize.width/(double)previewSize.height)) * 2 / Math.PI * 180;
		   // Results outside 30..75 degrees, or an exception from the parameter query, fall back
		   // to 40 degrees.
		   if (fovY < 30 || 75 < fovY) {
		   	Log.w("CameraVideoStream", "Illegal fovY: "+fovY);
		   	fovY = 40;
		   }
	   } catch (RuntimeException e) {
			fovY = 40;
		}
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(this.cameraId, info);
		
		// facing : CAMERA_FACING_FRONT or CAMERA_FACING_BACK
		// orientation : 方向
		// スマートホン自体の傾きは、orientationに適用する。
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		// Front-facing cameras get a matrix negating the second axis, a mirror; all others get the
		// identity.
		final int reflectionAndRotationType = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1;
		Matrix2x2 reflectionAndRotation = null;
		switch (reflectionAndRotationType) {
		case 0:
			reflectionAndRotation = new Matrix2x2(1, 0, 0, -1);
			break;
		case 1:
			reflectionAndRotation = Matrix2x2.getIdentity();
			break;
		}
		
		Matrix3x3 cameraDeviceCoordsToNormalizedCameraCoords = null;
		// いまのところAndroid端末で4方向のオリエンテーションは得られるが、横とか斜めは得られない。
		switch (cameraInfo.orientation) {
		case 0:
		case 90:
			cameraDeviceCoordsToNormalizedCameraCoords = Matrix3x3.getIdentity();
			break;
		case 180:
		case 270:
			try {
				cameraDeviceCoordsToNormalizedCameraCoords = Matrix3x3.getRotation(Math.PI, new Vector3(0, 0, 1));
			} catch (jp.torrerix.math.IllegalArgumentException e) {
				throw new Error("Never reaches here.");
			}
			break;
		default:
			throw new Error("Never reaches here: orientation = "+cameraInfo.orientation);
		}
		
		Matrix3x3 deviceCoordsToNormalizedCameraCoords = null;
		// Each case negates z and flips or swaps x and y according to the sensor's mounting
		// orientation; values outside the four right angles end in an Error.
		switch (cameraInfo.orientation) {
		case 0:
			deviceCoordsToNormalizedCameraCoords = new Matrix3x3(1, 0, 0,
																					  0, -1, 0,
																					  0, 0, -1);
			break;
		case 90:
			deviceCoordsToNormalizedCameraCoords = new Matrix3x3(0, -1, 0,
																					 -1, 0, 0,
																					 0, 0, -1);
			break;
		case 180:
			deviceCoordsToNormalizedCameraCoords = new Matrix3x3(-1, 0, 0,
																					  0, 1, 0,
																					  0, 0, -1);
			break;
		case 270:
			deviceCoordsToNormalizedCameraCoords = new Matrix3x3(0, 1, 0,
																 1, 0, 0,
																 0, 0, -1);
			break;
		default:
			throw new Error("Never reaches here (Unsupported camera orientation: "+cameraInfo.orientation+")");
		}
		
		this.cameraProperty = new CameraProperty(previewSize.width, previewSize.height, format, fovY, reflectionAndRotation, cameraDeviceCoordsToNormalizedCameraCoords, deviceCoordsToNormalizedCameraCoords);
		
		this.surfaceView = new SurfaceView(context);
		
		this.surfaceHolder = surfaceView.getHolder();
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			// The flag handoff happens under the monitor, so a start() racing with surface
			// creation either sets willStart before it is read here or sees surfaceCreated true;
			// the camera is then opened outside the lock.
			public void surfaceCreated(SurfaceHolder holder) {
				boolean shouldStart;
				synchronized (HardwareCameraVideoStream.this) {
					shouldStart = HardwareCameraVideoStream.this.willStart;
					HardwareCameraVideoStream.this.willStart = false;
					HardwareCameraVideoStream.this.surfaceCreated = true;
				}
				if (shouldStart) {
					prepareCameraAndStart();
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// サーフェスが無い場合は再起動しない
				if (holder.getSurface() == null) {
					return;
				}
				// stop() then start(): a running stream is reopened with display orientation
				// recomputed from the current rotation, and a stopped one is started.
				stop();
				start();
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				// A start() before the next surfaceCreated waits for it again.
				synchronized (HardwareCameraVideoStream.this) {
					HardwareCameraVideoStream.this.surfaceCreated = false;
				}
				stop();
			}
		});
		} finally {
		// Released in every case, leaving the device free for prepareCameraAndStart.
		camera.release();
		}
	}

	Camera getCamera() {
		return this.camera;
	}
	
	public CameraProperty getCameraProperty() {
		return this.cameraProperty;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	/**
	 * willStartStreaming is sent before the surface check, so it fires even when the actual start
	 * is deferred to surfaceCreated.
	 */
	public synchronized void start() {
		if (this.streaming) return;

		VideoStream.Delegate delegate = this.getDelegate();
		if (delegate != null)
			delegate.willStartStreaming(this);

		if (!this.surfaceCreated) {
			this.willStart = true;
			return;
		}

		this.prepareCameraAndStart();
	}
	
	/**
	 * Runs under the monitor when reached from start() but without it from surfaceCreated; it sets
	 * streaming only after startPreview succeeds.
	 */
	private void prepareCameraAndStart() {
		try {
			this.camera = Camera.open(this.cameraId);
		} catch (RuntimeException e) {
			throw e;
		}
		try {
		this.configurator.configure(this.camera);
		
		// カメラ方向をデバイスに対して正しくするコード
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(this.cameraId, info);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
        int rotationInDegrees = 0;
        switch (rotation) {
	        case Surface.ROTATION_0: rotationInDegrees = 0; break;
	        case Surface.ROTATION_90: rotationInDegrees = 90; break;
	        case Surface.ROTATION_180: rotationInDegrees = 180; break;
	        case Surface.ROTATION_270: rotationInDegrees = 270; break;
        }
       
        // Back cameras use (orientation - rotation + 360) % 360, e.g. 90 and 0 give 90; front
        // cameras add the rotation and negate modulo 360 to undo the mirroring, e.g. 270 and 0
        // give 90.
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotationInDegrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - rotationInDegrees + 360) % 360;
        }
        this.camera.setDisplayOrientation(result);
		// カメラ方向をデバイスに対して正しくするコード ここまで
		
		
		try {
			// IOException is rethrown unchecked so the catch below still releases the camera.
			this.camera.setPreviewDisplay(this.surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
        
        this.camera.setPreviewCallback(new Camera.PreviewCallback() {
			// Called for each preview frame. The delegate may supply a reusable buffer, which must
			// match the configured width, height and format or IllegalBufferedImageException is
			// thrown; otherwise a new Image is allocated for the frame.
			public void onPreviewFrame(final byte[] data, Camera camera) {
				VideoStream.Delegate delegate = HardwareCameraVideoStream.this.getDelegate();

				synchronized (HardwareCameraVideoStream.this) {
					// Frames arriving while streaming is false, before the flag is set or after
					// stop(), are dropped.
					if (!HardwareCameraVideoStream.this.streaming) return;
					
					if (!HardwareCameraVideoStream.this.started) {
						if (delegate != null) {
							delegate.didStartStreaming(HardwareCameraVideoStream.this);
						}
						HardwareCameraVideoStream.this.started = true;
					}
				}
				
				final int width = HardwareCameraVideoStream.this.cameraProperty.getWidth();
				final int height = HardwareCameraVideoStream.this.cameraProperty.getHeight();
				PixelFormat format = HardwareCameraVideoStream.this.cameraProperty.getFormat();

				Image image = null;
				if (delegate != null) {
					synchronized (HardwareCameraVideoStream.this) {
						image = delegate.getBufferedImageForVideoStream(HardwareCameraVideoStream.this, width, height, format);
						
						if (image != null && (image.getWidth() != width || image.getHeight() != height || image
								.getFormat() != format)) {
							throw new IllegalBufferedImageException(String.format("Given buffered image has an illegal size or format different from ones of the video frame: bufferedImageSize = (%d, %d, %s), frameImageSize = (%d, %d, %s)",
								image.getWidth(), image.getHeight(), image.getFormat(), width, height, format));
						}
					}
				}
				if (image == null) {
					image = new Image(width, height, format);
				}
				// カメラからの画像イメージをoutバッファに展開します。
				switch (format) {
				case RGBA:
					convertYUV420SPToRGBA2(image.getWidth(), image.getHeight(), data, image.getBytes());
					break;
				case YUV420:
					byte[] bytes = image.getBytes();
					// Copies exactly the buffer's length from the start of the frame, so the
					// Image's YUV420 size decides how much of data is used.
					System.arraycopy(data, 0, bytes, 0, bytes.length);
					break;
				default:
					throw new Error("Never happens.");
				}

				if (delegate != null) {
					synchronized (HardwareCameraVideoStream.this) {
						// Re-checked so no frame is delivered after stop() has cleared streaming.
						if (HardwareCameraVideoStream.this.streaming)
							delegate.didReadImage(HardwareCameraVideoStream.this, image);
					}
				}
			}
		});
		this.camera.startPreview();
		} catch (RuntimeException e) {
			// stop() does nothing while not streaming, so the camera opened above is released here.
			this.camera.release();
			this.camera = null;
			throw e;
		}
		
		// Set only after every step above succeeded, so a failed start leaves the stream stopped.
		this.streaming = true;
	}

	public synchronized void stop() {
		if (!this.streaming) return;

		// willStopStreaming comes before and didStopStreaming after the teardown, both on the
		// caller's thread under the monitor.
		VideoStream.Delegate delegate = this.getDelegate();
		if (delegate != null)
			delegate.willStopStreaming(this);

		this.camera.stopPreview();
		
		// 解放前にプレビューのコールバックを解除する
		this.camera.setPreviewCallback(null);

		this.camera.release();
		this.camera = null;

		// Reset so the next session reports didStartStreaming again on its first frame.
		this.started = false;
		this.streaming = false;

		if (delegate != null)
			delegate.didStopStreaming(this);
	}

	@Override
	public SurfaceView getPreviewView() {
		return this.surfaceView;
	}
}
