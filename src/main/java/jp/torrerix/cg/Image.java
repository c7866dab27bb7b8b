package jp.torrerix.cg;

import android.graphics.Bitmap;
import android.opengl.GLES10;

/**
 * Pixels for a texture: a width and height, a GL format and data type, and the bytes. An image
 * made from a Bitmap keeps the bitmap for uploading and reads its RGBA bytes only when asked.
 */
public class Image {
	private int width;
	private int height;
	private int format;
	private int dataType;
	private byte[] bytes;
	private Bitmap bitmap;

	/**
	 * The array is kept without copying.
	 */
	public Image(int width, int height, int format, int dataType, byte[] bytes) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.dataType = dataType;
		this.bytes = bytes;
	}

	/**
	 * An RGBA image with every pixel set to color.
	 */
	public Image(int width, int height, Color color) {
		this(width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, new byte[width * height * 4]);
		for (int k = 0; k < this.bytes.length; k += 4) {
			this.bytes[k] = color.getRed();
			this.bytes[k + 1] = color.getGreen();
			this.bytes[k + 2] = color.getBlue();
			this.bytes[k + 3] = color.getAlpha();
		}
	}

	public Image(Bitmap bitmap) {
		this(bitmap.getWidth(), bitmap.getHeight(), GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFormat() {
		return format;
	}

	public int getDataType() {
		return dataType;
	}

	/**
	 * Null unless the image was made from a Bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * For an image made from a Bitmap, the pixels as R, G, B, A bytes, rows from the top.
	 */
	public synchronized byte[] getBytes() {
		if (bytes == null && bitmap != null) {
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			byte[] rgba = new byte[width * height * 4];
			int k = 0;
			for (int color : pixels) {
				rgba[k++] = (byte)(color >>> 16);
				rgba[k++] = (byte)(color >>> 8);
				rgba[k++] = (byte)color;
				rgba[k++] = (byte)(color >>> 24);
			}
			bytes = rgba;
		}
		return bytes;
	}
}
