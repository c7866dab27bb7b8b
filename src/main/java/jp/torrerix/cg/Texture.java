/*
 * Manages one OpenGL ES texture object that is created lazily on the GL thread. The setters and
 * updateImage only record values and raise dirty flags. prepare then generates the id, binds it,
 * uploads any pending image (reallocating storage when size or format changed) and reapplies
 * filter and wrap parameters when flagged. Image sizes are rounded up to powers of two, and
 * getMaxU, getMaxV and getTransformation report the fraction of the texture the image covers. With
 * a SurfaceTextureDelegate the target is external OES and frames come from a SurfaceTexture made
 * in prepare. finalize posts deletion to the thread that created the texture.
 */
package jp.torrerix.cg;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import jp.torrerix.math.Matrix3x3;

public class Texture {

	/**
	 * The delegate supplies the image size at construction and is handed the SurfaceTexture that
	 * prepare creates on the new texture id.
	 */
	interface SurfaceTextureDelegate {
		int getImageWidth();
		int getImageHeight();

		public void didCreateSurfaceTexture(Texture texture, SurfaceTexture surfaceTexture);
	}

	private SurfaceTextureDelegate surfaceTextureDelegate;
	private int internalFormat;
	private int target;
	private int textureId;
	private int imageWidth;
	private int imageHeight;
	private int width;
	private int height;
	private int minFilter;
	private int magFilter;
	private int wrapS;
	private int wrapT;
	/**
	 * textureParameterChanged makes prepare reallocate storage with glTexImage2D.
	 * filterParameterChanged makes prepare reapply the min, mag and wrap settings.
	 */
	private boolean textureParameterChanged;
	private boolean filterParameterChanged;
	/**
	 * Pending image waiting for upload. prepare sets it back to null after uploading it.
	 */
	private Image image;
	/**
	 * The context and looper are recorded when prepare generates the id. finalize uses them to
	 * delete the texture on the right thread.
	 */
	private EGLContext context;
	private Looper looper;
	private SurfaceTexture surfaceTexture;

	/**
	 * Thrown by calculateSize when a new image differs from the current one in both width and
	 * height.
	 */
	public static class IllegalImageSizeException extends Exception {

		/** The serialVersionUID */
		private static final long serialVersionUID = 1L;

	}

	public Texture() {
		this((Image)null);
	}

	public Texture(Image image) {
		this(image, null);
	}

	Texture(SurfaceTextureDelegate delegate) {
		this(null, delegate);
	}

	private Texture(Image image, SurfaceTextureDelegate delegate) {
		this.surfaceTextureDelegate = delegate;
		this.target = delegate == null ? GLES10.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		this.textureId = 0;
		this.minFilter = GLES10.GL_NEAREST;
		this.magFilter = GLES10.GL_LINEAR;
		this.wrapS = GLES10.GL_REPEAT;
		this.wrapT = GLES10.GL_REPEAT;
		// On a fresh object imageWidth is 0, so calculateSize cannot throw here. A null image
		// returns before calculateSize is reached.
		try { privateSetImage(image); } catch (IllegalImageSizeException e) { throw new RuntimeException("Never happens.", e); }
		// Starts raised, so the first prepare applies the default filters and wraps.
		this.filterParameterChanged = true;
		if (delegate != null) {
			// Overrides the zero sizes set by privateSetImage(null). width equals imageWidth, so
			// no power-of-two padding is assumed for external textures.
			this.width = this.imageWidth = delegate.getImageWidth();
			this.height = this.imageHeight = delegate.getImageHeight();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// The values are copied into locals because the runnable runs later on the creating
		// looper's thread.
		final EGLContext context = this.context;
		final int id = this.textureId;
		// Only a texture that prepare has generated has an id, a context and a looper to delete
		// with.
		if (context != null && looper != null && id > 0) {
			new Handler(this.looper).post(new Runnable() {
				@Override
				public void run() {
					EGL10 egl = (EGL10)EGLContext.getEGL();
					EGLContext current = egl.eglGetCurrentContext();
					// Deletes only when that thread's current EGL context is the one the texture
					// was created in. Otherwise the id is left alone.
					if (context.equals(current)) {
						GLES10.glDeleteTextures(1, new int[] {id}, 0);
						GLUtils.checkError("glDeleteTextures");
					}
				}
			});
		}
		super.finalize();
	}

	public int getTarget() {
		return target;
	}

	public int getMinFilter() {
		return minFilter;
	}

	public void setMinFilter(int minFilter) {
		this.minFilter = minFilter;
		this.filterParameterChanged = true;
	}

	public int getMagFilter() {
		return magFilter;
	}

	public void setMagFilter(int magFilter) {
		this.magFilter = magFilter;
		this.filterParameterChanged = true;
	}

	public int getWrapS() {
		return wrapS;
	}

	public void setWrapS(int wrapS) {
		this.wrapS = wrapS;
		this.filterParameterChanged = true;
	}

	public int getWrapT() {
		return wrapT;
	}

	public void setWrapT(int wrapT) {
		this.wrapT = wrapT;
		this.filterParameterChanged = true;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Example: a 300-pixel-wide image is stored 512 wide, giving 0.5859375. With no image both
	 * values are 0, and 0/0 gives NaN.
	 */
	public float getMaxU() {
		return (float)imageWidth / width;
	}

	public float getMaxV() {
		return (float)imageHeight / height;
	}

	public Matrix3x3 getTransformation() {
		SurfaceTexture surfaceTexture = this.surfaceTexture;
		if (surfaceTexture == null) {
			float maxU = getMaxU();
			float maxV = getMaxV();
			// NaN means no image has been set, so the identity is returned instead of a scale.
			if (Float.isNaN(maxU) || Float.isNaN(maxV)) {
				return Matrix3x3.getIdentity();
			}

			return new Matrix3x3(getMaxU(), 0, 0,
								 0, getMaxV(), 0,
								 0, 0, 1);
		} else {
			float[] matrix = new float[16];
			surfaceTexture.getTransformMatrix(matrix);
			// Takes rows and columns 0, 1 and 3 of SurfaceTexture's column-major 4x4 array and
			// drops the z row and column. The first three arguments are row 0 (indices 0, 4 and
			// 12).
			return new Matrix3x3(matrix[0], matrix[1 * 4], matrix[3 * 4],
								 matrix[1], matrix[1 * 4 + 1], matrix[3 * 4 + 1],
								 matrix[3], matrix[1 * 4 + 3], matrix[3 * 4 + 3]);
		}
	}

	public int getTextureId() {
		return textureId;
	}

	void setTextureId(int textureId) {
		this.textureId = textureId;
	}

	/**
	 * Rejects a new size only when both dimensions differ from nonzero current ones, so a change
	 * in one dimension is accepted. Each side is then rounded up to a power of two: 640x360
	 * becomes 1024x512, and 0 becomes 1.
	 */
	private void calculateSize(int width, int height) throws IllegalImageSizeException {
		if (this.imageWidth != 0 && width != this.imageWidth) {
			if (this.imageHeight != 0 && height != this.imageHeight) {
				throw new IllegalImageSizeException();
			}
		}

		int scaledWidth = 1;
		while (scaledWidth < width) {
			scaledWidth <<= 1;
		}

		int scaledHeight = 1;
		while (scaledHeight < height) {
			scaledHeight <<= 1;
		}

		// An already pending reallocation stays pending even if the padded size did not change.
		textureParameterChanged = textureParameterChanged || this.width != scaledWidth || this.height != scaledHeight;

		this.imageWidth = width;
		this.imageHeight = height;
		this.width = scaledWidth;
		this.height = scaledHeight;
	}

	private void privateSetImage(Image image) throws IllegalImageSizeException {
		// Clearing the image zeroes every size and forces reallocation on the next upload.
		if (image == null) {
			this.textureParameterChanged = true;

			this.imageWidth = 0;
			this.imageHeight = 0;
			this.width = 0;
			this.height = 0;

			this.image = null;

			return;
		}

		this.calculateSize(image.getWidth(), image.getHeight());

		// A format change also needs reallocation, because glTexImage2D fixes the storage format.
		this.textureParameterChanged = this.textureParameterChanged || this.internalFormat != image.getFormat();
		this.internalFormat = image.getFormat();

		this.image = image;
	}

	public void updateImage(Image image) throws IllegalImageSizeException {
		privateSetImage(image);
	}

	public void prepare() {
		// A textureId of 0 means no GL texture has been generated yet.
		boolean newTexture = this.textureId == 0;

		if (newTexture) {
			EGL10 egl = (EGL10)EGLContext.getEGL();
			this.context = egl.eglGetCurrentContext();
			this.looper = Looper.myLooper();
			int textureIds[] = new int[1];
			GLES10.glGenTextures(1, textureIds, 0);
			GLUtils.checkError("glGenTextures");
			this.textureId = textureIds[0];

			if (surfaceTextureDelegate != null) {
				// The SurfaceTexture is attached to the freshly generated id, and the delegate
				// hears of it before the first bind.
				this.surfaceTexture = new SurfaceTexture(this.textureId);
				surfaceTextureDelegate.didCreateSurfaceTexture(this, surfaceTexture);
			}
		}

		GLES10.glBindTexture(target, textureId);
		GLUtils.checkError("glBindTexture");

		if (surfaceTexture != null) {
			// External textures only latch the newest frame, and any image field is ignored.
			surfaceTexture.updateTexImage();
		} else if (image != null) {
			int format = image.getFormat();
			int type = image.getDataType();

			if (this.textureParameterChanged) {
				this.textureParameterChanged = false;
				// Allocates padded storage with no data, using the image format as both internal
				// and pixel format. The sub-image upload below then fills the top-left image area.
				GLES10.glTexImage2D(target, 0, format, width, height, 0, format, type, null);
				GLUtils.checkError("glTexImage2D");
			}

			Bitmap bitmap = image.getBitmap();
			if (bitmap != null) {
				// Bitmaps go through Android's GLUtils helper, and other images upload their raw
				// bytes.
				android.opengl.GLUtils.texSubImage2D(target, 0, 0, 0, bitmap);
				GLUtils.checkError("GLUtils.texImage2D");
			} else {
				GLES10.glTexSubImage2D(target, 0, 0, 0, image.getWidth(), image.getHeight(), format, type, ByteBuffer.wrap(image.getBytes()));
				GLUtils.checkError("glTexSubImage2D");
			}

			// Cleared so later prepare calls only bind until updateImage supplies another image.
			image = null;
		} else if (newTexture) {
			// A new texture with no image gets a 1x1 RGBA pixel of all zero bytes, so it still has
			// defined storage.
			byte[] pixel = { 0, 0, 0, 0 };
			GLES10.glTexImage2D(target, 0, GLES10.GL_RGBA, 1, 1, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixel));
			GLUtils.checkError("glTexImage2D");
		}

		if (this.filterParameterChanged) {
			this.filterParameterChanged = false;
			GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_MIN_FILTER, this.minFilter);
			GLUtils.checkError("glTexParameter/minFilter");
			GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_MAG_FILTER, this.magFilter);
			GLUtils.checkError("glTexParameter/magFilter");
			// Wrap modes are set only on the 2D target, never on the external one.
			if (surfaceTextureDelegate == null) {
				GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_WRAP_S, this.wrapS);
				GLUtils.checkError("glTexParameter/wrapS");
				GLES11.glTexParameteri(target, GLES10.GL_TEXTURE_WRAP_T, this.wrapT);
				GLUtils.checkError("glTexParameter/wrapT");
			}
		}
	}

}
