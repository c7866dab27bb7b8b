/*
 * Turns ellipses found by a native detector into camera-relative poses for circular targets. The
 * constructor accepts only YUV420 or luminance cameras and creates native state sized to the
 * frame. detectTargets sends each frame's bytes to native detect and rebuilds an Ellipse2 from
 * each returned row. It then asks the subclass's classifyCircle for a class and an in-plane
 * orientation, and derives a 4×4 pose from the ellipse's shape and position and from the display
 * rotation. The subclass's createResult packs each pose into its result type, and Adjuster later
 * swaps in a filtered transformation.
 */
package jp.torrerix.ar;

import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torrerix.math.Ellipse2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.SquareMatrix;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

/**
 * 輪郭の形を考慮せず、円盤のみを検出する{@link Engine}の実装を補助します。
 */
public abstract class CircleEngine<R extends CircleEngine.Result> implements Engine<Integer, R> {
	
	/**
	 * Column indices into each row returned by native detect: tracking id, ellipse center x and y,
	 * full width and height in pixels, and the ellipse angle.
	 */
	private static final int TRACKING_ID = 0;
	private static final int X = 1, Y = 2;
	private static final int WIDTH = 3, HEIGHT = 4;
	private static final int ANGLE = 5;
	
	static {
		// Loaded in the static initializer so the native methods are bound before any instance is
		// created.
		LibraryLoader.loadLibrary("torrerix");
	}
	
	/**
	 * Holds the handle returned by the native create call for this camera's frame size.
	 */
	private long pointer;
	private Display display;
	private CameraProperty cameraProperty;
	
	/**
	 * 新しく生成します。
	 * @param cameraProperty 使用するカメラの性質
	 * @throws IllegalArgumentException cameraPropertyの{@link CameraProperty#getFormat()}がYUV420でもLUMINANCEでもない場合
	 */
	public CircleEngine(Display display, CameraProperty cameraProperty) {
		// Other formats are rejected before any native state is created.
		if(cameraProperty.getFormat() != PixelFormat.YUV420 && cameraProperty.getFormat() != PixelFormat.LUMINANCE)
			throw new IllegalArgumentException("Illegal pixel format: " + cameraProperty.getFormat());
		
		this.cameraProperty = cameraProperty;
		this.display = display;
		pointer = create(cameraProperty.getWidth(), this.cameraProperty.getHeight());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases native state on collection; any exception from destroy is dropped so
		// super.finalize still runs.
		try {destroy();}
		catch(Exception e) {}
		super.finalize();
	}
	
	protected Display getDisplay() {
		return display;
	}
	public CameraProperty getCameraProperty() {
		return cameraProperty;
	}
	
	/**
	 * 画像から円を探します。
	 * @param image 使用する画像
	 */
	public List<R> detectTargets(Image image) {
		List<R> results = new ArrayList<R>();
		// Each row describes one ellipse, and rows are handled independently of each other.
		for(double[] row : detect(image.getBytes())) {
			// 新しい座標系を作成します。
			// Z座標軸の向きを除いて、カメラ座標系です。
			//
			//  (0)-------(x)
			// (center)     |
			//   |          |
			//  (y)-------(-z)
			
			// 楕円を再定義します。
			double majorRadius;
			double minorRadius;
			// Width and height are full axis lengths, so they are halved and the longer one
			// becomes the major radius; width 40 and height 60 give major 30 and minor 20.
			if(row[WIDTH] < row[HEIGHT]) {
				majorRadius = row[HEIGHT]/2;
				minorRadius = row[WIDTH]/2;
			}
			else {
				majorRadius = row[WIDTH]/2;
				minorRadius = row[HEIGHT]/2;
			}
			// Converts the native angle into the Ellipse2 orientation by negating it and adding a
			// quarter turn, so an angle of 0 becomes π/2.
			double orientation = -row[ANGLE] + Math.PI/2;
			Ellipse2 ellipse =
				new Ellipse2(new Vector2(row[X], row[Y]), majorRadius, minorRadius, orientation);
			
			// Classification runs before the pose is built because its orientation is folded into
			// the rotation below.
			ClassificationResult classificationResult = classifyCircle(ellipse, image);
			
			// 回転とオフセットを計算します。
			Matrix4x4 transformation = new Matrix4x4();
			
			// カメラ画角に関する諸元を算出します。
			double zAxisPixel = cameraProperty.getHeight() / (2 * Math.tan(cameraProperty.getFovY() / 180 * Math.PI / 2));
			
			//--- 楕円は将来面対象なので、
			// 中身が分からなくて面対象な図形の回転角を無理矢理回転行列で割り出すときによくやる技法みたいなものと同じ区別をしてるだけです。
			// 本来の定義と少し異なるので、必要な時に混乱しないようにコメントを残しておきます。
			
			
			// 円の傾きを画像から求めるとき、簡単に表示画面と重なるように配置した楕円の場合で、
			// 横長に対して何度かで傾いているときと縦長に対して同じ角度ずれてる場合とを
			// 区別して解釈する方法を実装するのはとても面倒くさそうです。
			// 2つの片方と直交した角度を持ってるだけの楕円になっちゃいます。
			// 同じ見分けにくさを持っているので、長軸に対して短軸がどのくらい小さいかで傾きを計算するのに向いた、
			// 広義楕円の定義をしてみます。
			double orientationOfVirtualEllipse = ellipse.getOrientation();
			// Display rotation shifts the in-plane angle. 180° and unrecognised values add π. 90°
			// subtracts π only when the orientation is at least π/2, and 270° adds π only when it
			// is below π/2. The same offset is later added to the classifier's orientation.
			int rotation = display.getRotation();
			double offset = 0;
			switch(rotation) {
			case Surface.ROTATION_0:
				// do nothing. 回転不要です。
				break;
			case Surface.ROTATION_90:
				if(!(orientationOfVirtualEllipse < Math.PI/2)) offset = -Math.PI;
				break;
			case Surface.ROTATION_180:
				offset = Math.PI;
				break;
			case Surface.ROTATION_270:
				if(orientationOfVirtualEllipse < Math.PI/2) offset = Math.PI;
				break;
			default:
				offset = Math.PI;
				break;
			}
			orientationOfVirtualEllipse += offset;
			// 普通の広義楕円です。
			double relation = ellipse.getMinorRadius() / ellipse.getMajorRadius();
			double angle = 0.0;
			if(relation <= -1.0)
				angle = Math.PI;
			else if(relation >= 1.0)	
				angle = 0.0;
			else {
				angle = Math.acos(relation);
			} 
			
			
			Vector2 center = ellipse.getCenter();
			
			// zAxisPixel is the focal length in pixels from the vertical field of view; height 480
			// and fovY 60° give about 415.7. Dividing by the major radius gives the depth at which
			// a radius of 0.5 would look that large, so 30 px gives about 6.93.
			double dist = 0.5*zAxisPixel/ellipse.getMajorRadius();
			// Pixel offsets from the image center are scaled back to that depth; x 400 in a
			// 640-wide frame gives 80 × 6.93 / 415.7 ≈ 1.33.
			double distX = (center.x-cameraProperty.getWidth()/2)*dist/zAxisPixel;
			double distY = (center.y-cameraProperty.getHeight()/2)*dist/zAxisPixel;
			
			try {
				// Applied right to left: spin about z by the classifier orientation plus offset,
				// tilt about x by π minus the tilt angle, then turn about z by the negated ellipse
				// orientation.
				Matrix3x3 rotationMatrix = Matrix3x3.getRotation(-orientationOfVirtualEllipse,    new Vector3(0, 0, 1))
		          .multiply(Matrix3x3.getRotation(-angle + Math.PI,               new Vector3(1, 0, 0))
		          .multiply(Matrix3x3.getRotation(classificationResult.getOrientation() + offset, new Vector3(0, 0, 1))));
				// The rotation fills the upper-left 3×3 and the translation the fourth column,
				// giving a homogeneous pose with bottom row 0 0 0 1.
				transformation.e11 = rotationMatrix.e11;
				transformation.e12 = rotationMatrix.e12;
				transformation.e13 = rotationMatrix.e13;
				transformation.e14 = distX;
				transformation.e21 = rotationMatrix.e21;
				transformation.e22 = rotationMatrix.e22;
				transformation.e23 = rotationMatrix.e23;
				transformation.e24 = distY;
				transformation.e31 = rotationMatrix.e31;
				transformation.e32 = rotationMatrix.e32;
				transformation.e33 = rotationMatrix.e33;
				transformation.e34 = dist;
				transformation.e41 = 0.0;
				transformation.e42 = 0.0;
				transformation.e43 = 0.0;
				transformation.e44 = 1.0;
				results.add(createResult(
					(int) row[TRACKING_ID], transformation, cameraProperty, ellipse, classificationResult.getCircleClass()));
			}
			catch(jp.torrerix.math.IllegalArgumentException e) {
				// A row whose rotation cannot be built is dropped rather than failing the whole
				// frame.
				continue;
			}
		}
		return Collections.unmodifiableList(results);
	}
	
	/**
	 * Subclasses wrap the pose, camera, ellipse and the classifier's class code into their own
	 * result type.
	 */
	protected abstract R createResult(
		Integer trackingId, Matrix4x4 transformation, CameraProperty cameraProperty, Ellipse2 meanDrawnCircleInImage,
		int circleClass);
	
	/**
	 * 楕円の分類結果を算出します。
	 */
	protected abstract ClassificationResult classifyCircle(Ellipse2 ellipse, Image image);
	
	/**
	 * 楕円の分類結果を保持します。
	 */
	protected static class ClassificationResult {
		/**
		 * The orientation is in radians and is added, with the display offset, to the last z
		 * rotation in detectTargets; circleClass is handed to createResult.
		 */
		private int circleClass;
		private double orientation;
		private double confidence;
		public ClassificationResult(int circleClass, double orientation, double confidence) {
			this.circleClass = circleClass;
			this.orientation = orientation;
			this.confidence = confidence;
		}
		public int getCircleClass() {
			return circleClass;
		}
		public double getOrientation() {
			return orientation;
		}
		public double getConfidence() {
			return confidence;
		}
	}
	
	public native float getFittingThreshold();
	public native float setFittingThreshold(float threshold);
	
	private native long create(int width, int height);
	private native long destroy();
	/**
	 * Returns one double[] per ellipse, laid out by the column constants above.
	 */
	private native double[][] detect(byte[] image);
	
	/**
	 * {@link CircleEngine}の検出結果のブレを補正します。
	 */
	public static class Adjuster extends AbstractAdjuster<Integer, Result> {
		
		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		public static Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					ViewDependentFilter viewDependentFilter = new ViewDependentFilter();
					// The default adjuster gives each track a view dependent filter with a
					// z-rotation half-life of 0.04.
					viewDependentFilter.setZRotationHalfLife(0.04);
					return viewDependentFilter;
				}
			});
		}
		
		@Override
		protected CircleEngine.Result createAdjustedResult(CircleEngine.Result originalResult, Filter.Result filterResult) {
			// Keeps the engine, tracking id, camera property and raw ellipse from the detection
			// and takes only the transformation from the filter. The result is a plain
			// CircleEngine.Result whatever type the engine produced.
			return new CircleEngine.Result(
				originalResult.getEngine(),
				originalResult.getTrackingId(),
				filterResult.getTransformation(),
				originalResult.getCameraProperty(),
				originalResult.getRawCircleInImage());
		}
	}
	
	/**
	 * {@link CircleEngine}の検出結果です。
	 */
	public static class Result extends Engine.Result<Integer> {
		private Ellipse2 rawCircleInImage;
		public Result(CircleEngine<? extends Result> engine, Integer trackingId, Matrix4x4 transformation,
				CameraProperty cameraProperty, Ellipse2 rawCircleInImage) {
			super(engine, trackingId, transformation, cameraProperty);
			this.rawCircleInImage = rawCircleInImage;
		}
		@Override
		public CircleEngine<? extends Result> getEngine() {
			return (CircleEngine<?>) super.getEngine();
		}
		/**
		 * CircleEngineが検出した円を画像座標系で表現した値を返します。
		 */
		public Ellipse2 getRawCircleInImage() {
			// The ellipse as detected, in pixel coordinates; it stays unchanged after adjustment.
			return rawCircleInImage;
		}
	}
}
