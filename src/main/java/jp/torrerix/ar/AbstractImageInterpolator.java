/*
 * Reduces a sample at a fractional position to one luminance value by combining per-channel
 * results from the subclass's getInterpolatedValue according to the image's PixelFormat.
 */
package jp.torrerix.ar;

public abstract class AbstractImageInterpolator implements ImageInterpolator {

	public double getInterpolatedLuminance(final Image image, final double x, final double y) {
		final PixelFormat format = image.getFormat();
		switch (format) {
		case LUMINANCE:
			return this.getInterpolatedValue(image, x, y, 0);
		case LUMINANCE_ALPHA:
			// Luminance is scaled by the sampled alpha, so alpha 0 yields 0.
			return this.getInterpolatedValue(image, x, y, 0) * this.getInterpolatedValue(image, x, y, 1);
		case RGB:
			// Plain average of the three channels: 0.3, 0.6 and 0.9 give 0.6.
			return (this.getInterpolatedValue(image, x, y, 0) + this.getInterpolatedValue(image, x, y, 1) + this.getInterpolatedValue(image, x, y, 2)) / 3;
		case RGBA:
			return ((this.getInterpolatedValue(image, x, y, 0) + this.getInterpolatedValue(image, x, y, 1) + this.getInterpolatedValue(image, x, y, 2)) / 3) * this.getInterpolatedValue(image, x, y, 3);
		// For YUV formats component 0 is the Y sample.
		case YUV420:
		case YUV422:
			return this.getInterpolatedValue(image, x, y, 0);
		default:
			throw new UnsupportedOperationException("Unsupported format: " + format);
		}
	}
}
