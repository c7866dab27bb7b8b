package jp.torrerix.math;

/**
 * 正方行列の基底となる抽象クラスです。
 * 
 * @param <M> 自身を表すクラス
 * @param <V> {@code Vector}の派生クラス
 * @see Matrix
 */
public abstract class SquareMatrix<M extends SquareMatrix<M, V>, V extends Vector<V>>
        extends Matrix<M, M, V, V>
{
	/**
	 * この正方行列を転置した結果を返します。
	 * 
	 * @return 転置された正方行列
	 */
	@SuppressWarnings("unchecked")
	public M transpose()
	{
		// Relies on create() returning a fresh instance of M; the cast is not checked at run time.
		return transpose((M) this.create());
	}
	
	/**
	 * この正方行列の逆行列を返します。
	 * 
	 * @return 逆行列
	 */
	@SuppressWarnings("unchecked")
	public M invert()
	{
		return invert((M) this.create());
	}
	
	/**
	 * この正方行列の逆行列を返します。
	 * 
	 * @param saveTo 結果を格納する先の行列
	 * @return 逆行列
	 */
	public M invert(M saveTo)
	{
		// There is no singularity check here, so a zero determinant is passed on as is. Use
		// invert(double) to get SingularMatrixException instead.
		return this.invertWithDeterminant(this.getDeterminant(), saveTo);
	}
	
	/**
	 * この正方行列の逆行列を返します。
	 * <p>
	 * 行列が正則かどうかは、行列式の絶対値を{@code tolerance}の正負を無視した大きさ{@code |tolerance|}と比較して判断します。
	 * </p>
	 * 
	 * @param tolerance 行列が正則かどうかを判断する閾値
	 * @return 逆行列
	 * @throws SingularMatrixException 行列が正則だと判断されないとき
	 */
	@SuppressWarnings("unchecked")
	public M invert(double tolerance) throws SingularMatrixException
	{
		return this.invert(tolerance, (M) this.create());
	}
	
	/**
	 * この正方行列の逆行列を返します。
	 * <p>
	 * 行列が正則かどうかは、行列式の絶対値を{@code tolerance}の正負を無視した大きさ{@code |tolerance|}と比較して判断します。
	 * </p>
	 * 
	 * @param tolerance 行列が正則かどうかを判断する閾値
	 * @param saveTo 結果を格納する先の行列
	 * @return 逆行列
	 * @throws SingularMatrixException 行列が正則だと判断されないとき
	 */
	public M invert(double tolerance, M saveTo) throws SingularMatrixException
	{
		// The determinant is computed once and reused for both the check and the inversion.
		double determinant = this.getDeterminant();
		
		// The sign of tolerance is ignored. With tolerance 1e-9, a determinant of -1e-10 throws;
		// with tolerance 0, only an exact zero throws.
		if (Utils.isNearlyZero(determinant, tolerance))
			throw new SingularMatrixException(this);
		else
			return this.invertWithDeterminant(determinant, saveTo);
	}
	
	/**
	 * この行列の行列式を返します。
	 * 
	 * @return 行列式の値
	 */
	public abstract double getDeterminant();
	
	/**
	 * この行列の転置行列を計算します。
	 * 
	 * @param saveTo 結果を格納する先の行列
	 * @return 転置された行列
	 */
	public abstract M transpose(M saveTo);
	
	/**
	 * 正則な行列の逆行列を計算して返します。
	 * 
	 * @param determinant 行列の行列式
	 * @param saveTo 結果を格納する先の行列
	 * @return 逆行列
	 */
	protected abstract M invertWithDeterminant(double determinant, M saveTo);
}
