/*
 * Wraps a Texture so that each overridden call runs on the wrapped texture while holding this
 * wrapper's monitor. Frame updates from WebMPlayer's timer thread (updateImage) and GL-thread work
 * such as prepare therefore never overlap on the wrapped object. Getters see values written under
 * the same lock.
 */
package jp.torrerix.cg;

import jp.torrerix.math.Matrix3x3;

public class SynchronizedTexture extends Texture {

	/**
	 * All calls are forwarded to this texture. The wrapper itself is built through Texture's
	 * no-argument constructor, so its inherited state starts with no image, and the overrides read
	 * only this field.
	 */
	private Texture texture;

	public SynchronizedTexture(Texture texture) {
		this.texture = texture;
	}

	@Override
	public int getTarget() {
		synchronized (this) {
			return texture.getTarget();
		}
	}

	@Override
	public int getMinFilter() {
		synchronized (this) {
			return texture.getMinFilter();
		}
	}

	@Override
	public void setMinFilter(int minFilter) {
		synchronized (this) {
			texture.setMinFilter(minFilter);
		}
	}

	@Override
	public int getMagFilter() {
		synchronized (this) {
			return texture.getMagFilter();
		}
	}

	@Override
	public void setMagFilter(int magFilter) {
		synchronized (this) {
			texture.setMagFilter(magFilter);
		}
	}

	@Override
	public int getWrapS() {
		synchronized (this) {
			return texture.getWrapS();
		}
	}

	@Override
	public void setWrapS(int wrapS) {
		synchronized (this) {
			texture.setWrapS(wrapS);
		}
	}

	@Override
	public int getWrapT() {
		synchronized (this) {
			return texture.getWrapT();
		}
	}

	@Override
	public void setWrapT(int wrapT) {
		synchronized (this) {
			texture.setWrapT(wrapT);
		}
	}

	@Override
	public int getWidth() {
		synchronized (this) {
			return texture.getWidth();
		}
	}

	@Override
	public int getHeight() {
		synchronized (this) {
			return texture.getHeight();
		}
	}

	@Override
	public int getImageWidth() {
		synchronized (this) {
			return texture.getImageWidth();
		}
	}

	@Override
	public int getImageHeight() {
		synchronized (this) {
			return texture.getImageHeight();
		}
	}

	@Override
	public float getMaxU() {
		synchronized (this) {
			return texture.getMaxU();
		}
	}

	@Override
	public float getMaxV() {
		synchronized (this) {
			return texture.getMaxV();
		}
	}

	@Override
	public Matrix3x3 getTransformation() {
		synchronized (this) {
			return texture.getTransformation();
		}
	}

	@Override
	public int getTextureId() {
		synchronized (this) {
			return texture.getTextureId();
		}
	}

	@Override
	public void updateImage(Image image) throws IllegalImageSizeException {
		synchronized (this) {
			texture.updateImage(image);
		}
	}

	@Override
	public void prepare() {
		synchronized (this) {
			texture.prepare();
		}
	}

}
