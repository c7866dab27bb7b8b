/*
 * Samples one channel of an 8-bit image at a fractional position by bilinear interpolation between
 * the four nearest pixel centres, giving a value from 0 to 1.
 */
package jp.torrerix.ar;

public class BilinearImageInterpolator extends AbstractImageInterpolator implements ImageInterpolator {

	@Override
	public double getInterpolatedValue(final Image image, final double x, final double y,
			final int component) {
		final PixelFormat format = image.getFormat();
		switch (format) {
		case LUMINANCE:
		case LUMINANCE_ALPHA:
		case RGB:
		case RGBA:
			break;
		case YUV422:
		case YUV420:
			// For YUV formats only component 0 is accepted; other components fall through to
			// default and throw.
			if (component == 0)
				break;
		default:
			throw new UnsupportedOperationException("Unsupported format: "+format);
		}
		
		final int channel = format.getNumberOfChannels();
		final byte[] bytes = image.getBytes();
		final int w = image.getWidth(), h = image.getHeight();
		// Pixel centres lie at half-integer coordinates, so x = 10.7 gives cx = 10.2, cx0 = 10,
		// cx1 = 11 and dx = 0.2.
		final double cx = x - 0.5, cy = y - 0.5;

		// Rounded down, so a coordinate just before the first pixel centre clamps to it below.
		int cx0 = (int) Math.floor(cx), cy0 = (int) Math.floor(cy), cx1 = cx0 + 1, cy1 = cy0 + 1;
		if (cx1 <= 0) {
			cx1 = cx0 = 0;
		} else if (cx0 >= w - 1) {
			if (cx0 >= w) {
				cx0 = w - 1;
			}
			cx1 = w - 1;
		}
		if (cy1 <= 0) {
			cy1 = cy0 = 0;
		} else if (cy0 >= h - 1) {
			if (cy0 >= h) {
				cy0 = h - 1;
			}
			cy1 = h - 1;
		}

		final int p00 = bytes[(w * cy0 + cx0) * channel + component] & 0xFF;
		final int p10 = bytes[(w * cy0 + cx1) * channel + component] & 0xFF;
		final int p01 = bytes[(w * cy1 + cx0) * channel + component] & 0xFF;
		final int p11 = bytes[(w * cy1 + cx1) * channel + component] & 0xFF;
		final double dx = cx - cx0, dy = cy - cy0;
		return (p00 * (1 - dx) * (1 - dy) + p10 * (1 - dy) * (dx) + p01 * (1 - dx) * (dy) + p11 * dx * dy) / 255;
	}
}
