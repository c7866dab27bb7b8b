/*
 * Base engine that finds quadrilaterals in camera frames through native code and turns each one
 * into a target with a transformation. The constructor passes the camera size, a numeric
 * pixel-format code and the vertical field of view to create, and finalize destroys the native
 * state. The native side calls callClassifyRect, which hands the quad to the subclass's
 * classifyRect and flattens the answer. detectTargets rebuilds each native row into a matrix and a
 * quad and passes them to createResult.
 */
package jp.torrerix.ar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

/**
 * 整合四角形の透視投影像を追跡し、もとの整合四角形と画像撮影点（カメラの焦点）からの距離とその向きを含む変換を推定するエンジン。
 *
 * @param <R>
 * RectEngineが返す結果の種類。
 */
public abstract class RectEngine<R extends RectEngine.Result> implements Engine<Integer, R> {


	static {
		LibraryLoader.loadLibrary("torrerix");
	}


	private CameraProperty cameraProperty;
	private DetectionMode detectionMode;


	private long dummyTargetPointer;
	private long pointer;


	/**
	 * このインスタンスを初期化する。
	 *
	 * @param cameraProperty
	 * 対応するカメラの情報。
	 */
	public RectEngine(final CameraProperty cameraProperty) {
		this.cameraProperty = cameraProperty;

		int pixelFormat;

		// This is the same table as LargeScaleVisualRecognizer: YUV420 shares the LUMINANCE code,
		// and unlisted formats map to 255.
		switch (this.cameraProperty.getFormat()) {
			case YUV420:
			case LUMINANCE: pixelFormat = 1; break;
			case BGRA: pixelFormat = 4; break;
			case RGB: pixelFormat = 3; break;
			case RGBA: pixelFormat = 20; break;
			case YUV422: pixelFormat = 2; break;
			default: pixelFormat = 255; break;
		}

		create(this.cameraProperty.getWidth(), this.cameraProperty.getHeight(), pixelFormat, this.cameraProperty.getFovY());
	}


	@Override
	protected void finalize() throws Throwable {
		// Exceptions from native teardown are ignored so that super.finalize still runs.
		try {
			destroy();
		} catch (Exception ex) {
			// Do nothing.
		}
		super.finalize();
	}


	/**
	 * Always holds exactly four vertices. A null argument fills every slot with one shared Vector3
	 * instance. A non-null array must have length 4 or IllegalArgumentException is thrown, and its
	 * elements are copied by reference. The getter hands out the internal array, so writes through
	 * it change this result.
	 */
	public static class ClassificationResult {

		private int rectClass;
		private int numberOfRotations;
		private float confidence;
		private Vector3[] verticesInRectCoords;

		public ClassificationResult(int rectClass, int numberOfRotations, float confidence, Vector3[] verticesInRectCoords) {
			this.rectClass = rectClass;
			this.numberOfRotations = numberOfRotations;
			this.confidence = confidence;

			this.verticesInRectCoords = new Vector3[4];
			if (verticesInRectCoords == null) {
				Arrays.fill(this.verticesInRectCoords, new Vector3());
			} else {
				if (verticesInRectCoords.length != this.verticesInRectCoords.length) {
					throw new IllegalArgumentException("Illegal number of vertices: " + verticesInRectCoords.length);
				}
				System.arraycopy(verticesInRectCoords, 0, this.verticesInRectCoords, 0, this.verticesInRectCoords.length);
			}
		}

		public int getRectClass() {
			return rectClass;
		}

		public int getNumberOfRotations() {
			return numberOfRotations;
		}

		public float getConfidence() {
			return confidence;
		}

		public Vector3[] getVerticesInRectCoords() {
			return verticesInRectCoords;
		}

	}



	/**
	 * 画像内の四角形領域を分類する。ネイティブ側から呼ばれる。
	 *
	 * @param image         入力画像
	 * @param x1,y1,x2,y2,x3,y3,x4,y4  画像内の整合四角形の頂点の座標。
	 * @return ClassificationResult の情報。分類、信頼度、回転数、四角形の座標系における頂点の座標。
	 */
	private double[] callClassifyRect(Image image, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		try {
			Quad2 rawRectInImage = new Quad2(new Vector2(x1, y1), new Vector2(x2, y2), new Vector2(x3, y3), new Vector2(x4, y4));
			ClassificationResult result = classifyRect(image, rawRectInImage);
			Vector3[] verticesInRectCoords = result.getVerticesInRectCoords();
			// Fifteen doubles go back in this order: class, confidence, number of rotations, then
			// x, y, z of each vertex. Confidence comes before the rotations here, unlike in the
			// constructor.
			return new double[] {
					result.getRectClass(),
					result.getConfidence(),
					result.getNumberOfRotations(),
					verticesInRectCoords[0].x, verticesInRectCoords[0].y, verticesInRectCoords[0].z,
					verticesInRectCoords[1].x, verticesInRectCoords[1].y, verticesInRectCoords[1].z,
					verticesInRectCoords[2].x, verticesInRectCoords[2].y, verticesInRectCoords[2].z,
					verticesInRectCoords[3].x, verticesInRectCoords[3].y, verticesInRectCoords[3].z,
				};
		} catch (final Throwable ex) {
			// Any failure, including one raised by the subclass, is logged and rethrown wrapped in
			// RuntimeException, so no partial array is returned.
			Log.e(RectEngine.class.getName(), "Exception thrown in RectEngine#callClassifyRect(...) called fron JNI.", ex);
			throw new RuntimeException(ex);
		}
	}


	/**
	 * 画像内の四角形領域を分類する。
	 *
	 * @param image 入力画像。
	 * @param rawRectInImage 画像内の四角形の頂点の座標。
	 * @return 四角形領域を処理して得られた結果（分類、整合四角形の座標系における回転、四角形の座標など）。
	 */
	protected abstract ClassificationResult classifyRect(Image image, Quad2 rawRectInImage);

	/**
	 * 導出された結果をもとに、インスタンスを初期化する。
	 *
	 * @param targetId 導出された整合四角形のID。
	 * @param transformation 導出された変換。
	 * @param cameraProperty カメラの情報。
	 * @param rawRectInImage 入力画像における四角形領域の座標。
	 * @param rectClass 整合四角形の分類。
	 * @return 作られたインスタンス。
	 */
	protected abstract R createResult(Integer targetId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 rawRectInImage, int rectClass);


	/**
	 * このインスタンスを初期化する。
	 *
	 * @param rawWidth 対応するカメラの画像の幅（px）
	 * @param rawHeight 対応するカメラの画像の高さ（px）
	 * @param rawFormat 対応するカメラの画像の形式
	 * @param fovY 対応するカメラの画角
	 */
	private native void        create(int rawWidth, int rawHeight, int rawFormat, double fovY);
	private native void destroy();


	/**
	 * 指定された画像を追跡し、その結果リストを返す。
	 *
	 * @param image 追跡する画像。
	 * @return 見つかったターゲットのリスト。
	 */
	@Override
	public List<R> detectTargets(Image image) {

		// Frames that are null, or that differ from the camera in width, height or format, yield
		// an immutable empty list and never reach track.
		if (image == null ||
			image.getWidth() != cameraProperty.getWidth() ||
			image.getHeight() != cameraProperty.getHeight() ||
			image.getFormat() != cameraProperty.getFormat()) {
			return Collections.emptyList();
		}

		List<R> results = new ArrayList<R>();
		double[][] nativeResults = track(image);
		// Each native row needs at least 22 values. Index 0 is the class and 1 the target id.
		// Indices 2 to 13 are the top three rows of the transform in row-major order, and 14 to 21
		// are the x, y pairs of the four image corners. The bottom row 0 0 0 1 is supplied here.
		for (double[] result : nativeResults) {
			// The class and id arrive as doubles and are truncated by the int cast, so 3.0 becomes
			// 3 and 2.9 becomes 2.
			int rectClass = (int) result[0];
			int targetId = (int)result[1];
			Matrix4x4 transformation = new Matrix4x4(result[ 2], result[ 3], result[ 4], result[ 5],
			                                         result[ 6], result[ 7], result[ 8], result[ 9],
			                                         result[10], result[11], result[12], result[13],
			                                            0.0,    0.0,    0.0,    1.0);
			Quad2 rawRectInImage = new Quad2(new Vector2(result[14], result[15]), new Vector2(result[16], result[17]), new Vector2(result[18], result[19]), new Vector2(result[20], result[21]));
			results.add(createResult(targetId, transformation, cameraProperty, rawRectInImage, rectClass));
		}
		return Collections.unmodifiableList(results);
	}
	private native double[][] track(Image image);


	/**
	 * Adds the quad's image-space corners to the common engine result.
	 */
	public static class Result extends Engine.Result<Integer> {

		/** 入力画像における整合四角形の座標。 */
		private Quad2 rawRectInImage;

		/** 結果を初期化する。 */
		public Result(RectEngine<? extends RectEngine.Result> engine, Integer targetId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 rawRectInImage) {
			super(engine, targetId, transformation, cameraProperty);
			this.rawRectInImage = rawRectInImage;
		}

		/**
		 * The constructor accepts only a RectEngine, which is what this unchecked cast assumes
		 * super.getEngine returns.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public RectEngine<? extends RectEngine.Result> getEngine() {
			return (RectEngine<? extends RectEngine.Result>)super.getEngine();
		}

		/**
		 * 入力画像における整合四角形の座標を取得する。
		 *
		 * @return 入力画像における整合四角形の座標。
		 */
		public Quad2 getRawRectInImage() {
			return rawRectInImage;
		}

	}


	/**
	 * 検出モードを設定する。
	 */
	public native void setDetectionMode(final DetectionMode mode);
	public native void setDetectionThreshold(final int threshold);
	public native DetectionMode getDetectionMode();
	public native int getDetectionThreshold();


	public enum DetectionMode {
		BLACK,
		WHITE,
		BLACK_EDGE,
		WHITE_EDGE,
		EDGE,
	}


}
