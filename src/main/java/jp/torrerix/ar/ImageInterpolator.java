package jp.torrerix.ar;

/**
 * Samples an image at sub-pixel coordinates. Values are in 0..1.
 */
public interface ImageInterpolator {
	double getInterpolatedValue(Image image, double x, double y, int component);

	double getInterpolatedLuminance(Image image, double x, double y);
}
