package jp.torrerix.ar;

/**
 * Pixel layouts. The channel getters return the index within one pixel, or -1 when the component
 * is absent.
 */
public enum PixelFormat {

	/** 1バイト/ピクセルでピクセルの輝度を表す。 */
	LUMINANCE,
	/** 1バイト/ピクセルでピクセルの不透明度を表す。 */
	ALPHA,
	/**
	 * 2バイト/ピクセルで、1バイト目にピクセルの輝度、2バイト目にピクセルの不透明度が格納される。
	 */
	LUMINANCE_ALPHA,
	/** 3バイト/ピクセルで、1バイト目にピクセルの赤成分、2バイト目にピクセルの緑成分、3バイト目にピクセルの青成分が格納される。 */
	RGB,
	/** 4バイト/ピクセルで、1バイト目にピクセルの赤成分、2バイト目にピクセルの緑成分、3バイト目にピクセルの青成分、4バイト目にピクセルの不透明度が格納される。 */
	RGBA,
	/** 4バイト/ピクセルで、1バイト目にピクセルの青成分、2バイト目にピクセルの緑成分、3バイト目にピクセルの赤成分、4バイト目にピクセルの不透明度が格納される。 */
	BGRA,

	YUV422,
	YUV420,


	;


	public int getByteLength(final int width, final int height) {
		switch (this) {
			case LUMINANCE:
			// Products are int, so very large dimensions overflow. For example, 4 bytes per pixel
			// exceeds the int range past about 536 million pixels.
			case ALPHA: return width * height * 1;
			case LUMINANCE_ALPHA: return width * height * 2;
			case RGB: return width * height * 3;
			case RGBA:
			case BGRA: return width * height * 4;
			case YUV422:
				// A full-resolution plane plus two planes at half width, rounded up, and full
				// height. For 5x3 that is 15 + 3*3*2 = 33 bytes.
				return width * height + ((width + 1) / 2) * height * 2;
			case YUV420:
				// A full-resolution plane plus two planes at half width and half height, rounded
				// up. For 5x3 that is 15 + 3*2*2 = 27 bytes.
				return width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2;
		}
		throw new RuntimeException("Never happens.");
	}


	/**
	 * @return 画像のチャンネル数を返す。
	 */
	public int getNumberOfChannels() {
		switch (this) {
			case LUMINANCE:
			case ALPHA: return 1;
			case LUMINANCE_ALPHA: return 2;
			case RGB: return 3;
			case RGBA:
			case BGRA: return 4;
			case YUV422:
			case YUV420:
				// YUV formats count as one channel.
				return 1;
		}
		throw new RuntimeException("Never happens.");
	}


	/**
	 * @return 赤成分が格納されているチャンネルの番号を返す。格納されていない場合は -1 を返す。
	 */
	public int getRedChannel() {
		switch (this) {
			case LUMINANCE: return 0;
			case ALPHA: return -1;
			case LUMINANCE_ALPHA: return 0;
			case RGB: return 0;
			case RGBA: return 0;
			case BGRA: return 2;
		}
		// YUV formats are not listed for the colour getters and throw here. Only getAlphaChannel
		// handles them.
		throw new UnsupportedOperationException("Unsupported format: " + this);
	}

	/**
	 * @return 緑成分が格納されているチャンネルの番号を返す。格納されていない場合は -1 を返す。
	 */
	public int getGreenChannel() {
		switch (this) {
			case LUMINANCE: return 0;
			case ALPHA: return -1;
			case LUMINANCE_ALPHA: return 0;
			case RGB: return 1;
			case RGBA: return 1;
			case BGRA: return 1;
		}
		throw new UnsupportedOperationException("Unsupported format: " + this);
	}

	/**
	 * @return 青成分が格納されているチャンネルの番号を返す。格納されていない場合は -1 を返す。
	 */
	public int getBlueChannel() {
		switch (this) {
			case LUMINANCE: return 0;
			case ALPHA: return -1;
			case LUMINANCE_ALPHA: return 0;
			case RGB: return 2;
			case RGBA: return 2;
			case BGRA: return 0;
		}
		throw new UnsupportedOperationException("Unsupported format: " + this);
	}

	/**
	 * @return 不透明度成分が格納されているチャンネルの番号を返す。格納されていない場合は -1 を返す。
	 */
	public int getAlphaChannel() {
		switch (this) {
			case LUMINANCE: return -1;
			case ALPHA: return 0;
			case LUMINANCE_ALPHA: return 1;
			case RGB: return -1;
			case RGBA: return 3;
			case BGRA: return 3;
			case YUV422: return -1;
			case YUV420: return -1;
		}
		throw new UnsupportedOperationException("Unsupported format: " + this);
	}

}
