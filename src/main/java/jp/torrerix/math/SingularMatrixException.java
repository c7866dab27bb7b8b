package jp.torrerix.math;

/**
 * 正則ではない行列がある疑いを含む演算の実行を示す例外です。
 * 
 * @see Matrix
 * @see SquareMatrix
 */
public class SingularMatrixException extends ArithmeticException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 正則ではない行列がある疑いを含む演算の対象だった{@linkplain Matrix 行列}
	 */
	private Matrix<?, ?, ?, ?> matrix;
	
	/**
	 * {@linkplain #matrix 対象だった行列}を指定して{@code SingularMatrixException}を構築します。
	 * 
	 * @param matrix 演算の対象だった行列
	 */
	public SingularMatrixException(Matrix<?, ?, ?, ?> matrix)
	{
		// The matrix text starts on a new line after the exception name. A null matrix throws
		// NullPointerException here.
		super(Utils.LINE_SEPARATOR + matrix.toString());
		this.matrix = matrix;
	}
	
	/**
	 * 演算の対象だった{@linkplain Matrix 行列}を返します。
	 * 
	 * @return 演算の対象だった行列
	 */
	public Matrix<?, ?, ?, ?> getMatrix()
	{
		return this.matrix;
	}
}
