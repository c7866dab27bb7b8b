/*
 * Vector2 is a mutable pair of public x and y fields that implements the abstract Vector
 * operations for two dimensions. Each two-argument operation writes into a caller-supplied saveTo
 * and returns it. The base class's allocating overloads get their target from create(). Index 0
 * maps to x and index 1 maps to y.
 */
package jp.torrerix.math;

/**
 * 2次元の値を要素にもつベクトルです。
 * X座標を示す{@code x}プロパティ、Y座標を示す{@code y}プロパティを持ち、オブジェクトを作成後も
 * 両プロパティは変化可能です。
 * 演算子を多重定義できないJavaの特性に配慮し、各演算結果を格納する変数を指定可能なメソッドも提供します。
 */
public class Vector2
        extends Vector<Vector2>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 2次元を構成する1次元要素の数を示します。
	 */
	public static final int DIMENSION = 2;
	
	/**
	 * X軸方向の値
	 */
	public double x;
	
	/**
	 * Y軸方向の値
	 */
	public double y;
	
	/**
	 * プロパティを指定せずに新たな2次元ベクトルを構築します。
	 */
	public Vector2()
	{
	}
	
	public Vector2(Vector2 other)
	{
		// Delegates to other.copy(this), so both fields are set from other before the constructor
		// returns.
		other.copy(this);
	}
	
	/**
	 * 指定した{@code x}、{@code y}を要素とした2次元ベクトルを作成します。
	 * 
	 * @param x X軸方向の値
	 * @param y Y軸方向の値
	 */
	public Vector2(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * 指定された配列の値を要素とした2次元ベクトルを作成します。
	 * 
	 * @param values X軸方向、Y軸方向の順に値を格納した配列
	 */
	public Vector2(double[] values)
	{
		// Only indices 0 and 1 are read. Extra elements are ignored, and a shorter array throws
		// ArrayIndexOutOfBoundsException.
		this.x = values[0];
		this.y = values[1];
	}
	
	@Override
	protected Vector2 create()
	{
		// This supplies the zeroed target that negate(), add(other), clone() and the other
		// base-class overloads write into.
		return new Vector2();
	}
	
	@Override
	public double get(int index) throws IndexOutOfBoundsException
	{
		switch (index)
		{
			case 0 :
				return this.x;
			
			case 1 :
				return this.y;
			
			default :
				throw this.createIndexOutOfBoundsException(index);
		}
	}
	
	@Override
	public void set(int index, double value) throws IndexOutOfBoundsException
	{
		switch (index)
		{
			case 0 :
				this.x = value;
				break;
				
			case 1 :
				this.y = value;
				break;
			
			default :
				throw new IndexOutOfBoundsException("index: " + index);
		}
	}
	
	@Override
	public boolean containsNaNElement()
	{
		return Double.isNaN(this.x) || Double.isNaN(this.y);
	}
	
	@Override
	public boolean containsInfiniteElement()
	{
		return Double.isInfinite(this.x) || Double.isInfinite(this.y);
	}
	
	@Override
	public double[] getElements(double[] saveTo)
	{
		// saveTo must have length of at least 2. The same array is returned.
		saveTo[0] = this.x;
		saveTo[1] = this.y;
		return saveTo;
	}
	
	@Override
	public Vector2 add(Vector2 other, Vector2 saveTo)
	{
		// saveTo may be this or other, because each component is computed from inputs that have
		// not yet been overwritten. For example, a.add(a, a) doubles a.
		saveTo.x = this.x + other.x;
		saveTo.y = this.y + other.y;
		return saveTo;
	}
	
	@Override
	public Vector2 subtract(Vector2 other, Vector2 saveTo)
	{
		saveTo.x = this.x - other.x;
		saveTo.y = this.y - other.y;
		return saveTo;
	}
	
	@Override
	public Vector2 multiply(double scalar, Vector2 saveTo)
	{
		saveTo.x = this.x * scalar;
		saveTo.y = this.y * scalar;
		return saveTo;
	}
	
	@Override
	public Vector2 copy(Vector2 saveTo)
	{
		saveTo.x = this.x;
		saveTo.y = this.y;
		return saveTo;
	}
	
	@Override
	public double getSquareDistance(Vector2 other)
	{
		// Works without the temporary vector the base version allocates. For (1,2) and (4,6), the
		// result is 9+16=25.
		double xDiff = this.x - other.x;
		double yDiff = this.y - other.y;
		return xDiff * xDiff + yDiff * yDiff;
	}
	
	@Override
	public double getDotProduct(Vector2 other)
	{
		return this.x * other.x + this.y * other.y;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Vector2)
		{
			Vector2 other = (Vector2) obj;
			// Components must match exactly. Use nearlyEquals for a tolerant comparison.
			return this.x == other.x && this.y == other.y;
		}
		
		// Any Vector of dimension 2 is compared through get(0) and get(1).
		if (obj instanceof Vector)
		{
			Vector other = (Vector) obj;
			
			if (this.getDimension() != other.getDimension())
				return false;
			else
				return this.x == other.get(0) && this.y == other.get(1);
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return Utils.hashCode(this.x) + Utils.hashCode(this.y);
	}
	
	@Override
	public boolean nearlyEquals(Vector2 other, double precision)
	{
		// For (1.0,2.0) against (1.05,2.0) with precision 0.1, the squared difference 0.0025 is at
		// most 0.01, so the result is true.
		return Utils.nearlyEquals(this.x, other.x, precision) &&
				Utils.nearlyEquals(this.y, other.y, precision);
	}
	
	/**
	 * このベクトルの文字列表現を返します。
	 */
	@Override
	public String toString()
	{
		return String.format("[ " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + " ]", x, y);
	}
	
	@Override
	public int getDimension()
	{
		return DIMENSION;
	}
}
