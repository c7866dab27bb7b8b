/*
 * Wraps a 3x3 rotation matrix and turns it into a column-major 16-float array for OpenGL, as a
 * pure rotation.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;

/**
 * メジャースケール・ビジュアル・レコグナイザーの姿勢推定機能によって推定された現実フレームとの変換を保持するクラス。
 */
public class Rotation {
	private Matrix3x3 matrix;

	public Matrix3x3 getMatrix3x3() {
		return matrix;
	}

	public Rotation(Matrix3x3 matrix) {
		this.matrix = matrix;
	}




	/**
	 * Uses the same index layout as Pose.getGLTransformation. The translation slots 12 to 14 and
	 * the bottom-row slots 3, 7 and 11 are set to 0, and slot 15 to 1.
	 */
	public float[] getGLTransformation() {
		float[] glTransformation = new float[16];

		Matrix3x3 matrix = this.getMatrix3x3();
		glTransformation[ 0] = (float)matrix.e11;
		glTransformation[ 4] = (float)matrix.e12;
		glTransformation[ 8] = (float)matrix.e13;
		glTransformation[12] = 0;

		glTransformation[ 1] = (float)matrix.e21;
		glTransformation[ 5] = (float)matrix.e22;
		glTransformation[ 9] = (float)matrix.e23;
		glTransformation[13] = 0;

		glTransformation[ 2] = (float)matrix.e31;
		glTransformation[ 6] = (float)matrix.e32;
		glTransformation[10] = (float)matrix.e33;
		glTransformation[14] = 0;

		glTransformation[ 3] = 0;
		glTransformation[ 7] = 0;
		glTransformation[11] = 0;
		glTransformation[15] = 1;

		return glTransformation;
	}

}
