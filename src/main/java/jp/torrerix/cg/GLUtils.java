package jp.torrerix.cg;

import android.opengl.GLES10;

import jp.torrerix.math.Matrix4x4;

public final class GLUtils {
	private GLUtils() {
	}

	/**
	 * Throws GLException if the last GL call (named by operation) left an error.
	 */
	public static void checkError(String operation) {
		int error = GLES10.glGetError();
		if (error != GLES10.GL_NO_ERROR) {
			throw new GLException(operation, error);
		}
	}

	/**
	 * Converts to OpenGL's column-major layout: element eRC goes to index (C - 1) * 4 + (R - 1).
	 */
	public static float[] toGLMatrix(Matrix4x4 matrix) {
		return new float[] {
			(float)matrix.e11, (float)matrix.e21, (float)matrix.e31, (float)matrix.e41,
			(float)matrix.e12, (float)matrix.e22, (float)matrix.e32, (float)matrix.e42,
			(float)matrix.e13, (float)matrix.e23, (float)matrix.e33, (float)matrix.e43,
			(float)matrix.e14, (float)matrix.e24, (float)matrix.e34, (float)matrix.e44,
		};
	}
}
