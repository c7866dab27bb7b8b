package jp.torrerix.math;

import java.io.Serializable;

/**
 * {@code double}型の値を要素にもつ抽象ベクトルクラスです。
 * <p>
 * 各演算結果を格納する変数を指定可能なメソッドを複数使い分けることで、ベクトル演算の計算時
 * パフォーマンスへの配慮が必要な場面に対応します。
 * </p>
 * 
 * @param <V> 自身を表すクラス
 * @see Vector2
 * @see Vector3
 * @see Vector4
 */
public abstract class Vector<V extends Vector<V>> implements Serializable
{
	/**
	 * Accessorに渡された無効なインデックスに対する例外を作ります。
	 * 
	 * @param index 無効だったインデックス
	 * @return 作成された例外オブジェクト
	 */
	protected IndexOutOfBoundsException createIndexOutOfBoundsException(int index)
	{
		// Used by the subclasses' get and set so the message reads the same.
		return new IndexOutOfBoundsException("index: " + index);
	}
	
	/**
	 * この{@code Vector}の次元数を返します。
	 * <p>
	 * この値と{@code V}の種類は1対1で対応しています。
	 * <pre>
	 * Vector&lt;Vector2&gt;.getDimension(); // 常に2
	 * Vector&lt;Vector3&gt;.getDimension(); // 常に3
	 * Vector&lt;Vector4&gt;.getDimension(); // 常に4
	 * </pre>
	 * </p>
	 * 
	 * @return この{@code Vector}の次元数
	 */
	public abstract int getDimension();
	
	/**
	 * インデックスが指す位置にある要素を返します。
	 * 
	 * @param index 0から始まるインデックス値
	 * @return 返された要素の値
	 * @throws IndexOutOfBoundsException インデックスが指す位置が定義されていない場合
	 */
	public abstract double get(int index) throws IndexOutOfBoundsException;
	
	/**
	 * インデックスが指す位置の要素の値を、指定した値に置き換えます。
	 * 
	 * @param index 0から始まるインデックス値
	 * @param value 置き換える値
	 * @throws IndexOutOfBoundsException インデックスが指す位置が定義されていない場合
	 */
	public abstract void set(int index, double value) throws IndexOutOfBoundsException;
	
	/**
	 * ベクトルに含まれるすべての要素をコピーして{@code double[]}として返します。
	 * 
	 * @return すべての要素を格納した新しい配列
	 * @see #getElements(double[])
	 */
	public double[] getElements()
	{
		// The array is sized by getDimension(), so it fits exactly.
		return this.getElements(new double[this.getDimension()]);
	}
	
	/**
	 * ベクトルに含まれるすべての要素を、配列にコピーします。
	 * 
	 * @param saveTo 要素のコピー先となる配列
	 * @return パラメータとして渡された{@code saveTo}自身
	 */
	public abstract double[] getElements(double[] saveTo);
	
	/**
	 * このベクトルが無限大や数ではないとみなせる要素を含まないかを返します。
	 * <p>
	 * これは、<code>
	 * !{@link #containsNaNElement()} &amp;&amp; !{@link #containsInfiniteElement()}
	 * </code>と等しい結果です。
	 * </p>
	 * 
	 * @return このベクトルがNaNも無限大も含まない場合はtrue
	 * @see #containsNaNElement()
	 * @see #containsInfiniteElement()
	 */
	public boolean isFinite()
	{
		return !this.containsNaNElement() && !this.containsInfiniteElement();
	}
	
	/**
	 * ベクトルが{@link Double#NaN 数ではないとみなせる要素}を含むかを返します。
	 * 
	 * @return いずれかの要素が{@link Double#NaN}の場合、{@code true}。
	 */
	public abstract boolean containsNaNElement();
	
	/**
	 * ベクトルが{@link Double#isInfinite() 無限大とみなせる要素}を含むかを返します。
	 * 
	 * @return いずれかの要素が{@link Double#isInfinite() 無限大}の場合、{@code true}。
	 */
	public abstract boolean containsInfiniteElement();
	
	/**
	 * この{@code Vector}の要素の値をすべて負数にした{@code Vector}を返します。
	 * 
	 * @return {@code this}の負数
	 */
	public V negate()
	{
		// Multiplying by -1 turns 0.0 into -0.0.
		return this.negate(this.create());
	}
	
	/**
	 * この{@code Vector}の要素の値をすべて負数にした{@code Vector}を返します。
	 * 
	 * @param saveTo 結果を格納する{@code V}型の{@code Vector}
	 * @return {@code this}の負数
	 */
	public V negate(V saveTo)
	{
		return this.multiply(-1.0, saveTo);
	}
	
	/**
	 * {@code this}と同じ方向の、長さ1のベクトルを返します。
	 * <p>
	 * 零ベクトルは方向を持たないため、{@code Vector}の長さが0以下の場合、
	 * {@code ZeroVectorException}をスローします。
	 * </p>
	 * 
	 * @return 単位ベクトル
	 * @throws ZeroVectorException {@code this} が零ベクトルの場合
	 */
	public V normalize() throws ZeroVectorException
	{
		return this.normalize(this.create());
	}
	
	/**
	 * {@code this}と同じ方向の、長さ1のベクトルを{@code saveTo}に格納して返します。
	 * <p>
	 * 零ベクトルは方向を持たないため、{@code Vector}の長さが0以下の場合、
	 * {@code ZeroVectorException}をスローします。
	 * </p>
	 * 
	 * @param saveTo 結果を格納する{@code V}型の{@code Vector}
	 * @return 単位ベクトル
	 * @throws ZeroVectorException {@code this} が零ベクトルの場合
	 */
	public V normalize(V saveTo) throws ZeroVectorException
	{
		// With tolerance 0, this throws only when the length is exactly 0.
		return this.normalize(0, saveTo);
	}
	
	/**
	 * {@code this}と同じ方向の、長さ1のベクトルを返します。
	 * <p>
	 * {@code Vector}が零ベクトルかは、{@code Vector}の長さが{@code tolerance}以下かどうかで
	 * 判断されます。零ベクトルは方向を持たないため、零ベクトルだと判断された場合、
	 * {@code ZeroVectorException}をスローします。
	 * </p>
	 * 
	 * @param tolerance このベクトルを零ベクトルだと判断する閾値
	 * @return 単位ベクトル
	 * @throws ZeroVectorException {@code this} が零ベクトルと判断された場合
	 */
	public V normalize(double tolerance) throws ZeroVectorException
	{
		return this.normalize(tolerance, this.create());
	}
	
	/**
	 * {@code this}と同じ方向の、長さ1のベクトルを{@code saveTo}に格納して返します。
	 * <p>
	 * {@code Vector}が零ベクトルかは、{@code Vector}の長さが{@code tolerance}以下かどうかで
	 * 判断されます。零ベクトルは方向を持たないため、零ベクトルだと判断された場合、
	 * {@code ZeroVectorException}をスローします。
	 * </p>
	 * 
	 * @param tolerance このベクトルを零ベクトルだと判断する閾値
	 * @param saveTo 結果を格納する{@code V}型の{@code Vector}
	 * @return 単位ベクトル
	 * @throws ZeroVectorException {@code this} が零ベクトルと判断された場合
	 */
	public V normalize(double tolerance, V saveTo) throws ZeroVectorException
	{
		double length = this.getLength();
		
		// The tolerance is compared to the length itself, not squared, so a negative tolerance
		// never throws. A NaN length also passes and produces NaN elements.
		if (length <= tolerance)
			throw new ZeroVectorException(this);
		else
			return this.multiply(1 / length, saveTo);
	}
	
	/**
	 * 各値がこの{@code Vector}と別の{@code Vector}の各値の和であるような{@code Vector}を返します。
	 * 
	 * @param other 加数となる{@code Vector}
	 * @return {@code this}と{@code other}の各値の和があるベクトル
	 */
	public V add(V other)
	{
		return this.add(other, this.create());
	}
	
	/**
	 * この{@code Vector}と別の{@code Vector}の各値の和を算出して{@code saveTo}に格納します。
	 * 
	 * @param other 加数となる{@code Vector}
	 * @param saveTo 結果を保存する先の{@code Vector}
	 * @return 結果が格納された{@code saveTo}
	 */
	public abstract V add(V other, V saveTo);
	
	/**
	 * 各値がこの{@code Vector}の各値から別の{@code Vector}の各値を減じた値であるような{@code Vector}を返します。
	 * 
	 * @param other 減数となる{@code Vector}
	 * @return {@code this}の各値から{@code other}の各値を減じた値があるベクトル
	 */
	public V subtract(V other)
	{
		return this.subtract(other, this.create());
	}
	
	/**
	 * この{@code Vector}の各値から別の{@code Vector}の各値を減じた値を算出して{@code saveTo}に格納します。
	 * 
	 * @param other 減数となる{@code Vector}
	 * @param saveTo 結果を保存する先の{@code Vector}
	 * @return 結果が格納された{@code saveTo}
	 */
	public abstract V subtract(V other, V saveTo);
	
	/**
	 * 各値がこの{@code Vector}の各値に別の値を乗じた値であるような{@code Vector}を返します。
	 * 
	 * @param scalar 全要素に乗じる値
	 * @return 各値がこの{@code Vector}の各値に別の値を乗じた値であるような{@code Vector}
	 */
	public V multiply(double scalar)
	{
		return this.multiply(scalar, this.create());
	}
	
	/**
	 * 各値がこの{@code Vector}の各値に別の値を乗じた値であるような{@code Vector}を取得し、
	 * 結果を{@code saveTo}に格納します。
	 * 
	 * @param scalar 全要素に乗じる値
	 * @param saveTo 結果を保存する先の{@code Vector}
	 * @return 結果が格納された{@code saveTo}
	 */
	public abstract V multiply(double scalar, V saveTo);
	
	/**
	 * この{@code Vector}の長さの2乗を返します。
	 * 
	 * @return 長さの2乗
	 */
	@SuppressWarnings("unchecked")
	public double getSquareLength()
	{
		// The cast holds because V is always the implementing class itself.
		return this.getDotProduct((V) this);
	}
	
	/**
	 * この{@code Vector}の長さを返します。
	 * 
	 * @return 長さ
	 */
	public double getLength()
	{
		// Squared first, so a component near 1e200 overflows to infinity even though the length
		// itself would fit.
		return Math.sqrt(this.getSquareLength());
	}
	
	/**
	 * この{@code Vector}が他の{@code Vector}と等しいかを調べます。
	 * <p>
	 * 誤差を許容して比較する場合は{@link #nearlyEquals(Vector, double)}を使用します。
	 * </p>
	 * 
	 * @param obj このベクトルと比較するオブジェクト
	 * @return {@code obj} が {@code this} と等しい場合、{@code true} 。
	 */
	@Override
	public abstract boolean equals(Object obj);
	
	/**
	 * この{@code Vector}のハッシュ値を返します。
	 * 
	 * @return ハッシュ値
	 */
	@Override
	public abstract int hashCode();
	
	/**
	 * この{@code Vector}と別の{@code Vector}の各要素の差の絶対値が、すべて{@code |precision|}以下かどうかを調べます。
	 * 
	 * @param other 比較対象の{@code Vector}
	 * @param precision 許容範囲
	 * @return すべての要素が許容範囲内で等しい場合、{@code true}。
	 */
	public abstract boolean nearlyEquals(V other, double precision);
	
	/**
	 * この{@code Vector}から別の{@code Vector}までの距離の2乗を返します。
	 * 
	 * @param other 比較対象の{@code Vector}
	 * @return 互いの距離の2乗
	 * @see #getDistance(Vector)
	 */
	public double getSquareDistance(V other)
	{
		// Allocates a temporary difference vector; Vector2, Vector3 and Vector4 override this
		// without allocating.
		return this.subtract(other).getSquareLength();
	}
	
	/**
	 * この{@code Vector}から別の{@code Vector}までの距離を、
	 * {@code getSquareDistance(other)}の正の平方根として返します。
	 * 
	 * @param other 比較対象の{@code Vector}
	 * @return 互いの距離
	 * @see #getSquareDistance(Vector)
	 */
	public double getDistance(V other)
	{
		return Math.sqrt(this.getSquareDistance(other));
	}
	
	/**
	 * この{@code Vector}と別の{@code Vector}の内積を返します。
	 * <p>
	 * 内積は互いの{@code Vector}のなす角のコサインに比例します。
	 * それによって、同じ方向を向いているか、異なる方向を向いているかが判断できます。
	 * </p>
	 * 
	 * @param other 内積の演算相手となる{@code Vector}
	 * @return 内積の計算結果
	 */
	public abstract double getDotProduct(V other);
	
	/**
	 * この{@code Vector}と別の{@code Vector}がなす角のコサインを返します。
	 * <p>
	 * コサインの値は2つの{@code Vector}の内積と長さから算出します。
	 * </p>
	 * 
	 * @param other なす角の対象となる{@code Vector}
	 * @return 2つのベクトルのなす角のコサイン値
	 */
	public double getCosineOfAngleBetween(V other)
	{
		// Both lengths share one square root. A zero vector on either side gives 0/0, which is
		// NaN.
		return this.getDotProduct(other) / Math.sqrt(this.getSquareLength() * other.getSquareLength());
	}
	
	/**
	 * この{@code Vector}と別の{@code Vector}がなす角をラジアン単位で返します。
	 * <p>
	 * {@link #getCosineOfAngleBetween(Vector) 2つのベクトルのコサイン値}からArcCosineを
	 * 算出し、-1以下の値の場合は{@link Math#PI}を、1以上の値の場合は{@code 0}を返します。
	 * </p>
	 * 
	 * @param other なす角の対象となる{@code Vector}
	 * @return コサイン値のArcCosine
	 */
	public double getAngleBetween(V other)
	{
		double cosine = this.getCosineOfAngleBetween(other);
		
		// Rounding can push the cosine just past ±1, where Math.acos would return NaN, so such
		// values are clamped to π or 0.
		if (cosine <= -1.0)
			return Math.PI;
		if (cosine >= 1.0)
			return 0.0;
		// A NaN cosine passes both checks and yields NaN.
		return Math.acos(cosine);
	}
	
	/**
	 * このベクトルと{@code other}の間を補間したベクトルを返します。
	 * {@code ratio}が0のときは{@code this}、1のときは{@code other}になります。
	 */
	public V interpolate(V other, double ratio)
	{
		return this.interpolate(other, ratio, this.create());
	}
	
	/**
	 * このベクトルと{@code other}の間を補間したベクトルを{@code saveTo}に格納して返します。
	 * {@code ratio}が0のときは{@code this}、1のときは{@code other}になります。
	 */
	public V interpolate(V other, double ratio, V saveTo)
	{
		// Computes (this - other) * (1 - ratio) + other, which equals this * (1 - ratio) + other *
		// ratio. With this 0, other 4 and ratio 0.25: -4 * 0.75 + 4 = 1. saveTo may be this but
		// must not be other, since other is read again after saveTo is written.
		this.subtract(other, saveTo).multiply(1.0 - ratio, saveTo).add(other, saveTo);
		
		return saveTo;
	}
	
	/**
	 * Returns a new zero vector of the same type; every overload without saveTo relies on it.
	 */
	protected abstract V create();
	
	/**
	 * Copies every element into saveTo and returns saveTo.
	 */
	public abstract V copy(V saveTo);
	
	@Override
	public V clone()
	{
		// Built from create() and copy() rather than Object.clone(), so Cloneable is not needed.
		return this.copy(this.create());
	}
}
