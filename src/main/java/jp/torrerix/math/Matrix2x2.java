/*
 * A mutable 2x2 double matrix with public fields eRC for row R and column C, filling the
 * SquareMatrix contract. Most operations write into a caller-supplied result and return it, so one
 * instance can be reused across calls. The matrix and vector products, transpose and inversion
 * check whether result aliases an input and read into locals first. Elements pass through arrays
 * in row-major order, and static factories fill identity, zero, rotation and scaling matrices.
 */
package jp.torrerix.math;

public class Matrix2x2 extends SquareMatrix<Matrix2x2, Vector2> {
  private static final long serialVersionUID = 1L;

  public static final int NUMBER_OF_COLUMNS = 2;
  public static final int NUMBER_OF_ROWS = 2;

  /**
   * Named by one-based row then column, so e12 is get(0, 1) with the zero-based indices of get and
   * set.
   */
  public double e11;
  public double e12;
  public double e21;
  public double e22;

  public Matrix2x2() {
    super();
  }

  /**
   * Copies values, so later changes to either matrix do not affect the other.
   */
  public Matrix2x2(Matrix2x2 matrix) {
    super();
    matrix.copy(this);
  }

  public Matrix2x2(double e11, double e12,
                   double e21, double e22) {

    super();
    this.e11 = e11;
    this.e12 = e12;
    this.e21 = e21;
    this.e22 = e22;
  }

  /**
   * Reads the first four entries row-major: {a, b, c, d} gives e11=a, e12=b, e21=c, e22=d; fewer
   * than four throws ArrayIndexOutOfBoundsException.
   */
  public Matrix2x2(double[] elements) {
    super();
    setElements(elements);
  }

  @Override
  protected Matrix2x2 create() {
    return new Matrix2x2();
  }

  @Override
  protected Vector2 createVector() {
    return new Vector2();
  }

  @Override
  public double get(int row, int column) throws IndexOutOfBoundsException {
    // Any pair outside 0..1 falls through to the exception below; get(1, 2) breaks out of the
    // inner switch, get(2, 0) matches no case.
    switch (row) {
    case 0:
      switch (column) {
      case 0: return e11;
      case 1: return e12;
      }
      break;

    case 1:
      switch (column) {
      case 0: return e21;
      case 1: return e22;
      }
      break;
    }

    throw createIndexOutOfBoundsException(row, column);
  }

  @Override
  public void set(int row, int column, double value) throws IndexOutOfBoundsException {
    // Same index mapping as get; an invalid pair throws before any element changes.
    switch (row) {
    case 0:
      switch (column) {
      case 0: e11 = value; return;
      case 1: e12 = value; return;
      }
      break;

    case 1:
      switch (column) {
      case 0: e21 = value; return;
      case 1: e22 = value; return;
      }
      break;
    }

    throw createIndexOutOfBoundsException(row, column);
  }

  @Override
  public boolean containsNaNElement() {
    return Double.isNaN(e11) || Double.isNaN(e12) || Double.isNaN(e21) || Double.isNaN(e22);
  }

  @Override
  public boolean containsInfiniteElement() {
    return Double.isInfinite(e11) || Double.isInfinite(e12) || Double.isInfinite(e21) || Double.isInfinite(e22);
  }

  @Override
  public int getNumberOfRows() {
    return NUMBER_OF_ROWS;
  }

  @Override
  public int getNumberOfColumns() {
    return NUMBER_OF_COLUMNS;
  }

  @Override
  public Vector2 getColumn(int column, Vector2 vector) {
    switch (column) {
    case 0: vector.x = e11; vector.y = e21; return vector;
    case 1: vector.x = e12; vector.y = e22; return vector;
    // Unlike get and set, this exception carries no message naming the index.
    default: throw new IndexOutOfBoundsException();
    }
  }

  @Override
  public void setColumn(int column, Vector2 vector) {
    switch (column) {
    case 0: e11 = vector.x; e21 = vector.y; return;
    case 1: e12 = vector.x; e22 = vector.y; return;
    default: throw new IndexOutOfBoundsException();
    }
  }

  @Override
  public double[] getElements(double[] elements) {
    // elements needs at least four slots; entries past index 3 are left untouched.
    elements[0] = e11;
    elements[1] = e12;
    elements[2] = e21;
    elements[3] = e22;
    return elements;
  }

  @Override
  public void setElements(double[] elements) {
    e11 = elements[0];
    e12 = elements[1];
    e21 = elements[2];
    e22 = elements[3];
  }

  @Override
  public Matrix2x2 add(Matrix2x2 matrix, Matrix2x2 result) {
    result.e11 = e11 + matrix.e11;
    result.e12 = e12 + matrix.e12;
    result.e21 = e21 + matrix.e21;
    result.e22 = e22 + matrix.e22;
    return result;
  }

  @Override
  public Matrix2x2 subtract(Matrix2x2 matrix, Matrix2x2 result) {
    result.e11 = e11 - matrix.e11;
    result.e12 = e12 - matrix.e12;
    result.e21 = e21 - matrix.e21;
    result.e22 = e22 - matrix.e22;
    return result;
  }

  @Override
  public Matrix2x2 multiply(double scalar, Matrix2x2 result) {
    result.e11 = e11 * scalar;
    result.e12 = e12 * scalar;
    result.e21 = e21 * scalar;
    result.e22 = e22 * scalar;
    return result;
  }

  @Override
  public Matrix2x2 multiply(Matrix2x2 matrix, Matrix2x2 result) {
    // With result distinct from both operands, writing directly works; if result were this, the
    // new e11 would replace the e11 still needed for e12.
    if (result != this && matrix != result) {
      // Row of this times column of matrix: [[1,2],[3,4]] times [[0,1],[1,0]] gives [[2,1],[4,3]].
      result.e11 = e11 * matrix.e11 + e12 * matrix.e21;
      result.e12 = e11 * matrix.e12 + e12 * matrix.e22;
      result.e21 = e21 * matrix.e11 + e22 * matrix.e21;
      result.e22 = e21 * matrix.e12 + e22 * matrix.e22;
    } else {
      // result aliases an operand, so read all elements before writing
      double e11 = this.e11;
      double e12 = this.e12;
      double e21 = this.e21;
      double e22 = this.e22;
      double m11 = matrix.e11;
      double m12 = matrix.e12;
      double m21 = matrix.e21;
      double m22 = matrix.e22;

      result.e11 = e11 * m11 + e12 * m21;
      result.e12 = e11 * m12 + e12 * m22;
      result.e21 = e21 * m11 + e22 * m21;
      result.e22 = e21 * m12 + e22 * m22;
    }

    return result;
  }

  @Override
  public Vector2 multiply(Vector2 vector, Vector2 result) {
    // When vector and result are one object, both components are computed before writing, because
    // y still needs the old vector.x.
    if (vector == result) {
      double x = e11 * vector.x + e12 * vector.y;
      double y = e21 * vector.x + e22 * vector.y;
      result.x = x;
      result.y = y;
    } else {
      result.x = e11 * vector.x + e12 * vector.y;
      result.y = e21 * vector.x + e22 * vector.y;
    }

    return result;
  }

  @Override
  public Matrix2x2 transpose(Matrix2x2 result) {
    // In place only the off-diagonal pair swaps; the saved copies keep e12 from being lost once
    // e21 is written into it.
    if (this == result) {
      double e21 = this.e21;
      double e12 = this.e12;

      result.e11 = this.e11;
      result.e12 = e21;
      result.e21 = e12;
      result.e22 = this.e22;
    } else {
      result.e11 = this.e11;
      result.e12 = this.e21;
      result.e21 = this.e12;
      result.e22 = this.e22;
    }

    return result;
  }

  @Override
  protected Matrix2x2 invertWithDeterminant(double det, Matrix2x2 result) {
    if (this == result) {
      double e22 = this.e22;
      double e11 = this.e11;

      result.e11 = e22;
      result.e12 = -this.e12;
      result.e21 = -this.e21;
      result.e22 = e11;
    } else {
      result.e11 = this.e22;
      result.e12 = -this.e12;
      result.e21 = -this.e21;
      result.e22 = this.e11;
    }

    // Scaling result into itself works because each element is scaled independently.
    return result.multiply(1.0 / det, result);
  }

  @Override
  public double getDeterminant() {
    // For [[4,7],[2,6]]: 4*6 - 7*2 = 10.
    return e11 * e22 - e12 * e21;
  }

  @Override
  public Matrix2x2 copy(Matrix2x2 result) {
    result.e11 = e11;
    result.e12 = e12;
    result.e21 = e21;
    result.e22 = e22;
    return result;
  }

  @Override
  public boolean equals(Object object) {
    // Exact == comparison, so 0.0 equals -0.0 and a NaN element never matches; any other
    // SquareMatrix is compared element by element only if it is also 2x2.
    if (object instanceof Matrix2x2) {
      Matrix2x2 matrix = (Matrix2x2) object;

      return (e11 == matrix.e11 && e12 == matrix.e12 && e21 == matrix.e21 && e22 == matrix.e22);

    } else if (object instanceof SquareMatrix) {
      SquareMatrix<?, ?> matrix = (SquareMatrix<?, ?>) object;

      if(getNumberOfRows() == matrix.getNumberOfRows() && getNumberOfColumns() == matrix.getNumberOfColumns()) {
        return (e11 == matrix.get(0, 0) && e12 == matrix.get(0, 1) &&
                e21 == matrix.get(1, 0) && e22 == matrix.get(1, 1));
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Summing per-element hashes ignores position, so a matrix and its transpose hash alike.
    int hc = 0;
    hc += Utils.hashCode(e11);
    hc += Utils.hashCode(e12);
    hc += Utils.hashCode(e21);
    hc += Utils.hashCode(e22);
    return hc;
  }

  @Override
  public boolean nearlyEquals(Matrix2x2 matrix, double epsilon) {
    // Each element must pass Utils.nearlyEquals with the same epsilon; the first miss ends the
    // check.
    return (Utils.nearlyEquals(e11, matrix.e11, epsilon) &&
            Utils.nearlyEquals(e12, matrix.e12, epsilon) &&
            Utils.nearlyEquals(e21, matrix.e21, epsilon) &&
            Utils.nearlyEquals(e22, matrix.e22, epsilon));
  }

  @Override
  public String toString() {
    // Two rows, each element right-aligned in nine characters with four decimals, joined by
    // Utils.LINE_SEPARATOR.
    return String.format("| %9.4f %9.4f |" + Utils.LINE_SEPARATOR +
                         "| %9.4f %9.4f |", e11, e12, e21, e22);
  }

  static public Matrix2x2 getIdentity() {
    return getIdentity(new Matrix2x2());
  }

  static public Matrix2x2 getIdentity(Matrix2x2 result) {
    // All four elements are overwritten, so whatever result held before does not matter.
    result.e11 = 1.0;
    result.e12 = 0.0;
    result.e21 = 0.0;
    result.e22 = 1.0;
    return result;
  }

  static public Matrix2x2 getZero() {
    return getZero(new Matrix2x2());
  }

  static public Matrix2x2 getZero(Matrix2x2 result) {
    result.e11 = 0.0;
    result.e12 = 0.0;
    result.e21 = 0.0;
    result.e22 = 0.0;
    return result;
  }

  static public Matrix2x2 getRotation(double angle) {
    return getRotation(angle, new Matrix2x2());
  }

  static public Matrix2x2 getRotation(double angle, Matrix2x2 result) {
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);

    // Rotates column vectors counterclockwise by angle radians in a y-up frame: angle pi/2 maps
    // (1, 0) to about (0, 1).
    result.e11 = cos;
    result.e12 = -sin;
    result.e21 = sin;
    result.e22 = cos;

    return result;
  }

  static public Matrix2x2 getScaling(Vector2 vector) {
    return getScaling(vector, new Matrix2x2());
  }

  static public Matrix2x2 getScaling(Vector2 vector, Matrix2x2 result) {
    // Diagonal matrix scaling x by vector.x and y by vector.y; (2, 3) maps (1, 1) to (2, 3).
    result.e11 = vector.x;
    result.e12 = 0.0;
    result.e21 = 0.0;
    result.e22 = vector.y;
    return result;
  }
}
