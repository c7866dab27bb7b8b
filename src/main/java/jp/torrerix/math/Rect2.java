package jp.torrerix.math;

/**
 * 2次元空間における矩形を表すクラスです。
 */
public class Rect2
{
	/**
	 * 左下隅の位置ベクトル
	 */
	private Vector2 origin;
	
	/**
	 * 左下隅から右上隅への変位ベクトル
	 */
	private Vector2 size;
	
	/**
	 * 新しい{@code Rect2}インスタンスを生成します。
	 * 
	 * @param origin 左下隅の位置ベクトル
	 * @param size 左下隅から右上隅への変位ベクトル
	 */
	public Rect2(Vector2 origin, Vector2 size)
	{
		// Both vectors are cloned, so later changes to the caller's vectors do not move this
		// rectangle.
		this.origin = origin.clone();
		this.size = size.clone();
	}
	
	/**
	 * 左下隅の位置ベクトルを返します。
	 * 
	 * @return 左下隅の位置ベクトル
	 */
	public Vector2 getOrigin()
	{
		// Returns the internal vector itself, so changing its fields changes this rectangle.
		// getSize() behaves the same way.
		return this.origin;
	}
	
	/**
	 * 左下隅から右上隅への変位ベクトルを返します。
	 * 
	 * @return 左下隅から右上隅への変位ベクトル
	 */
	public Vector2 getSize()
	{
		return this.size;
	}
	
	/**
	 * 矩形の左端のX軸上の位置を返します。
	 * 
	 * @return 矩形の左端のX軸上の位置
	 */
	public double getMinX()
	{
		// size may be negative, so the smaller end is chosen by its sign. With origin.x 5 and
		// size.x -3, the minimum is 2 and the maximum is 5.
		return (this.size.x < 0.0) ? this.origin.x + this.size.x : this.origin.x;
	}
	
	/**
	 * 矩形の右端のX軸上の位置を返します。
	 * 
	 * @return 矩形の右端のX軸上の位置
	 */
	public double getMaxX()
	{
		return (this.size.x < 0.0) ? this.origin.x : this.origin.x + this.size.x;
	}
	
	/**
	 * 矩形の下端のY軸上の位置を返します。
	 * 
	 * @return 矩形の下端のY軸上の位置
	 */
	public double getMinY()
	{
		return (this.size.y < 0.0) ? this.origin.y + this.size.y : this.origin.y;
	}
	
	/**
	 * 矩形の上端のY軸上の位置を返します。
	 * 
	 * @return 矩形の上端のY軸上の位置
	 */
	public double getMaxY()
	{
		return (this.size.y < 0.0) ? this.origin.y : this.origin.y + this.size.y;
	}
	
	/**
	 * 矩形の中央のX軸上の位置を返します。
	 * 
	 * @return 矩形の中央のX軸上の位置
	 */
	public double getMidX()
	{
		// No sign check is needed here: 5 + (-3) / 2 = 3.5, the same centre whichever corner is
		// the origin.
		return this.origin.x + this.size.x / 2.0;
	}
	
	/**
	 * 矩形の中央のY軸上の位置を返します。
	 * 
	 * @return 矩形の中央のY軸上の位置
	 */
	public double getMidY()
	{
		return this.origin.y + this.size.y / 2.0;
	}
	
	/**
	 * この矩形のコピーを生成して返します。
	 * 
	 * @return この矩形のコピー
	 */
	@Override
	public Rect2 clone()
	{
		return new Rect2(this.origin, this.size);
	}
}
