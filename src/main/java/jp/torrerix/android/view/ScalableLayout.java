/*
 * Lays out child views in a base coordinate space of baseWidth by baseHeight, stretched to the
 * layout's actual size. Each child's LayoutParams hold x, y, width, height and padding as doubles
 * in base units, read from XML attributes in the app's own namespace. onMeasure and onLayout
 * multiply these by the ratio of the inner size (size minus this layout's padding) to the base
 * size, then round to whole pixels. The LayoutParams overrides ensure each child carries this
 * class's LayoutParams, which both passes cast to.
 */
package jp.torrerix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScalableLayout extends ViewGroup {
	private static final String ATTRIBUTE_BASE_WIDTH = "baseWidth";

	private static final String ATTRIBUTE_BASE_HEIGHT = "baseHeight";

	/**
	 * Its double width and height fields hide the int width and height of ViewGroup.LayoutParams.
	 * Code must therefore hold a reference of this type, not the parent type, to read the
	 * base-unit values.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		private static final String ATTRIBUTE_LAYOUT_HEIGHT = "layout_height";

		private static final String ATTRIBUTE_LAYOUT_WIDTH = "layout_width";

		private static final String ATTRIBUTE_LAYOUT_PADDING_BOTTOM = "layout_paddingBottom";

		private static final String ATTRIBUTE_LAYOUT_PADDING_RIGHT = "layout_paddingRight";

		private static final String ATTRIBUTE_LAYOUT_PADDING_TOP = "layout_paddingTop";

		private static final String ATTRIBUTE_LAYOUT_PADDING_LEFT = "layout_paddingLeft";

		private static final String ATTRIBUTE_LAYOUT_Y = "layout_y";

		private static final String ATTRIBUTE_LAYOUT_X = "layout_x";

		private double x;

		private double y;

		private double width;

		private double height;

		private double paddingLeft;

		private double paddingTop;

		private double paddingRight;

		private double paddingBottom;

		public LayoutParams() {
			// A 1 by 1 box at the origin, which fills the layout only when the base size is also 1
			// by 1.
			this(0, 0, 1, 1);
		}

		public LayoutParams(double x, double y, double width, double height) {
			this(x, y, width, height, 0, 0, 0, 0);
		}

		public LayoutParams(double x, double y, double width, double height,
				double paddingLeft, double paddingTop, double paddingRight,
				double paddingBottom) {

			// The inherited int width and height are set to 0; the scaling code reads only this
			// class's double fields.
			super(0, 0);
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.paddingLeft = paddingLeft;
			this.paddingTop = paddingTop;
			this.paddingRight = paddingRight;
			this.paddingBottom = paddingBottom;

		}

		/**
		 * Missing attributes fall back to 0 for position and padding and to 1 for size. These
		 * names are looked up in the app package namespace, so layout_width here is a different
		 * attribute from android:layout_width, which the super constructor reads.
		 */
		public LayoutParams(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);

			String namespace = getNamespace(context);
			x = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_X, 0);
			y = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_Y, 0);
			width = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_WIDTH, 1);
			height = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_HEIGHT, 1);
			paddingLeft = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_PADDING_LEFT, 0);
			paddingTop = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_PADDING_TOP, 0);
			paddingRight = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_PADDING_RIGHT, 0);
			paddingBottom = attributeSet.getAttributeFloatValue(namespace,
					ATTRIBUTE_LAYOUT_PADDING_BOTTOM, 0);
		}

		/**
		 * Only the inherited fields are copied. x, y, width, height and padding stay 0, so a child
		 * holding these params is measured and laid out at 0 by 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams layoutParams) {
			super(layoutParams);
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public double getPaddingLeft() {
			return paddingLeft;
		}

		public double getPaddingTop() {
			return paddingTop;
		}

		public double getPaddingRight() {
			return paddingRight;
		}

		public double getPaddingBottom() {
			return paddingBottom;
		}
	}

	public ScalableLayout(Context context) {
		super(context);
		baseWidth = 1.0;
		baseHeight = 1.0;
	}

	public ScalableLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		initialize(context, attributeSet);

	}

	public ScalableLayout(Context context, AttributeSet attributeSet,
			int defaultStyle) {
		super(context, attributeSet, defaultStyle);

		initialize(context, attributeSet);

	}

	/**
	 * A missing attribute gives a base size of 1, matching the one-argument constructor.
	 */
	private void initialize(Context context, AttributeSet attributeSet) {
		String namespace = getNamespace(context);
		baseWidth = attributeSet.getAttributeFloatValue(namespace,
				ATTRIBUTE_BASE_WIDTH, 1);
		baseHeight = attributeSet.getAttributeFloatValue(namespace,
				ATTRIBUTE_BASE_HEIGHT, 1);

	}

	/**
	 * Attributes must be declared under this namespace, built from the application context's
	 * package name.
	 */
	private static String getNamespace(Context context) {
		return "http://schemas.android.com/apk/res/"
				+ context.getApplicationContext().getPackageName();
	}

	private double baseWidth;

	private double baseHeight;

	public double getBaseWidth() {
		return baseWidth;
	}

	public void setBaseWidth(double baseWidth) {
		this.baseWidth = baseWidth;
	}

	public double getBaseHeight() {
		return baseHeight;
	}

	public void setBaseHeight(double baseHeight) {
		this.baseHeight = baseHeight;
	}

	/**
	 * The layout takes whatever size its parent's specs allow around its suggested minimum. It
	 * then forces each visible child to its scaled size with EXACTLY specs. Example: measured
	 * width 220, padding 10 and 10 and baseWidth 100 give widthRatio 2, so a child of width 30.2
	 * is measured at (int)(60.4 + 0.5) = 60 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int measuredHeight = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);

		// baseWidth and baseHeight must be nonzero. With 0 the ratios become infinite or NaN,
		// which the int casts turn into Integer.MAX_VALUE or 0. As in onLayout, the layout's own
		// padding is removed before scaling.
		double widthRatio = (measuredWidth - getPaddingLeft() - getPaddingRight()) / baseWidth;
		double heightRatio = (measuredHeight - getPaddingTop() - getPaddingBottom()) / baseHeight;

		for (int index = 0, size = getChildCount(); index < size; index++) {
			View view = getChildAt(index);

			// GONE children are neither measured nor laid out, but INVISIBLE ones still are.
			if (view.getVisibility() == GONE) {
				continue;
			}

			LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

			double width = layoutParams.width;
			double height = layoutParams.height;

			width *= widthRatio;
			height *= heightRatio;

			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width + 0.5), MeasureSpec.EXACTLY);
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height + 0.5), MeasureSpec.EXACTLY);
			
			getChildAt(index).measure(
					childWidthMeasureSpec, childHeightMeasureSpec);
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Uses the same ratios as onMeasure, computed from the final bounds r - l and b - t instead of
	 * the measured size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int childCount = getChildCount();

		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();

		double width = r - l - (right + left);
		double height = b - t - (bottom + top);

		double widthRatio = width / baseWidth;
		double heightRatio = height / baseHeight;

		for (int index = 0; index < childCount; index++) {
			View view = getChildAt(index);

			if (view.getVisibility() == GONE) {
				continue;
			}

			LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

			// Child padding is scaled like position and applied with setPadding. The child's box
			// then grows by that padding beyond its scaled width and height.
			double paddingLeft = layoutParams.paddingLeft * widthRatio;
			double paddingTop = layoutParams.paddingTop * heightRatio;
			double paddingRight = layoutParams.paddingRight * widthRatio;
			double paddingBottom = layoutParams.paddingBottom * heightRatio;

			// Positions are offset by this layout's own left and top padding. With left padding
			// 10, ratio 2 and x 25, the child starts at 10 + 50 = 60.
			double x = left + layoutParams.x * widthRatio;
			double y = top + layoutParams.y * heightRatio;
			double childWidth = layoutParams.width * widthRatio;
			double childHeight = layoutParams.height * heightRatio;

			// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel. Each
			// value is rounded on its own, so adjacent children can be one pixel apart or overlap
			// by one.
			int integerX = (int) (x+0.5);
			int integerY = (int) (y+0.5);
			int integerPaddingLeft = (int) (paddingLeft+0.5);
			int integerPaddingTop = (int) (paddingTop+0.5);
			int integerPaddingRight = (int) (paddingRight+0.5);
			int integerPaddingBottom = (int) (paddingBottom+0.5);
			int integerChildWidth = (int) (childWidth+0.5);
			int integerChildHeight = (int) (childHeight+0.5);
			
			view.setPadding(integerPaddingLeft, integerPaddingTop,
					integerPaddingRight, integerPaddingBottom);

			view.layout(
					integerX,
					integerY,
					integerX + integerChildWidth + integerPaddingLeft
							+ integerPaddingRight,
					integerY + integerChildHeight + integerPaddingTop
							+ integerPaddingBottom);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Default params span the whole base area, so a child added without params fills the
		// layout.
		return new LayoutParams(0, 0, baseWidth, baseHeight);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
		return new LayoutParams(getContext(), attributeSet);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
		// Returning false for other params makes ViewGroup replace them through
		// generateLayoutParams(ViewGroup.LayoutParams). This keeps the casts in onMeasure and
		// onLayout valid.
		return layoutParams instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams layoutParams) {
		return new LayoutParams(layoutParams);
	}
}
