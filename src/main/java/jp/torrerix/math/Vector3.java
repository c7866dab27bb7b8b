package jp.torrerix.math;

/**
 * 3次元の幾何学的ベクトル(Geometric Vector)を表現するクラスです。
 * <p>
 * 2次元ベクトル{@link Vector2}から3次元ベクトルを生成するメソッドや、
 * 外積などの3次元ベクトル固有の演算を提供します。
 * </p>
 */
public class Vector3 extends Vector<Vector3>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * このベクトルの構成要素の数(=次元数)を表します。
	 */
	public static final int DIMENSION = 3;
	
	/**
	 * このベクトルのx成分。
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
	 * 新しく {@code Vector3} を構築する。各座標の値は0。
	 */
	public Vector3()
	{
	}
	
	public Vector3(Vector3 other)
	{
		// Copies from other into this; other must not be null.
		other.copy(this);
	}
	
	/**
	 * 各座標が引き数と等しい新しい {@code Vector3} を構築する。
	 * 
	 * @param x {@link #x}
	 * @param y {@link #y}
	 * @param z {@link #z}
	 */
	public Vector3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/*
	 * 3要素の配列からVector3を構築します。
	 */
	public Vector3(double[] values)
	{
		// Only the first three elements are read. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		this.x = values[0];
		this.y = values[1];
		this.z = values[2];
	}
	
	@Override
	protected Vector3 create()
	{
		return new Vector3();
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
			
			default :
				throw this.createIndexOutOfBoundsException(index);
		}
	}
	
	@Override
	public Vector3 add(Vector3 other, Vector3 saveTo)
	{
		// Each component reads only its own inputs before writing, so saveTo may be this or other.
		// The same holds for subtract and multiply.
		saveTo.x = this.x + other.x;
		saveTo.y = this.y + other.y;
		saveTo.z = this.z + other.z;
		return saveTo;
	}
	
	@Override
	public Vector3 subtract(Vector3 other, Vector3 saveTo)
	{
		saveTo.x = this.x - other.x;
		saveTo.y = this.y - other.y;
		saveTo.z = this.z - other.z;
		return saveTo;
	}
	
	@Override
	public Vector3 multiply(double scalar, Vector3 saveTo)
	{
		saveTo.x = this.x * scalar;
		saveTo.y = this.y * scalar;
		saveTo.z = this.z * scalar;
		return saveTo;
	}
	
	@Override
	public double getSquareDistance(Vector3 other)
	{
		// Overridden to avoid the temporary vector that the base version allocates.
		double xDiff = this.x - other.x;
		double yDiff = this.y - other.y;
		double zDiff = this.z - other.z;
		return xDiff * xDiff + yDiff * yDiff + zDiff * zDiff;
	}
	
	@Override
	public double getDotProduct(Vector3 other)
	{
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}
	
	/**
	 * このベクトルと引数とする別のベクトルとの外積を計算し、{@code saveTo}に格納する。
	 * 
	 * @param other 外積の計算対象となる別の {@code Vector3}
	 * @param saveTo 結果を格納する {@code Vector3}
	 * @return {@code this} と {@code other} の外積が格納された {@code saveTo}
	 */
	public Vector3 getCrossProduct(Vector3 other, Vector3 saveTo)
	{
		// When saveTo is distinct from both inputs, results are written directly. Otherwise,
		// writing saveTo.x first would change the x used for saveTo.y. For example, (1, 0, 0) ×
		// (0, 1, 0) = (0, 0, 1).
		if (this != saveTo && other != saveTo)
		{
			saveTo.x = this.y * other.z - this.z * other.y;
			saveTo.y = this.z * other.x - this.x * other.z;
			saveTo.z = this.x * other.y - this.y * other.x;
		}
		else
		{
			// saveTo が入力と同じインスタンスなので、書き込む前に全成分を退避する
			double thisX = this.x;
			double thisY = this.y;
			double thisZ = this.z;
			double otherX = other.x;
			double otherY = other.y;
			double otherZ = other.z;
			saveTo.x = thisY * otherZ - otherY * thisZ;
			saveTo.y = thisZ * otherX - otherZ * thisX;
			saveTo.z = thisX * otherY - otherX * thisY;
		}
		
		return saveTo;
	}
	
	/**
	 * このベクトルと引数とする別のベクトルとの外積である新しいベクトルを作成する。
	 * この操作では新しいベクトルが生成される。
	 * たくさんの外積の計算が必要な場合は{@link #getCrossProduct(Vector3, Vector3)}の利用を検討する。
	 * 
	 * @param other 外積の計算対象となる別の {@code Vector3}
	 * @return {@code this} と {@code other} の外積である新しいベクトル
	 * @see #getCrossProduct(Vector3, Vector3)
	 */
	public Vector3 getCrossProduct(Vector3 other)
	{
		return this.getCrossProduct(other, new Vector3());
	}
	
	/**
	 * このベクトルと別のベクトルが形成する角を、符号付きのラジアン値として求める。
	 * 角の符号は、2つのベクトルの外積と{@code basis}の内積が負のとき負になる。
	 * 
	 * @param other 角を形成する別のベクトル
	 * @param basis 角の向きを決めるベクトル
	 * @return このベクトルと {@code other} が形成する符号付きの角(ラジアン)
	 */
	public double getOrientedAngle(Vector3 other, Vector3 basis)
	{
		// getAngleBetween returns a value in [0, π], or NaN if either vector is zero.
		double angle = this.getAngleBetween(other);
		// Allocates a new cross product on each call. If the cross product is perpendicular to
		// basis, or zero because the vectors are parallel, direction is 0 and the angle stays
		// positive.
		double direction = this.getCrossProduct(other).getDotProduct(basis);
		if (direction < 0.0)
			angle = -angle;
		// Only an unnegated π reaches this point, and it becomes -π, so results lie in [-π, π).
		// Opposite vectors, whose cross product is zero, give -π.
		if (angle >= Math.PI)
			return -Math.PI;
		return angle;
	}
	
	/**
	 * このベクトルのx要素とy要素を抽出して{@code saveTo}に格納して返します。
	 * z要素は失われます。
	 * 
	 * @return {@code x} {@code y} の要素を持つ {@code Vector2}
	 * @see #extract2()
	 */
	public Vector2 extract2(Vector2 saveTo)
	{
		// z is dropped; saveTo's fields are overwritten.
		saveTo.x = this.x;
		saveTo.y = this.y;
		return saveTo;
	}
	
	/**
	 * このベクトルのx要素とy要素を抽出して{@code Vector2}を返します。
	 * z要素は失われます。
	 * この操作では新しい {@code Vector2} が生成されます。
	 * たくさんの2次元データが必要な場合は{@link #extract2(Vector2)}の利用を検討します。
	 * 
	 * @see #extract2(Vector2)
	 */
	public Vector2 extract2()
	{
		return this.extract2(new Vector2());
	}
	
	@Override
	public Vector3 copy(Vector3 saveTo)
	{
		saveTo.x = this.x;
		saveTo.y = this.y;
		saveTo.z = this.z;
		return saveTo;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Vector3)
		{
			Vector3 other = (Vector3) obj;
			// Uses ==, so a NaN element never equals itself and 0.0 equals -0.0.
			return this.x == other.x && this.y == other.y && this.z == other.z;
		}
		
		if (obj instanceof Vector)
		{
			Vector other = (Vector) obj;
			
			// A Vector2 or Vector4 reports a different dimension and is never equal.
			if (this.getDimension() != other.getDimension())
				return false;
			else
				return this.x == other.get(0) && this.y == other.get(1) && this.z == other.get(2);
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Element hashes are summed, so any permutation of x, y and z hashes the same.
		return Utils.hashCode(this.x) + Utils.hashCode(this.y) + Utils.hashCode(this.z);
	}
	
	@Override
	public boolean nearlyEquals(Vector3 other, double precision)
	{
		// Checked per component with |precision|, not by distance.
		return Utils.nearlyEquals(this.x, other.x, precision) &&
				Utils.nearlyEquals(this.y, other.y, precision) &&
				Utils.nearlyEquals(this.z, other.z, precision);
	}
	
	@Override
	public boolean containsNaNElement()
	{
		return Double.isNaN(this.x) || Double.isNaN(this.y) || Double.isNaN(this.z);
	}
	
	@Override
	public boolean containsInfiniteElement()
	{
		return Double.isInfinite(this.x) || Double.isInfinite(this.y) || Double.isInfinite(this.z);
	}
	
	/**
	 * 2次元ベクトルの内容に第3成分{@code z}を補った新しいVector3を返します。
	 * 
	 * @param v 元となる2次元ベクトル
	 * @param z 第3成分に設定する値
	 * @return 第3成分が補われた3次元ベクトル
	 * @see #getFrom2(Vector2)
	 * @see #getFrom2(Vector2, double, Vector3)
	 */
	public static Vector3 getFrom2(Vector2 v, double z)
	{
		return getFrom2(v, z, new Vector3());
	}
	
	/**
	 * 2次元ベクトルの内容に第3成分{@code z}を補った3次元ベクトルを{@code saveTo}に格納して返します。
	 * 
	 * @param v 元となる2次元ベクトル
	 * @param z 第3成分に設定する値
	 * @param saveTo 結果を格納する3次元ベクトル
	 * @return 第3成分が補われた3次元ベクトル
	 * @see #getFrom2(Vector2)
	 * @see #getFrom2(Vector2, double)
	 */
	public static Vector3 getFrom2(Vector2 v, double z, Vector3 saveTo)
	{
		saveTo.x = v.x;
		saveTo.y = v.y;
		saveTo.z = z;
		return saveTo;
	}
	
	/**
	 * 2次元ベクトルの内容に第3成分として1を補った3次元ベクトルを返します。
	 * この操作では新しい {@code Vector3} が生成されます。
	 * たくさんの3次元データが必要な場合は{@link #getFrom2(Vector2, Vector3)}の利用を検討してください。
	 * 
	 * @param v 元となる2次元ベクトル
	 * @see #getFrom2(Vector2, double, Vector3)
	 */
	public static Vector3 getFrom2(Vector2 v)
	{
		return getFrom2(v, new Vector3());
	}
	
	/**
	 * 2次元ベクトルの内容に第3成分として1を補った3次元ベクトルを{@code saveTo}に格納して返します。
	 * 
	 * @param v 元となる2次元ベクトル
	 * @param saveTo 結果を格納する3次元ベクトル
	 * @see #getFrom2(Vector2, double, Vector3)
	 */
	public static Vector3 getFrom2(Vector2 v, Vector3 saveTo)
	{
		// z is 1.0 when not given.
		return getFrom2(v, 1.0, saveTo);
	}
	
	/**
	 * このベクトルを表す文字列を構築する。
	 * 
	 * @return このベクトルを表す文字列
	 */
	@Override
	public String toString()
	{
		return String.format("[ " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + ", " + Utils.DOUBLE_FORMAT + " ]", x, y, z);
	}
	
	@Override
	public double[] getElements(double[] saveTo)
	{
		// saveTo needs at least three elements.
		saveTo[0] = this.x;
		saveTo[1] = this.y;
		saveTo[2] = this.z;
		return saveTo;
	}
	
	@Override
	public int getDimension()
	{
		return DIMENSION;
	}
}
