package jp.torrerix.ar;

import android.content.Context;
import android.view.View;

/**
 * Every static factory delegates to HardwareCameraVideoStream. The overloads without a format use YUV420.
 */
public abstract class CameraVideoStream extends VideoStream {

	/**
	 * 背面カメラから画像を取得します。<br />
	 * マルチカメラデバイスでは、背面カメラを用います。<br />
	 * 背面カメラを持たないデバイスでは、フロントカメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static CameraVideoStream createRearCameraVideoStream(Context context) throws CameraInitializationException {
		return HardwareCameraVideoStream.createRearCameraVideoStream(context);
	}

	/**
	 * カメラ映像のピクセルの形式を指定して背面カメラから画像を取得します。<br />
	 * マルチカメラデバイスでは、背面カメラを用います。<br />
	 * 背面カメラを持たないデバイスでは、フロントカメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static CameraVideoStream createRearCameraVideoStream(Context context, PixelFormat format) throws CameraInitializationException {
		return HardwareCameraVideoStream.createRearCameraVideoStream(context, format);
	}

	/**
	 * フロントカメラから画像を取得します。<br />
	 * フロントカメラを持たないデバイスの場合、不合理な名称ですが、背面カメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static CameraVideoStream createFrontCameraVideoStream(Context context) throws CameraInitializationException {
		return HardwareCameraVideoStream.createFrontCameraVideoStream(context);
	}

	/**
	 * カメラ映像のピクセルの形式を指定してフロントカメラから画像を取得します。<br />
	 * フロントカメラを持たないデバイスの場合、不合理な名称ですが、背面カメラを用います。<br />
	 * 
	 * @param context アプリケーションのコンテキスト
	 */
	public static CameraVideoStream createFrontCameraVideoStream(Context context, PixelFormat format) throws CameraInitializationException {
		return HardwareCameraVideoStream.createFrontCameraVideoStream(context, format);
	}

	/**
	 * For HardwareCameraVideoStream, start() waits until this view's surface exists, so the view must be
	 * attached to a window before frames arrive.
	 */
	public abstract View getPreviewView();

	/**
	 * Checked wrapper for the RuntimeException thrown when a camera device cannot be opened.
	 */
	public static final class CameraInitializationException extends Exception {
		public CameraInitializationException(RuntimeException e) {
			super(e);
		}
	}

	/**
	 * Thrown from the preview callback when a delegate's buffer differs from the frame in width,
	 * height or format.
	 */
	public static class IllegalBufferedImageException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public IllegalBufferedImageException(String message) {
			super(message);
		}
	}

	/**
	 * CameraVideoStream1用。
	 */
	static native void convertYUV420SPToRGBA2(int width, int height, byte[] yuv, byte[] decodedRGBImages);
}
