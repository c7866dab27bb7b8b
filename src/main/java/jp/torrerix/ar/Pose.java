/*
 * Holds an estimated rotation and translation together with the homogeneous 4x4 matrix built from
 * them. It also converts that matrix into the column-major float array that OpenGL transformation
 * APIs take.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * メジャースケール・ビジュアル・レコグナイザーの姿勢推定機能によって推定された現実フレームとの変換を保持するクラス。
 */
public class Pose {
	private Matrix3x3 rotation;
	private Vector3 translation;

	private Matrix4x4 matrix;

	/**
	 * 推定された回転成分を取得する。
	 */
	public Matrix3x3 getRotation() {
		return rotation;
	}

	/**
	 * 推定された平行移動成分を取得する。
	 */
	public Vector3 getTranslation() {
		return translation;
	}

	/**
	 * 推定された回転および平行移動成分を、同次座標系の変換行列として取得する。
	 */
	public Matrix4x4 getMatrix() {
		return matrix;
	}

	/**
	 * このインスタンスを初期化する。
	 *
	 * @param rotation
	 * @param translation
	 */
	public Pose(final Matrix3x3 rotation, final Vector3 translation) {
		this.rotation = rotation;
		this.translation = translation;

		// The matrix is built once here, and there are no setters to change the parts afterwards.
		this.matrix = Matrix4x4.getTransformation3(rotation, translation);
	}

	/**
	 * このインスタンスを初期化する。
	 *
	 * @param matrix
	 */
	public Pose(final Matrix4x4 matrix) {
		// Splits the matrix into its 3x3 part and its translation, then rebuilds the stored matrix
		// from them through the other constructor.
		this(matrix.extract3x3(), matrix.extractTranslation3());
	}

	/**
	 * OpenGL でモデルを描画するため、ポーズ情報を OpenGL の座標変換 API で扱う列優先の配列に変換する。
	 *
	 * @return 推定されたポーズ情報を表す OpenGL の座標変換API 用の配列。
	 */
	public float[] getGLTransformation() {
		float[] glTransformation = new float[16];

		Matrix4x4 matrix = this.getMatrix();
		// Element eRC (row R, column C) goes to index (C-1)*4 + (R-1). For example, e14 lands at
		// 12, e21 at 1 and e41 at 3.
		glTransformation[ 0] = (float)matrix.e11;
		glTransformation[ 4] = (float)matrix.e12;
		glTransformation[ 8] = (float)matrix.e13;
		glTransformation[12] = (float)matrix.e14;

		glTransformation[ 1] = (float)matrix.e21;
		glTransformation[ 5] = (float)matrix.e22;
		glTransformation[ 9] = (float)matrix.e23;
		glTransformation[13] = (float)matrix.e24;

		glTransformation[ 2] = (float)matrix.e31;
		glTransformation[ 6] = (float)matrix.e32;
		glTransformation[10] = (float)matrix.e33;
		glTransformation[14] = (float)matrix.e34;

		glTransformation[ 3] = (float)matrix.e41;
		glTransformation[ 7] = (float)matrix.e42;
		glTransformation[11] = (float)matrix.e43;
		glTransformation[15] = (float)matrix.e44;

		return glTransformation;
	}

}
