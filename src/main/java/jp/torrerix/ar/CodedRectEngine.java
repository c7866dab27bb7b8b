/*
 * Classifies quads found by RectEngine by reading a binary code printed inside them. classifyRect
 * samples the luminance at each BitPicker position through a perspective map of the quad and tries
 * all four quarter-turn readings. Each reading is thresholded and passed to the Coder, and the
 * first that decodes yields an integer class, the reading index and corner points scaled by the
 * AspectRatioSupplier. createResult attaches that class to each result, and Adjuster smooths poses
 * keyed by tracking id or by class, depending on isMultiDetectionAllowed.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Perspective;
import jp.torrerix.math.Quad2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

/**
 * 正方形で、かつ符号化した内容を持っている物体を認識します。
 */
public class CodedRectEngine extends RectEngine<CodedRectEngine.Result> {
	
	/**
	 * Lets each decoded class code choose the width-to-height ratio of its marker model.
	 */
	public interface AspectRatioSupplier {
		/**
		 * コード値に対応するアスペクト比を決定します。
		 */
		public double getAspectRatio(int classCode);
	}
	
	/**
	 * 画像上の四辺形の下でのビットの取り出し方を決定します。
	 */
	public interface BitPicker {
		/**
		 * コードを構成するビット数を返します。
		 */
		public int getNumberOfBits();
		/**
		 * ビットの取り出し位置を決定します。
		 * @param index 返すビットの位置 (0..(getNumberOfBits()-1))
		 * @return 対応するビットが含まれる単位正方形のxy座標。(0..1)
		 */
		public Vector2 getBitPosition(int index);
	}
	
	private Coder coder;
	private BitPicker bitPicker;
	private ImageInterpolator imageInterpolator;
	private AspectRatioSupplier aspectRatioSupplier;
	private boolean multiDetectionAllowed;
	/**
	 * Scratch buffer with one sampled luminance per bit, sized once here and overwritten by every
	 * classifyRect call.
	 */
	private double[] luminances;
	
	/**
	 * オブジェクトを生成します。
	 */
	public CodedRectEngine(CameraProperty cameraProperty, Coder coder, BitPicker bitPicker) {
		this(cameraProperty, coder, bitPicker, null, null);
	}
	
	/**
	 * オブジェクトを生成します。
	 */
	public CodedRectEngine(
		CameraProperty cameraProperty, Coder coder, BitPicker bitPicker, ImageInterpolator imageInterpolator) {
		this(cameraProperty, coder, bitPicker, imageInterpolator, null);
	}
	
	/**
	 * オブジェクトを生成します。
	 */
	public CodedRectEngine(
		CameraProperty cameraProperty, Coder coder, BitPicker bitPicker, AspectRatioSupplier aspectRatioSupplier) {
		this(cameraProperty, coder, bitPicker, null, aspectRatioSupplier);
	}
	
	/**
	 * オブジェクトを生成します。
	 * @param cameraProperty 使用するカメラの性質
	 * @param coder コーデック
	 * @param bitPicker ビットの取りだし方を決定するオブジェクト
	 * @param imageInterpolator 画像の拡大縮小の計算に使われるオブジェクト
	 * @param aspectRatioSupplier 検出結果からアスペクト比を決定するオブジェクト
	 */
	public CodedRectEngine(
		CameraProperty cameraProperty, Coder coder, BitPicker bitPicker,
		ImageInterpolator imageInterpolator, AspectRatioSupplier aspectRatioSupplier) {
		super(cameraProperty);
		this.coder = coder;
		this.bitPicker = bitPicker;
		// A null interpolator falls back to bilinear sampling, and a null supplier to a ratio of
		// 1.0, so both fields are never null afterwards.
		if(imageInterpolator == null)
			this.imageInterpolator = new BilinearImageInterpolator();
		else
			this.imageInterpolator = imageInterpolator;
		if(aspectRatioSupplier == null)
			this.aspectRatioSupplier = new AspectRatioSupplier() {
				public double getAspectRatio(int classCode) {
					return 1.0;
				}
			};
		else
			this.aspectRatioSupplier = aspectRatioSupplier;
		// The bit count is read once here, while classifyRect indexes this array with the count it
		// reads on each call, so the picker's count must stay fixed.
		this.luminances = new double[this.bitPicker.getNumberOfBits()];
	}
	
	/**
	 * 使用するコーデックを返します。
	 */
	public Coder getCoder() {
		return coder;
	}
	
	/**
	 * 使用するビット取り出しオブジェクトを返します。
	 */
	public BitPicker getBitPicker() {
		return bitPicker;
	}
	
	/**
	 * trueの場合、ブレ補正で検出結果をトラッキングIDごとに区別します。
	 * falseの場合、矩形のクラスごとに区別します。
	 */
	public boolean isMultiDetectionAllowed() {
		return multiDetectionAllowed;
	}
	
	/**
	 * Read by Adjuster.getFilterIdOfResult to choose the key that results are smoothed under.
	 */
	public void setMultiDetectionAllowed(boolean multiDetectionAllowed) {
		this.multiDetectionAllowed = multiDetectionAllowed;
	}
	
	@Override
	protected ClassificationResult classifyRect(Image image, Quad2 quad) {
		BitPicker bitPicker = getBitPicker();
		int numberOfBits = bitPicker.getNumberOfBits();
		
		// save the smallest and the largest luminance of bits
		
		try {
			// Perspective maps the unit square onto the quad, so bit positions in 0..1 become
			// image pixels. A math IllegalArgumentException anywhere in the loop leads to the
			// unclassified result at the end.
			Perspective perspective = new Perspective(quad);
			
			// Readings are tried in order and the first that decodes wins; its index 0..3 is
			// returned as the orientation.
			for(int angleI = 0; angleI < 4; angleI++) {
				
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				
				Matrix2x2 rotationMatrix = Matrix2x2.getRotation(angleI * Math.PI / 2);
				// Each bit position is rotated about the square's center, so one picker layout
				// serves every reading.
				for(int i = 0; i < numberOfBits; i++) {
					// move bit positions to [-0.5 .. 0.5], rotate them, and add original center 
					Vector2 originalPosition =
						rotationMatrix.multiply(bitPicker.getBitPosition(i).add(new Vector2(-0.5, -0.5))).
							add(new Vector2(0.5, 0.5));
					Vector2 position = perspective.getConvertedPoint(originalPosition);
					
					double luminance = imageInterpolator.getInterpolatedLuminance(image, position.x, position.y);
					
					luminances[i] = luminance;
					
					if(luminance < min) min = luminance;
					if(luminance > max) max = luminance;
				}
				
				// decode them
				
				// set the median of the largest and smallest luminance as the threshold
				double threshold = (max + min) / 2;
				
				// skip this orientation if the contrast is too low
				if(max - min < 0.3) continue;
				
				// The threshold is the midpoint of the extremes: with min 0.2 and max 0.8, every
				// bit whose luminance is at least 0.5 reads as true.
				boolean[] bits = new boolean[numberOfBits];
				for(int i = 0; i < numberOfBits; i++)
					bits[i] = luminances[i] >= threshold;
				
				Coder.Data data = new Coder.Data(bits);
				
				try {
					// A DecodeException only moves on to the next reading.
					Coder.Data decodedData = coder.decode(data);
					
					// put bits together and make them an int
					int classCode = 0;
					// Decoded bit 0 becomes the least significant bit, so bits 1,0,1,1 at indices
					// 0..3 give 0b1101 = 13.
					for(int i = decodedData.getLength() - 1; i >= 0; i--) {
						classCode = (classCode << 1) + (decodedData.getBit(i) ? 1 : 0);
					}
					
					double aspectRatio = aspectRatioSupplier.getAspectRatio(classCode);
					
					Vector3[] markerPoints = new Vector3[4];

					// Model corners span 1 along x and 1/aspectRatio along y, centered on the
					// origin; a ratio of 2 gives y from -0.25 to 0.25.
					markerPoints[0] = new Vector3(-0.5, -0.5 / aspectRatio, 0);
					markerPoints[1] = new Vector3( 0.5, -0.5 / aspectRatio, 0);
					markerPoints[2] = new Vector3( 0.5,  0.5 / aspectRatio, 0);
					markerPoints[3] = new Vector3(-0.5,  0.5 / aspectRatio, 0);
					
					// Confidence is fixed at 1.0 for any successful decode.
					return new ClassificationResult(classCode, angleI, 1.0f, markerPoints);
				} catch(Coder.DecodeException e) {}
			}
		} catch(jp.torrerix.math.IllegalArgumentException e) { }
		
		// Class -1 with zero confidence and no marker points marks a quad that no reading could
		// decode.
		return new ClassificationResult(-1, 0, 0.0f, null);
	}
	
	@Override
	protected Result createResult(
		Integer trackingId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 meanDrawnRectInImage,
		int classCode) {
		return new Result(this, trackingId, transformation, cameraProperty, meanDrawnRectInImage, classCode);
	}
	
	/**
	 * {@link CodedRectEngine}の検出結果のブレを補正します。
	 */
	public static class Adjuster extends Engine.Adjuster<Integer, Integer, Result> {
		
		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		public static Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					// The default adjuster averages poses with one MeanFilter per filter id.
					return new MeanFilter();
				}
			});
		}
		
		@Override
		protected CodedRectEngine.Result createAdjustedResult(CodedRectEngine.Result originalResult, Filter.Result filterResult) {
			// Copies everything from the detection except the transformation, which comes from the
			// filter.
			return new CodedRectEngine.Result(
				originalResult.getEngine(),
				originalResult.getTrackingId(),
				filterResult.getTransformation(),
				originalResult.getCameraProperty(),
				originalResult.getRawRectInImage(),
				originalResult.getRectClass());
		}
		
		@Override
		protected Integer getFilterIdOfResult(CodedRectEngine.Result result) {
			// With multi detection off, all quads of one class share a filter even when their
			// tracking ids differ.
			if(result.getEngine().isMultiDetectionAllowed())
				return result.getTrackingId();
			else
				return result.getRectClass();
		}
	}
	
	/**
	 * {@link CodedRectEngine}の検出結果です。
	 */
	public static class Result extends RectEngine.Result {
		private int rectClass;
		public Result(
			CodedRectEngine engine, Integer trackingId, Matrix4x4 transformation,
			CameraProperty cameraProperty, Quad2 rawRectInImage, int rectClass) {
			super(engine, trackingId, transformation, cameraProperty, rawRectInImage);
			this.rectClass = rectClass;
		}
		@Override
		public CodedRectEngine getEngine() {
			// The constructor accepts only a CodedRectEngine, so this cast matches what was
			// stored.
			return (CodedRectEngine) super.getEngine();
		}
		public int getRectClass() {
			return rectClass;
		}
	}

}
