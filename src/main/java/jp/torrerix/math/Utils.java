package jp.torrerix.math;

/* package */class Utils
{
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private Utils()
	{
	}
	
	/**
	 * {@code double}型の値に対する{@code hashCode()}の実装です。
	 * 
	 * @param value ハッシュ値を求める{@code double}型の値
	 * @return {@code value}のハッシュ値
	 */
	public static int hashCode(double value)
	{
		long bits = Double.doubleToLongBits(value);
		// Folds the 64 bits into an int by adding the upper and lower halves.
		return (int) (bits >> 32) + (int) bits;
	}
	
	/**
	 * 2つの{@code double}型の値が等しいものとみなせるかを判断します。
	 * 
	 * @param a 比較対象の値
	 * @param b 比較対象の値
	 * @param tolerance 許容範囲
	 * @return a と b の差の絶対値が {@code |tolerance|} 以下だった場合のみ {@code true} 。
	 */
	public static boolean nearlyEquals(double a, double b, double tolerance)
	{
		return isNearlyZero(a - b, tolerance);
	}
	
	/**
	 * {@code double}型の値が0とみなせるほど十分に小さいかを判断します。
	 * 
	 * @param value 判断したい値
	 * @param tolerance 0とみなす範囲を指定する値
	 * @return 値の絶対値が閾値以下の場合、{@code true}。
	 */
	public static boolean isNearlyZero(double value, double tolerance)
	{
		// Comparing squares ignores both signs without Math.abs, and a NaN value gives false. For
		// example, value -0.3 and tolerance 0.5 give 0.09 <= 0.25, which is true.
		return value * value <= tolerance * tolerance;
	}
	
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Width 9 with 4 decimals, so 1.5 prints as "   1.5000".
	 */
	public static final String DOUBLE_FORMAT = "%9.4f";
}
