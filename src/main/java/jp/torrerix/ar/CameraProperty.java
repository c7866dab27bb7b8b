/*
 * Holds a camera's image size, pixel format, vertical field of view in degrees and orientation
 * matrices, and derives from them the aspect ratio, the focal length in pixels and a 3x4 pinhole
 * projection matrix.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix3x4;

public class CameraProperty {
	private int width;
	private int height;
	private PixelFormat format;
	/**
	 * Vertical field of view in degrees; getFocalLength converts it to radians.
	 */
	private double fovY;
	private Matrix2x2 reflectionAndRotation;
	private Matrix3x3 cameraDeviceCoordsToNormalizedCameraCoords;
	private Matrix3x3 deviceCoordsToNormalizedCameraCoords;

	/**
	 * The default device transform swaps and negates x and y and negates z. It is the same matrix
	 * HardwareCameraVideoStream builds for orientation 90.
	 */
	public CameraProperty(int width, int height, PixelFormat format, double fovY) {
		this(width, height, format, fovY, Matrix2x2.getIdentity(), Matrix3x3.getIdentity(),
				  new Matrix3x3(0, -1, 0, -1, 0, 0, 0, 0, -1));
	}

	public CameraProperty(int width, int height, PixelFormat format, double fovY,
			Matrix2x2 reflectionAndRotation, Matrix3x3 cameraDeviceCoordsToNormalizedCameraCoords,
			Matrix3x3 deviceCoordsToNormalizedCameraCoords) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.fovY = fovY;
		this.reflectionAndRotation = reflectionAndRotation.clone();
		this.cameraDeviceCoordsToNormalizedCameraCoords = cameraDeviceCoordsToNormalizedCameraCoords;
		this.deviceCoordsToNormalizedCameraCoords = deviceCoordsToNormalizedCameraCoords;
	}

	/**
	 * <p>カメラから得られる画像の横幅を取得して返します。</p>
	 *
	 * @return カメラから得られる画像の横幅
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * <p>カメラから得られる画像の縦幅を取得して返します。</p>
	 *
	 * @return カメラから得られる画像の縦幅
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * <p>画像の縦横比を得ます。</p>
	 *
	 * @return 画像の縦横比
	 */
	public double getAspectRatio() {
		// Cast before dividing so 640x480 gives 1.333 rather than 1; a zero height yields Infinity
		// or NaN, not an exception.
		return (double) this.width / this.height;
	}

	/**
	 * <p>カメラの画素の形式を取得して返します。</p>
	 *
	 * @return カメラの画素の形式
	 */
	public PixelFormat getFormat() {
		return this.format;
	}

	/**
	 * <p>カメラのy軸方向の視野角を取得して返します。</p>
	 *
	 * @return カメラのy軸方向の視野角
	 */
	public double getFovY() {
		return this.fovY;
	}

	/**
	 * <p>カメラの焦点距離をピクセル単位で返します。</p>
	 *
	 * @return カメラの焦点距離
	 */
	public double getFocalLength() {
		// Pinhole relation f = (h / 2) / tan(fovY / 2) with fovY converted to radians; for height
		// 480 and fovY 40, tan 20° ≈ 0.364, giving f ≈ 659.
		return this.height / (Math.tan(this.fovY / 180 * Math.PI / 2) * 2);
	}

	/**
	 * <p>カメラ座標系の反転・回転を表す線形変換の複製を取得して返します。</p>
	 *
	 * @return カメラ座標系の反転・回転を表す線形変換
	 */
	public Matrix2x2 getReflectionAndRotation() {
		return this.reflectionAndRotation.clone();
	}

	/**
	 * @return カメラ機器座標系を、正規化カメラ座標系（カメラが縦向き、画像の左上を原点にカメラから画像に向かってx, y, zの座標系、カメラの前に-z軸方向を向くのがカメラ）に変換するアフィン変換
	 */
	public Matrix3x3 getCameraDeviceCoordsToNormalizedCameraCoords() {
		return this.cameraDeviceCoordsToNormalizedCameraCoords;
	}

	/**
	 * @return デバイス座標系を、正規化カメラ座標系（カメラが縦向き、画像の左上を原点にカメラから画像に向かってx, y, zの座標系、カメラの前に-z軸方向を向くのがカメラ）に変換するアフィン変換
	 */
	public Matrix3x3 getDeviceCoordsToNormalizedCameraCoords() {
		return this.deviceCoordsToNormalizedCameraCoords;
	}

	/**
	 * <p>カメラの射影行列を得ます。</p>
	 * TODO ゆがみ補正
	 *
	 * @return カメラの射影行列
	 */
	public Matrix3x4 getProjection() {
		// Intrinsic matrix with equal focal lengths, no skew and the principal point at the image
		// centre (320, 240 for 640x480); the zero fourth column projects camera-space points with
		// the camera at the origin.
		final double f = this.getFocalLength();
		return new Matrix3x4(
				f, 0, (double) this.width / 2, 0,
				0, f, (double) this.height / 2, 0,
				0, 0, 1, 0);
	}
}
