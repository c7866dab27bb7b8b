/*
 * Signals that an operation needing a direction met a zero vector; the message is
 * Utils.LINE_SEPARATOR followed by the vector's toString.
 */
package jp.torrerix.math;

/**
 * 零ベクトルに対して、方向を必要とする演算が実行されたことを示す例外です。
 * 
 * @see Vector#normalize()
 */
public class ZeroVectorException extends ArithmeticException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param vector 演算の対象だった零ベクトル
	 */
	public ZeroVectorException(Vector<?> vector)
	{
		super(Utils.LINE_SEPARATOR + vector.toString());
	}
}
