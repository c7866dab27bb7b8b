package jp.torrerix.math;

/**
 * 4次元の幾何学的ベクトル(Geometric Vector)を表現するクラスです。
 * <p>
 * 3次元ベクトル{@link Vector3}と比較し、4次元では適用できない外積の演算を
 * 持ちません。
 * </p>
 */
public class Vector4 extends Vector<Vector4>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 4次元ベクトルの構成要素の数を表します。
	 */
	public static final int DIMENSION = 4;
	
	/**
	 * このベクトルのx成分
	 */
	public double x;
	
	/**
	 * このベクトルのy成分。
	 */
	public double y;
	
	/**
	 * このベクトルのz成分。
	 */
	public double z;
	
	/**
	 * このベクトルのw成分。
	 */
	public double w;
	
	/**
	 * 各要素が0の新しい {@code Vector4} を生成します。
	 */
	public Vector4()
	{
	}
	
	public Vector4(Vector4 other)
	{
		// Copies from other into this; other must not be null.
		other.copy(this);
	}
	
	/**
	 * パラメータを {@code x} {@code y} {@code z} {@code w}
	 * とするベクトルである新しい {@code Vector4} を生成します。
	 * 
	 * @param x このベクトルの  {@code x} 
	 * @param y このベクトルの  {@code y} 
	 * @param z このベクトルの  {@code z} 
	 * @param w このベクトルの  {@code w} 
	 */
	public Vector4(double x, double y, double z, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	/*
	 * 4要素の配列からVector4を構築します。
	 */
	public Vector4(double[] values)
	{
		// Only the first four elements are read. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		this.x = values[0];
		this.y = values[1];
		this.z = values[2];
		this.w = values[3];
	}
	
	@Override
	protected Vector4 create()
	{
		return new Vector4();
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
			
			case 2 :
				return this.z;
			
			case 3 :
				return this.w;
			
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
			
			case 2 :
				this.z = value;
				break;
			
			case 3 :
				this.w = value;
				break;
			default :
				throw this.createIndexOutOfBoundsException(index);
		}
	}
	
	@Override
	public double[] getElements(double[] saveTo)
	{
		// saveTo needs at least four elements.
		saveTo[0] = this.x;
		saveTo[1] = this.y;
		saveTo[2] = this.z;
		saveTo[3] = this.w;
		return saveTo;
	}
	
	@Override
	public Vector4 add(Vector4 other, Vector4 saveTo)
	{
		// Each component reads only its own inputs before writing, so saveTo may be this or other.
		// The same holds for subtract and multiply.
		saveTo.x = this.x + other.x;
		saveTo.y = this.y + other.y;
		saveTo.z = this.z + other.z;
		saveTo.w = this.w + other.w;
		return saveTo;
	}
	
	@Override
	public Vector4 subtract(Vector4 other, Vector4 saveTo)
	{
		saveTo.x = this.x - other.x;
		saveTo.y = this.y - other.y;
		saveTo.z = this.z - other.z;
		saveTo.w = this.w - other.w;
		return saveTo;
	}
	
	@Override
	public Vector4 multiply(double scalar, Vector4 saveTo)
	{
		saveTo.x = this.x * scalar;
		saveTo.y = this.y * scalar;
		saveTo.z = this.z * scalar;
		saveTo.w = this.w * scalar;
		return saveTo;
	}
	
	@Override
	public double getSquareDistance(Vector4 other)
	{
		// Overridden to avoid the temporary vector that the base version allocates.
		double xDiff = this.x - other.x;
		double yDiff = this.y - other.y;
		double zDiff = this.z - other.z;
		double wDiff = this.w - other.w;
		return xDiff * xDiff + yDiff * yDiff + zDiff * zDiff + wDiff * wDiff;
	}
	
	@Override
	public double getDotProduct(Vector4 other)
	{
		return this.x * other.x + this.y * other.y + this.z * other.z + this.w * other.w;
	}
	
	/**
	 * このベクトルのx、y、z要素を抽出して{@code saveTo}に格納して返します。
	 * w要素は失われます。
	 * 
	 * @see #extract3()
	 */
	public Vector3 extract3(Vector3 saveTo)
	{
		// w is dropped; saveTo's fields are overwritten.
		saveTo.x = this.x;
		saveTo.y = this.y;
		saveTo.z = this.z;
		return saveTo;
	}
	
	/**
	 * このベクトルのx、y、z要素を抽出して{@code Vector3}を返します。
	 * w要素は失われます。
	 * <p>
	 * この操作では新しい {@code Vector3} が生成されます。
	 * </p>
	 * 
	 * @see #extract3(Vector3)
	 */
	public Vector3 extract3()
	{
		return this.extract3(new Vector3());
	}
	
	@Override
	public Vector4 copy(Vector4 saveTo)
	{
		saveTo.x = this.x;
		saveTo.y = this.y;
		saveTo.z = this.z;
		saveTo.w = this.w;
		return saveTo;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Vector4)
		{
			Vector4 other = (Vector4) obj;
			// Uses ==, so a NaN element never equals itself and 0.0 equals -0.0.
			return this.x == other.x && this.y == other.y && this.z == other.z && this.w == other.w;
		}
		
		if (obj instanceof Vector)
		{
			Vector other = (Vector) obj;
			
			// Vectors of any other dimension are never equal.
			if (this.getDimension() != other.getDimension())
				return false;
			else
				return this.x == other.get(0) && this.y == other.get(1) && this.z == other.get(2) && this.w == other.get(3);
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Element hashes are summed, so any permutation of the four elements hashes the same.
		return Utils.hashCode(this.x) + Utils.hashCode(this.y) + Utils.hashCode(this.z) + Utils.hashCode(this.w);
	}
	
	@Override
	public boolean nearlyEquals(Vector4 other, double precision)
	{
		// Checked per component with |precision|, not by distance.
		return Utils.nearlyEquals(this.x, other.x, precision) &&
				Utils.nearlyEquals(this.y, other.y, precision) &&
				Utils.nearlyEquals(this.z, other.z, precision) &&
				Utils.nearlyEquals(this.w, other.w, precision);
	}
	
	@Override
	public boolean containsNaNElement()
	{
		return Double.isNaN(this.x) || Double.isNaN(this.y) || Double.isNaN(this.z) || Double.isNaN(this.w);
	}
	
	@Override
	public boolean containsInfiniteElement()
	{
		return Double.isInfinite(this.x) || Double.isInfinite(this.y) || Double.isInfinite(this.z) || Double.isInfinite(this.w);
	}
	
	/**
	 * 3次元ベクトルの内容に第4成分{@code w}を補った新しいVector4を返します。
	 * 
	 * @param v 元となる3次元ベクトル
	 * @param w 第4成分に設定する値
	 * @return 第4成分が補われた4次元ベクトル
	 * @see #getFrom3(Vector3)
	 * @see #getFrom3(Vector3, double, Vector4)
	 */
	public static Vector4 getFrom3(Vector3 v, double w)
	{
		return getFrom3(v, w, new Vector4());
	}
	
	/**
	 * 3次元ベクトルの内容に第4成分{@code w}を補った4次元ベクトルを{@code saveTo}に格納して返します。
	 * 
	 * @param v 元となる3次元ベクトル
	 * @param w 第4成分に設定する値
	 * @param saveTo 結果を格納する4次元ベクトル
	 * @return 第4成分が補われた4次元ベクトル
	 * @see #getFrom3(Vector3)
	 * @see #getFrom3(Vector3, double)
	 */
	public static Vector4 getFrom3(Vector3 v, double w, Vector4 saveTo)
	{
		saveTo.x = v.x;
		saveTo.y = v.y;
		saveTo.z = v.z;
		saveTo.w = w;
		return saveTo;
	}
	
	/**
	 * 3次元ベクトルの内容に第4成分として1を補った4次元ベクトルを返します。
	 * この操作では新しい {@code Vector4} が生成されます。
	 * たくさんの4次元データが必要な場合は{@link #getFrom3(Vector3, Vector4)}の利用を検討してください。
	 * 
	 * @param v 元となる3次元ベクトル
	 * @see #getFrom3(Vector3, double, Vector4)
	 */
	public static Vector4 getFrom3(Vector3 v)
	{
		return getFrom3(v, new Vector4());
	}
	
	/**
	 * 3次元ベクトルの内容に第4成分として1を補った4次元ベクトルを{@code saveTo}に格納して返します。
	 * 
	 * @param v 元となる3次元ベクトル
	 * @param saveTo 結果を格納する4次元ベクトル
	 * @see #getFrom3(Vector3, double, Vector4)
	 */
	public static Vector4 getFrom3(Vector3 v, Vector4 saveTo)
	{
		// w is 1.0 when not given.
		return getFrom3(v, 1.0, saveTo);
	}
	
	/**
	 * このベクトルを表す文字列を生成する。
	 * 
	 * @return このベクトルを表す文字列
	 */
	@Override
	public String toString()
	{
		// String.format uses the default locale, so the decimal mark can differ between systems.
		return String.format("[ " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + " ]", x, y, z, w);
	}
	
	@Override
	public int getDimension()
	{
		return DIMENSION;
	}
}
