package jp.torrerix.math;

import java.io.Serializable;

/**
 * M is the concrete type itself. MC is the square matrix that multiplies on the right. VC is the
 * input vector, with one entry per column, and VR is the result or column vector, with one entry
 * per row.
 */
public abstract class Matrix<M extends Matrix<M, MC, VR, VC>,
                             MC extends SquareMatrix<MC, VC>,
                             VR extends Vector<VR>,
                             VC extends Vector<VC>> implements Serializable {

  /**
   * Create new column vector instance
   *
   * @return new Vector instance
   */
  abstract protected VR createVector();

  /**
   * Create new matrix instance
   *
   * @return new matrix instance
   */
  abstract protected M create();

  /**
   * Create new IndexOutOfBoundsException instance
   *
   * @param  row     row index
   * @param  column  column index
   *
   * @return new IndexOutOfBoundsException instance
   */
  protected IndexOutOfBoundsException createIndexOutOfBoundsException(int row, int column) {
    // The message carries both indices, so an out-of-range row can be told apart from an
    // out-of-range column.
    return new IndexOutOfBoundsException("row: " + row + ", column: " + column);
  }

  /**
   * Get the number of rows
   *
   * @return number of rows
   */
  abstract public int getNumberOfRows();

  /**
   * Get the number of columns
   *
   * @return number of columns
   */
  abstract public int getNumberOfColumns();

  /**
   * Get element
   *
   * @param  row     row index
   * @param  column  column index
   *
   * @return element
   *
   * @exception  IndexOutOfBoundsException  If the row or column index is invalid number
   */
  abstract public double get(int row, int column) throws IndexOutOfBoundsException;

  /**
   * Set element
   *
   * @param  row     row index
   * @param  column  column index
   *
   * @exception  IndexOutOfBoundsException  If the row or column index is invalid number
   */
  abstract public void set(int row, int column, double value) throws IndexOutOfBoundsException;

  /**
   * Indicate that contains a NaN element (Not a Number)
   *
   * @return true if contains a NaN element, false otherwise
   */
  abstract public boolean containsNaNElement();

  /**
   * Indicate that contains an infinite element
   *
   * @return true if contains an infinite element, false otherwise
   */
  abstract public boolean containsInfiniteElement();

  /**
   * Indicate that element value can be represented as a number
   *
   * @return true if can, false otherwise
   */
  public boolean isFinite() {
    // Both checks are required, because a NaN is not infinite and an infinity is not NaN.
    return ! containsNaNElement() && ! containsInfiniteElement();
  }

  /**
   * @param  index   column index
   * @param  result  input column vector
   *
   * @return {@code result}
   *
   * @exception  IndexOutOfBoundsException  If the column index is invalid number
   */
  abstract public VR getColumn(int index, VR result);

  /**
   * @param  index  column index
   *
   * @return new column vector
   *
   * @exception  IndexOutOfBoundsException  If the column index is invalid number
   */
  public VR getColumn(int index) {
    // Allocates a fresh vector on every call. To reuse storage, pass a result to the two-argument
    // form.
    return getColumn(index, createVector());
  }

  /**
   * @param  index   column index
   * @param  vector  column vector
   *
   * @exception  IndexOutOfBoundsException  If the column index is invalid number
   */
  abstract public void setColumn(int index, VR vector);

  /**
   * @param  elements  input array
   *
   * @return {@code elements}
   */
  abstract public double[] getElements(double[] elements);

  /**
   * Get all elements
   * <p>
   * Row by row, beginning from the top left element
   *
   * @return elements vector
   */
  public double[] getElements() {
    // The array length is rows times columns, so 4 for a 2x2. The order is row-major, as the
    // two-argument form fills it.
    return getElements(new double[getNumberOfRows() * getNumberOfColumns()]);
  }

  /**
   * Set all elements
   * <p>
   * @param  elements  elements vector
   */
  abstract public void setElements(double[] elements);

  /**
   * Add a matrix to result matrix
   *
   * @param  matrix  input matrix
   * @param  result  result matrix
   *
   * @return {@code result}
   */
  abstract public M add(M matrix, M result);

  /**
   * Add a matrix
   *
   * @param  matrix  input matrix
   *
   * @return a new matrix
   */
  public M add(M matrix) {
    // Each one-argument operation allocates through create(). The two-argument forms write into
    // result and return it. Whether result may be an operand is up to each subclass.
    return add(matrix, create());
  }

  /**
   * Subtract a matrix from result matrix
   *
   * @param  matrix  input matrix
   * @param  result  result matrix
   *
   * @return {@code result}
   */
  abstract public M subtract(M matrix, M result);

  /**
   * Subtract a matrix
   *
   * @param  matrix  input matrix
   *
   * @return a new matrix
   */
  public M subtract(M matrix) {
    return subtract(matrix, create());
  }

  /**
   * Multiply a scalar to result matrix
   *
   * @param  scalar  scalar
   * @param  result  result matrix
   *
   * @return {@code result}
   */
  abstract public M multiply(double scalar, M result);

  /**
   * Multiply a scalar
   *
   * @param  scalar  scalar
   *
   * @return a new matrix
   */
  public M multiply(double scalar) {
    return multiply(scalar, create());
  }

  /**
   * Calculate product
   *
   * @param  matrix  input matrix
   * @param  result  result matrix
   *
   * @return {@code result}
   */
  abstract public M multiply(MC matrix, M result);

  /**
   * Calculate product
   *
   * @param  matrix  input matrix
   *
   * @return a new matrix
   */
  public M multiply(MC matrix) {
    // MC must be square with side equal to this matrix's column count, so the product keeps this
    // matrix's shape.
    return multiply(matrix, create());
  }

  /**
   * Calculate product vector
   *
   * @param  vector  input vector
   * @param  result  result vector
   *
   * @return {@code result}
   */
  abstract public VR multiply(VC vector, VR result);

  /**
   * Calculate product vector
   *
   * @param  vector  input vector
   *
   * @return Return a new vector
   */
  public VR multiply(VC vector) {
    return multiply(vector, createVector());
  }

  /**
   * Copy all elements
   *
   * @param  matrix  result matrix
   *
   * @return {@code matrix}
   */
  abstract public M copy(M matrix);

  @Override
  public M clone() {
    // Builds the copy through create() and copy() rather than Object.clone, so no Cloneable or
    // CloneNotSupportedException is involved. The return type narrows to M.
    return copy(create());
  }

  /**
   * Both equals and hashCode are abstract, so every subclass must define the pair together.
   */
  @Override
  abstract public boolean equals(Object object);

  /**
   * Check equality approximately
   * <p>
   * @param  matrix     input matrix
   * @param  tolerance  maximum tolerance
   *
   * @return true if nearly equaled, false otherwise
   */
  abstract public boolean nearlyEquals(M matrix, double tolerance);

  @Override
  abstract public int hashCode();
}
