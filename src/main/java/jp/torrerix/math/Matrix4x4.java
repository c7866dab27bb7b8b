/*
 * Represents a 4x4 matrix of doubles held in sixteen public fields, row by row, and implements the
 * SquareMatrix operations on them: element access, whole-matrix arithmetic, transpose, determinant
 * and inversion. Most operations write into a caller-supplied result object and return it, and
 * convenience overloads allocate that object. Operations whose results read elements they would
 * overwrite first check whether the result is the same object as an input, and then compute into
 * locals before storing. Static helpers build and take apart 3D affine transforms, with the 3x3
 * part in the upper-left block, translation in the fourth column and (0, 0, 0, 1) as the bottom
 * row; they cover identity, translation, axis-angle rotation, scaling, viewing, inversion and
 * interpolation.
 */
package jp.torrerix.math;

/**
 * 4 次正方行列
 */
public class Matrix4x4 extends SquareMatrix<Matrix4x4, Vector4> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Both dimensions are fixed at 4. getNumberOfRows and getNumberOfColumns return these values,
     * and equals compares them against other SquareMatrix implementations.
     */
    public static final int NUMBER_OF_COLUMNS = 4;
    public static final int NUMBER_OF_ROWS = 4;
    
    /**
     * Elements are named e<row><column>, with rows and columns counted from 1. Index-based access
     * counts from 0, so get(0, 0) is e11 and get(3, 2) is e43.
     */
    public double e11, e12, e13, e14;
    public double e21, e22, e23, e24;
    public double e31, e32, e33, e34;
    public double e41, e42, e43, e44;
    
    /**
     * All sixteen elements start at the Java default of 0.0, so a new instance is the zero matrix,
     * not the identity; use getIdentity for the identity.
     */
    public Matrix4x4() {
    }
    
    /**
     * Copies every element of the argument into this new instance through matrix.copy(this). A
     * null argument fails with NullPointerException.
     */
    public Matrix4x4(final Matrix4x4 matrix) {
        matrix.copy(this);
    }
    
    public Matrix4x4(
            final double e11, final double e12, final double e13, final double e14,
            final double e21, final double e22, final double e23, final double e24,
            final double e31, final double e32, final double e33, final double e34,
            final double e41, final double e42, final double e43, final double e44) {
        this.e11 = e11;
        this.e12 = e12;
        this.e13 = e13;
        this.e14 = e14;
        this.e21 = e21;
        this.e22 = e22;
        this.e23 = e23;
        this.e24 = e24;
        this.e31 = e31;
        this.e32 = e32;
        this.e33 = e33;
        this.e34 = e34;
        this.e41 = e41;
        this.e42 = e42;
        this.e43 = e43;
        this.e44 = e44;
    }
    
    /**
     * Reads the elements in row-major order, as setElements does: index = row * 4 + column,
     * counted from 0.
     */
    public Matrix4x4(final double[] elements) {
        setElements(elements);
    }
    
    /**
     * Supplies a fresh zero matrix of this concrete type. Because it is a protected override,
     * SquareMatrix code that only knows the type parameter can obtain one.
     */
    @Override
    protected Matrix4x4 create() {
        return new Matrix4x4();
    }
    
    /**
     * Supplies a fresh Vector4, the vector type paired with this matrix in the SquareMatrix type
     * parameters.
     */
    @Override
    protected Vector4 createVector() {
        return new Vector4();
    }
    
    @Override
    public int getNumberOfRows() {
        return NUMBER_OF_ROWS;
    }

    @Override
    public int getNumberOfColumns() {
        return NUMBER_OF_COLUMNS;
    }

    /**
     * Maps zero-based indices to fields with nested comparisons. The row picks the group, and the
     * column picks the element within it.
     */
    @Override
    public double get(
            final int rowIndex,
            final int columnIndex) throws IndexOutOfBoundsException {
        if (rowIndex == 0) {
            if (columnIndex == 0) {
                return e11;
            } else if (columnIndex == 1) {
                return e12;
            } else if (columnIndex == 2) {
                return e13;
            } else if (columnIndex == 3) {
                return e14;
            }
        } else if (rowIndex == 1) {
            if (columnIndex == 0) {
                return e21;
            } else if (columnIndex == 1) {
                return e22;
            } else if (columnIndex == 2) {
                return e23;
            } else if (columnIndex == 3) {
                return e24;
            }
        } else if (rowIndex == 2) {
            if (columnIndex == 0) {
                return e31;
            } else if (columnIndex == 1) {
                return e32;
            } else if (columnIndex == 2) {
                return e33;
            } else if (columnIndex == 3) {
                return e34;
            }
        } else if (rowIndex == 3) {
            if (columnIndex == 0) {
                return e41;
            } else if (columnIndex == 1) {
                return e42;
            } else if (columnIndex == 2) {
                return e43;
            } else if (columnIndex == 3) {
                return e44;
            }
        }
        // Reached whenever either index is outside 0..3, including negative values. For example,
        // (2, 4) matches the row-2 branch but none of its column tests, and falls through to this
        // line.
        throw createIndexOutOfBoundsException(rowIndex, columnIndex);
    }

    /**
     * Mirrors get: zero-based indices select one field, and each matching branch returns right
     * after its assignment. Any out-of-range pair falls through to the throw without changing the
     * matrix.
     */
    @Override
    public void set(
            final int rowIndex,
            final int columnIndex,
            final double element) throws IndexOutOfBoundsException {
        if (rowIndex == 0) {
            if (columnIndex == 0) {
                e11 = element;
                return;
            } else if (columnIndex == 1) {
                e12 = element;
                return;
            } else if (columnIndex == 2) {
                e13 = element;
                return;
            } else if (columnIndex == 3) {
                e14 = element;
                return;
            }
        } else if (rowIndex == 1) {
            if (columnIndex == 0) {
                e21 = element;
                return;
            } else if (columnIndex == 1) {
                e22 = element;
                return;
            } else if (columnIndex == 2) {
                e23 = element;
                return;
            } else if (columnIndex == 3) {
                e24 = element;
                return;
            }
        } else if (rowIndex == 2) {
            if (columnIndex == 0) {
                e31 = element;
                return;
            } else if (columnIndex == 1) {
                e32 = element;
                return;
            } else if (columnIndex == 2) {
                e33 = element;
                return;
            } else if (columnIndex == 3) {
                e34 = element;
                return;
            }
        } else if (rowIndex == 3) {
            if (columnIndex == 0) {
                e41 = element;
                return;
            } else if (columnIndex == 1) {
                e42 = element;
                return;
            } else if (columnIndex == 2) {
                e43 = element;
                return;
            } else if (columnIndex == 3) {
                e44 = element;
                return;
            }
        }
        throw createIndexOutOfBoundsException(rowIndex, columnIndex);
    }

    /**
     * Copies column columnIndex (0..3) into resultVector as x, y, z, w from top to bottom. Column
     * 3 therefore yields (e14, e24, e34, e44), the translation column of an affine transform plus
     * its last element.
     */
    @Override
    public Vector4 getColumn(
            final int columnIndex,
            final Vector4 resultVector) {
        switch (columnIndex) {
        case 0:
            resultVector.x = e11;
            resultVector.y = e21;
            resultVector.z = e31;
            resultVector.w = e41;
            return resultVector;
        case 1:
            resultVector.x = e12;
            resultVector.y = e22;
            resultVector.z = e32;
            resultVector.w = e42;
            return resultVector;
        case 2:
            resultVector.x = e13;
            resultVector.y = e23;
            resultVector.z = e33;
            resultVector.w = e43;
            return resultVector;
        case 3:
            resultVector.x = e14;
            resultVector.y = e24;
            resultVector.z = e34;
            resultVector.w = e44;
            return resultVector;
        default:
            break;
        }
        // Any columnIndex outside 0..3 arrives here through the default branch. This exception
        // carries no message, unlike the one built for get and set. resultVector is not modified
        // in that case.
        throw new IndexOutOfBoundsException();
    }

    /**
     * Inverse of getColumn: x, y, z, w of sourceVector become rows 0 to 3 of the chosen column,
     * and the other columns are untouched.
     */
    @Override
    public void setColumn(
            final int columnIndex,
            final Vector4 sourceVector) {
        switch (columnIndex) {
        case 0:
            e11 = sourceVector.x;
            e21 = sourceVector.y;
            e31 = sourceVector.z;
            e41 = sourceVector.w;
            return;
        case 1:
            e12 = sourceVector.x;
            e22 = sourceVector.y;
            e32 = sourceVector.z;
            e42 = sourceVector.w;
            return;
        case 2:
            e13 = sourceVector.x;
            e23 = sourceVector.y;
            e33 = sourceVector.z;
            e43 = sourceVector.w;
            return;
        case 3:
            e14 = sourceVector.x;
            e24 = sourceVector.y;
            e34 = sourceVector.z;
            e44 = sourceVector.w;
            return;
        default:
            break;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Writes row-major: resultElements[row * 4 + column]. For example, e23 (row 1, column 2,
     * zero-based) lands at index 1 * 4 + 2 = 6. The array needs at least 16 slots; indices past 15
     * are left alone.
     */
    @Override
    public double[] getElements(final double[] resultElements) {
        resultElements[0] = e11;
        resultElements[1] = e12;
        resultElements[2] = e13;
        resultElements[3] = e14;
        resultElements[4] = e21;
        resultElements[5] = e22;
        resultElements[6] = e23;
        resultElements[7] = e24;
        resultElements[8] = e31;
        resultElements[9] = e32;
        resultElements[10] = e33;
        resultElements[11] = e34;
        resultElements[12] = e41;
        resultElements[13] = e42;
        resultElements[14] = e43;
        resultElements[15] = e44;
        return resultElements;
    }

    /**
     * Reads elements[0..15] in row-major order and ignores any further entries. A shorter array
     * throws ArrayIndexOutOfBoundsException partway through, after the earlier fields are already
     * assigned. With length 10, for instance, e11 through e32 are updated before elements[10]
     * fails.
     */
    @Override
    public void setElements(final double[] elements) {
        e11 = elements[0];
        e12 = elements[1];
        e13 = elements[2];
        e14 = elements[3];
        e21 = elements[4];
        e22 = elements[5];
        e23 = elements[6];
        e24 = elements[7];
        e31 = elements[8];
        e32 = elements[9];
        e33 = elements[10];
        e34 = elements[11];
        e41 = elements[12];
        e42 = elements[13];
        e43 = elements[14];
        e44 = elements[15];
    }

    /**
     * Element-wise sum. Each result element reads only the two elements at its own position, so
     * resultMatrix may be this or otherMatrix without temporaries.
     */
    @Override
    public Matrix4x4 add(
            final Matrix4x4 otherMatrix,
            final Matrix4x4 resultMatrix) {
        resultMatrix.e11 = e11 + otherMatrix.e11;
        resultMatrix.e12 = e12 + otherMatrix.e12;
        resultMatrix.e13 = e13 + otherMatrix.e13;
        resultMatrix.e14 = e14 + otherMatrix.e14;
        resultMatrix.e21 = e21 + otherMatrix.e21;
        resultMatrix.e22 = e22 + otherMatrix.e22;
        resultMatrix.e23 = e23 + otherMatrix.e23;
        resultMatrix.e24 = e24 + otherMatrix.e24;
        resultMatrix.e31 = e31 + otherMatrix.e31;
        resultMatrix.e32 = e32 + otherMatrix.e32;
        resultMatrix.e33 = e33 + otherMatrix.e33;
        resultMatrix.e34 = e34 + otherMatrix.e34;
        resultMatrix.e41 = e41 + otherMatrix.e41;
        resultMatrix.e42 = e42 + otherMatrix.e42;
        resultMatrix.e43 = e43 + otherMatrix.e43;
        resultMatrix.e44 = e44 + otherMatrix.e44;
        return resultMatrix;
    }

    /**
     * Element-wise difference, this minus otherMatrix. It is alias-tolerant for the same reason as
     * add: every write depends only on the two elements at that position.
     */
    @Override
    public Matrix4x4 subtract(
            final Matrix4x4 otherMatrix,
            final Matrix4x4 resultMatrix) {
        resultMatrix.e11 = e11 - otherMatrix.e11;
        resultMatrix.e12 = e12 - otherMatrix.e12;
        resultMatrix.e13 = e13 - otherMatrix.e13;
        resultMatrix.e14 = e14 - otherMatrix.e14;
        resultMatrix.e21 = e21 - otherMatrix.e21;
        resultMatrix.e22 = e22 - otherMatrix.e22;
        resultMatrix.e23 = e23 - otherMatrix.e23;
        resultMatrix.e24 = e24 - otherMatrix.e24;
        resultMatrix.e31 = e31 - otherMatrix.e31;
        resultMatrix.e32 = e32 - otherMatrix.e32;
        resultMatrix.e33 = e33 - otherMatrix.e33;
        resultMatrix.e34 = e34 - otherMatrix.e34;
        resultMatrix.e41 = e41 - otherMatrix.e41;
        resultMatrix.e42 = e42 - otherMatrix.e42;
        resultMatrix.e43 = e43 - otherMatrix.e43;
        resultMatrix.e44 = e44 - otherMatrix.e44;
        return resultMatrix;
    }

    /**
     * Scales every element by scalar. It writes position by position, so passing this as
     * resultMatrix scales in place; invertWithDeterminant relies on that.
     */
    @Override
    public Matrix4x4 multiply(
            final double scalar,
            final Matrix4x4 resultMatrix) {
        resultMatrix.e11 = e11 * scalar;
        resultMatrix.e12 = e12 * scalar;
        resultMatrix.e13 = e13 * scalar;
        resultMatrix.e14 = e14 * scalar;
        resultMatrix.e21 = e21 * scalar;
        resultMatrix.e22 = e22 * scalar;
        resultMatrix.e23 = e23 * scalar;
        resultMatrix.e24 = e24 * scalar;
        resultMatrix.e31 = e31 * scalar;
        resultMatrix.e32 = e32 * scalar;
        resultMatrix.e33 = e33 * scalar;
        resultMatrix.e34 = e34 * scalar;
        resultMatrix.e41 = e41 * scalar;
        resultMatrix.e42 = e42 * scalar;
        resultMatrix.e43 = e43 * scalar;
        resultMatrix.e44 = e44 * scalar;
        return resultMatrix;
    }

    /**
     * Standard row-by-column product, this on the left: result element (i, j) is the dot product
     * of row i of this with column j of otherMatrix.
     */
    @Override
    public Matrix4x4 multiply(
            final Matrix4x4 otherMatrix,
            final Matrix4x4 resultMatrix) {
        // The aliased branch is needed because each field is read by several outputs. If
        // resultMatrix were this and e11 were overwritten first, r12 would still need the old e11.
        // If resultMatrix were otherMatrix, overwriting e11 would corrupt the later products that
        // read otherMatrix.e11, such as e21 and e31.
        if (resultMatrix == this || resultMatrix == otherMatrix) {
            // 結果行列が入力と同一のため、すべての要素を計算してから代入する
            final double r11 = e11 * otherMatrix.e11 + e12 * otherMatrix.e21 + e13 * otherMatrix.e31 + e14 * otherMatrix.e41;
            final double r12 = e11 * otherMatrix.e12 + e12 * otherMatrix.e22 + e13 * otherMatrix.e32 + e14 * otherMatrix.e42;
            final double r13 = e11 * otherMatrix.e13 + e12 * otherMatrix.e23 + e13 * otherMatrix.e33 + e14 * otherMatrix.e43;
            final double r14 = e11 * otherMatrix.e14 + e12 * otherMatrix.e24 + e13 * otherMatrix.e34 + e14 * otherMatrix.e44;
            final double r21 = e21 * otherMatrix.e11 + e22 * otherMatrix.e21 + e23 * otherMatrix.e31 + e24 * otherMatrix.e41;
            final double r22 = e21 * otherMatrix.e12 + e22 * otherMatrix.e22 + e23 * otherMatrix.e32 + e24 * otherMatrix.e42;
            final double r23 = e21 * otherMatrix.e13 + e22 * otherMatrix.e23 + e23 * otherMatrix.e33 + e24 * otherMatrix.e43;
            final double r24 = e21 * otherMatrix.e14 + e22 * otherMatrix.e24 + e23 * otherMatrix.e34 + e24 * otherMatrix.e44;
            final double r31 = e31 * otherMatrix.e11 + e32 * otherMatrix.e21 + e33 * otherMatrix.e31 + e34 * otherMatrix.e41;
            final double r32 = e31 * otherMatrix.e12 + e32 * otherMatrix.e22 + e33 * otherMatrix.e32 + e34 * otherMatrix.e42;
            final double r33 = e31 * otherMatrix.e13 + e32 * otherMatrix.e23 + e33 * otherMatrix.e33 + e34 * otherMatrix.e43;
            final double r34 = e31 * otherMatrix.e14 + e32 * otherMatrix.e24 + e33 * otherMatrix.e34 + e34 * otherMatrix.e44;
            final double r41 = e41 * otherMatrix.e11 + e42 * otherMatrix.e21 + e43 * otherMatrix.e31 + e44 * otherMatrix.e41;
            final double r42 = e41 * otherMatrix.e12 + e42 * otherMatrix.e22 + e43 * otherMatrix.e32 + e44 * otherMatrix.e42;
            final double r43 = e41 * otherMatrix.e13 + e42 * otherMatrix.e23 + e43 * otherMatrix.e33 + e44 * otherMatrix.e43;
            final double r44 = e41 * otherMatrix.e14 + e42 * otherMatrix.e24 + e43 * otherMatrix.e34 + e44 * otherMatrix.e44;
            resultMatrix.e11 = r11;
            resultMatrix.e12 = r12;
            resultMatrix.e13 = r13;
            resultMatrix.e14 = r14;
            resultMatrix.e21 = r21;
            resultMatrix.e22 = r22;
            resultMatrix.e23 = r23;
            resultMatrix.e24 = r24;
            resultMatrix.e31 = r31;
            resultMatrix.e32 = r32;
            resultMatrix.e33 = r33;
            resultMatrix.e34 = r34;
            resultMatrix.e41 = r41;
            resultMatrix.e42 = r42;
            resultMatrix.e43 = r43;
            resultMatrix.e44 = r44;
        } else {
            // Here resultMatrix is distinct from both inputs, so each product can be stored at
            // once without staging.
            resultMatrix.e11 = e11 * otherMatrix.e11 + e12 * otherMatrix.e21 + e13 * otherMatrix.e31 + e14 * otherMatrix.e41;
            resultMatrix.e12 = e11 * otherMatrix.e12 + e12 * otherMatrix.e22 + e13 * otherMatrix.e32 + e14 * otherMatrix.e42;
            resultMatrix.e13 = e11 * otherMatrix.e13 + e12 * otherMatrix.e23 + e13 * otherMatrix.e33 + e14 * otherMatrix.e43;
            resultMatrix.e14 = e11 * otherMatrix.e14 + e12 * otherMatrix.e24 + e13 * otherMatrix.e34 + e14 * otherMatrix.e44;
            resultMatrix.e21 = e21 * otherMatrix.e11 + e22 * otherMatrix.e21 + e23 * otherMatrix.e31 + e24 * otherMatrix.e41;
            resultMatrix.e22 = e21 * otherMatrix.e12 + e22 * otherMatrix.e22 + e23 * otherMatrix.e32 + e24 * otherMatrix.e42;
            resultMatrix.e23 = e21 * otherMatrix.e13 + e22 * otherMatrix.e23 + e23 * otherMatrix.e33 + e24 * otherMatrix.e43;
            resultMatrix.e24 = e21 * otherMatrix.e14 + e22 * otherMatrix.e24 + e23 * otherMatrix.e34 + e24 * otherMatrix.e44;
            resultMatrix.e31 = e31 * otherMatrix.e11 + e32 * otherMatrix.e21 + e33 * otherMatrix.e31 + e34 * otherMatrix.e41;
            resultMatrix.e32 = e31 * otherMatrix.e12 + e32 * otherMatrix.e22 + e33 * otherMatrix.e32 + e34 * otherMatrix.e42;
            resultMatrix.e33 = e31 * otherMatrix.e13 + e32 * otherMatrix.e23 + e33 * otherMatrix.e33 + e34 * otherMatrix.e43;
            resultMatrix.e34 = e31 * otherMatrix.e14 + e32 * otherMatrix.e24 + e33 * otherMatrix.e34 + e34 * otherMatrix.e44;
            resultMatrix.e41 = e41 * otherMatrix.e11 + e42 * otherMatrix.e21 + e43 * otherMatrix.e31 + e44 * otherMatrix.e41;
            resultMatrix.e42 = e41 * otherMatrix.e12 + e42 * otherMatrix.e22 + e43 * otherMatrix.e32 + e44 * otherMatrix.e42;
            resultMatrix.e43 = e41 * otherMatrix.e13 + e42 * otherMatrix.e23 + e43 * otherMatrix.e33 + e44 * otherMatrix.e43;
            resultMatrix.e44 = e41 * otherMatrix.e14 + e42 * otherMatrix.e24 + e43 * otherMatrix.e34 + e44 * otherMatrix.e44;
        }
        return resultMatrix;
    }

    /**
     * Treats the vector as a column (x, y, z, w) and returns M times it. Each output component is
     * the dot product of one matrix row with the input.
     */
    @Override
    public Vector4 multiply(
            final Vector4 otherVector,
            final Vector4 resultVector) {
        // Only vector aliasing needs a check, because the matrix cannot be the result vector. When
        // result and input are the same Vector4, writing x first would change the x read by y, z
        // and w. For example, with the identity matrix nothing would change anyway, but a matrix
        // that swaps x and y would end up with y equal to the new x.
        if (resultVector == otherVector) {
            final double x = e11 * otherVector.x + e12 * otherVector.y + e13 * otherVector.z + e14 * otherVector.w;
            final double y = e21 * otherVector.x + e22 * otherVector.y + e23 * otherVector.z + e24 * otherVector.w;
            final double z = e31 * otherVector.x + e32 * otherVector.y + e33 * otherVector.z + e34 * otherVector.w;
            final double w = e41 * otherVector.x + e42 * otherVector.y + e43 * otherVector.z + e44 * otherVector.w;
            resultVector.x = x;
            resultVector.y = y;
            resultVector.z = z;
            resultVector.w = w;
            return resultVector;
        } else {
            resultVector.x = e11 * otherVector.x + e12 * otherVector.y + e13 * otherVector.z + e14 * otherVector.w;
            resultVector.y = e21 * otherVector.x + e22 * otherVector.y + e23 * otherVector.z + e24 * otherVector.w;
            resultVector.z = e31 * otherVector.x + e32 * otherVector.y + e33 * otherVector.z + e34 * otherVector.w;
            resultVector.w = e41 * otherVector.x + e42 * otherVector.y + e43 * otherVector.z + e44 * otherVector.w;
        }
        return resultVector;
    }

    /**
     * Copies all sixteen fields into copiedMatrix and returns it. Copying into this is harmless,
     * since each field is assigned to itself.
     */
    @Override
    public Matrix4x4 copy(final Matrix4x4 copiedMatrix) {
        copiedMatrix.e11 = e11;
        copiedMatrix.e12 = e12;
        copiedMatrix.e13 = e13;
        copiedMatrix.e14 = e14;
        copiedMatrix.e21 = e21;
        copiedMatrix.e22 = e22;
        copiedMatrix.e23 = e23;
        copiedMatrix.e24 = e24;
        copiedMatrix.e31 = e31;
        copiedMatrix.e32 = e32;
        copiedMatrix.e33 = e33;
        copiedMatrix.e34 = e34;
        copiedMatrix.e41 = e41;
        copiedMatrix.e42 = e42;
        copiedMatrix.e43 = e43;
        copiedMatrix.e44 = e44;
        return copiedMatrix;
    }

    /**
     * Compares Matrix4x4 arguments field by field with ==, so 0.0 equals -0.0, and a matrix
     * containing NaN is not equal even to itself.
     */
    @Override
    public boolean equals(final Object object) {
        if (object instanceof Matrix4x4) {
            final Matrix4x4 matrix = (Matrix4x4) object;
            return e11 == matrix.e11
                    && e12 == matrix.e12
                    && e13 == matrix.e13
                    && e14 == matrix.e14
                    && e21 == matrix.e21
                    && e22 == matrix.e22
                    && e23 == matrix.e23
                    && e24 == matrix.e24
                    && e31 == matrix.e31
                    && e32 == matrix.e32
                    && e33 == matrix.e33
                    && e34 == matrix.e34
                    && e41 == matrix.e41
                    && e42 == matrix.e42
                    && e43 == matrix.e43
                    && e44 == matrix.e44;
        }
        // Any other SquareMatrix of the same dimensions is compared through its get(row, column)
        // values, so a different implementation holding the same numbers compares equal from this
        // side. Dimensions are checked first so that get is never called out of range.
        if (object instanceof SquareMatrix<?, ?>) {
            final SquareMatrix<?, ?> matrix = (SquareMatrix<?, ?>) object;
            if (getNumberOfRows() != matrix.getNumberOfRows()
                    || getNumberOfColumns() != matrix.getNumberOfColumns()) {
                return false;
            }
            return e11 == matrix.get(0, 0)
                    && e12 == matrix.get(0, 1)
                    && e13 == matrix.get(0, 2)
                    && e14 == matrix.get(0, 3)
                    && e21 == matrix.get(1, 0)
                    && e22 == matrix.get(1, 1)
                    && e23 == matrix.get(1, 2)
                    && e24 == matrix.get(1, 3)
                    && e31 == matrix.get(2, 0)
                    && e32 == matrix.get(2, 1)
                    && e33 == matrix.get(2, 2)
                    && e34 == matrix.get(2, 3)
                    && e41 == matrix.get(3, 0)
                    && e42 == matrix.get(3, 1)
                    && e43 == matrix.get(3, 2)
                    && e44 == matrix.get(3, 3);
        }
        // Anything else, including null (instanceof is false for null), is unequal.
        return false;
    }

    /**
     * Sums the per-element hashes from Utils.hashCode. The sum does not depend on position, so a
     * matrix and its transpose hash alike, as does any other rearrangement of the same sixteen
     * values.
     */
    @Override
    public int hashCode() {
        return Utils.hashCode(e11) + Utils.hashCode(e12) + Utils.hashCode(e13) + Utils.hashCode(e14)
                + Utils.hashCode(e21) + Utils.hashCode(e22) + Utils.hashCode(e23) + Utils.hashCode(e24)
                + Utils.hashCode(e31) + Utils.hashCode(e32) + Utils.hashCode(e33) + Utils.hashCode(e34)
                + Utils.hashCode(e41) + Utils.hashCode(e42) + Utils.hashCode(e43) + Utils.hashCode(e44);
    }

    /**
     * Passes each element pair to Utils.nearlyEquals with the same epsilon, and requires all
     * sixteen to pass. Short-circuiting stops at the first pair that fails. Unlike equals, it
     * accepts only a Matrix4x4, and a null argument throws NullPointerException on the first field
     * access.
     */
    @Override
    public boolean nearlyEquals(
            final Matrix4x4 matrix,
            final double epsilon) {
        return Utils.nearlyEquals(e11, matrix.e11, epsilon)
                && Utils.nearlyEquals(e12, matrix.e12, epsilon)
                && Utils.nearlyEquals(e13, matrix.e13, epsilon)
                && Utils.nearlyEquals(e14, matrix.e14, epsilon)
                && Utils.nearlyEquals(e21, matrix.e21, epsilon)
                && Utils.nearlyEquals(e22, matrix.e22, epsilon)
                && Utils.nearlyEquals(e23, matrix.e23, epsilon)
                && Utils.nearlyEquals(e24, matrix.e24, epsilon)
                && Utils.nearlyEquals(e31, matrix.e31, epsilon)
                && Utils.nearlyEquals(e32, matrix.e32, epsilon)
                && Utils.nearlyEquals(e33, matrix.e33, epsilon)
                && Utils.nearlyEquals(e34, matrix.e34, epsilon)
                && Utils.nearlyEquals(e41, matrix.e41, epsilon)
                && Utils.nearlyEquals(e42, matrix.e42, epsilon)
                && Utils.nearlyEquals(e43, matrix.e43, epsilon)
                && Utils.nearlyEquals(e44, matrix.e44, epsilon);
    }

    /**
     * True as soon as any element is NaN; the || chain stops at the first hit. Infinite values do
     * not count here.
     */
    @Override
    public boolean containsNaNElement() {
        return Double.isNaN(e11)
                || Double.isNaN(e12)
                || Double.isNaN(e13)
                || Double.isNaN(e14)
                || Double.isNaN(e21)
                || Double.isNaN(e22)
                || Double.isNaN(e23)
                || Double.isNaN(e24)
                || Double.isNaN(e31)
                || Double.isNaN(e32)
                || Double.isNaN(e33)
                || Double.isNaN(e34)
                || Double.isNaN(e41)
                || Double.isNaN(e42)
                || Double.isNaN(e43)
                || Double.isNaN(e44);
    }

    /**
     * True if any element is positive or negative infinity. NaN elements do not make this true;
     * containsNaNElement covers them.
     */
    @Override
    public boolean containsInfiniteElement() {
        return Double.isInfinite(e11)
                || Double.isInfinite(e12)
                || Double.isInfinite(e13)
                || Double.isInfinite(e14)
                || Double.isInfinite(e21)
                || Double.isInfinite(e22)
                || Double.isInfinite(e23)
                || Double.isInfinite(e24)
                || Double.isInfinite(e31)
                || Double.isInfinite(e32)
                || Double.isInfinite(e33)
                || Double.isInfinite(e34)
                || Double.isInfinite(e41)
                || Double.isInfinite(e42)
                || Double.isInfinite(e43)
                || Double.isInfinite(e44);
    }

    /**
     * Swaps each element (i, j) with (j, i). The diagonal e11, e22, e33 and e44 stays where it is.
     */
    @Override
    public Matrix4x4 transpose(final Matrix4x4 transposedMatrix) {
        // In-place transpose. The twelve off-diagonal values are first snapshotted into locals
        // that shadow the fields, because each swap partner would otherwise already be
        // overwritten. For example, e21 must receive the old e12 after e12 has received e21.
        if (transposedMatrix == this) {
            final double e12 = this.e12, e13 = this.e13, e14 = this.e14; // this.e12 -> transposedMatrix.e21
            final double e21 = this.e21, e23 = this.e23, e24 = this.e24; // this.e21 -> transposedMatrix.e12
            final double e31 = this.e31, e32 = this.e32, e34 = this.e34; // this.e31 -> transposedMatrix.e13
            final double e41 = this.e41, e42 = this.e42, e43 = this.e43; // this.e41 -> transposedMatrix.e14
            // The right-hand names are the locals declared above, not the fields. The diagonal
            // needs no assignment because it is unchanged by transposition.
            transposedMatrix.e12 = e21;
            transposedMatrix.e13 = e31;
            transposedMatrix.e14 = e41;
            transposedMatrix.e21 = e12;
            transposedMatrix.e23 = e32;
            transposedMatrix.e24 = e42;
            transposedMatrix.e31 = e13;
            transposedMatrix.e32 = e23;
            transposedMatrix.e34 = e43;
            transposedMatrix.e41 = e14;
            transposedMatrix.e42 = e24;
            transposedMatrix.e43 = e34;
            return transposedMatrix;
        } else {
            // Writes into a distinct object, so the diagonal must be copied as well, and fields
            // can be read directly.
            transposedMatrix.e11 = e11;
            transposedMatrix.e12 = e21;
            transposedMatrix.e13 = e31;
            transposedMatrix.e14 = e41;
            transposedMatrix.e21 = e12;
            transposedMatrix.e22 = e22;
            transposedMatrix.e23 = e32;
            transposedMatrix.e24 = e42;
            transposedMatrix.e31 = e13;
            transposedMatrix.e32 = e23;
            transposedMatrix.e33 = e33;
            transposedMatrix.e34 = e43;
            transposedMatrix.e41 = e14;
            transposedMatrix.e42 = e24;
            transposedMatrix.e43 = e34;
            transposedMatrix.e44 = e44;
        }
        return transposedMatrix;
    }

    /**
     * Builds the adjugate (the transposed matrix of cofactors, each a 3x3 minor with its
     * checkerboard sign) and then divides it by the given determinant. The determinant comes from
     * the caller and is not checked here. Its cofactor expressions are the ones getDeterminant
     * expands along the first column.
     */
    @Override
    protected Matrix4x4 invertWithDeterminant(
            final double determinant,
            final Matrix4x4 invertedMatrix) {
        // Every field is snapshotted because the adjugate formulas read elements that earlier
        // lines have already replaced when inverting in place. For instance, the e22 formula reads
        // e11, which the first assignment has overwritten.
        if (invertedMatrix == this) {
            final double e11 = this.e11, e12 = this.e12, e13 = this.e13, e14 = this.e14;
            final double e21 = this.e21, e22 = this.e22, e23 = this.e23, e24 = this.e24;
            final double e31 = this.e31, e32 = this.e32, e33 = this.e33, e34 = this.e34;
            final double e41 = this.e41, e42 = this.e42, e43 = this.e43, e44 = this.e44;
            invertedMatrix.e11 = (e22 * (e33 * e44 - e34 * e43) - e32 * (e23 * e44 - e24 * e43) + e42 * (e23 * e34 - e24 * e33));
            invertedMatrix.e12 = -(e12 * (e33 * e44 - e34 * e43) - e32 * (e13 * e44 - e14 * e43) + e42 * (e13 * e34 - e14 * e33));
            invertedMatrix.e13 = (e12 * (e23 * e44 - e24 * e43) - e22 * (e13 * e44 - e14 * e43) + e42 * (e13 * e24 - e14 * e23));
            invertedMatrix.e14 = -(e12 * (e23 * e34 - e24 * e33) - e22 * (e13 * e34 - e14 * e33) + e32 * (e13 * e24 - e14 * e23));
            invertedMatrix.e21 = -(e21 * (e33 * e44 - e34 * e43) - e31 * (e23 * e44 - e24 * e43) + e41 * (e23 * e34 - e24 * e33));
            invertedMatrix.e22 = (e11 * (e33 * e44 - e34 * e43) - e31 * (e13 * e44 - e14 * e43) + e41 * (e13 * e34 - e14 * e33));
            invertedMatrix.e23 = -(e11 * (e23 * e44 - e24 * e43) - e21 * (e13 * e44 - e14 * e43) + e41 * (e13 * e24 - e14 * e23));
            invertedMatrix.e24 = (e11 * (e23 * e34 - e24 * e33) - e21 * (e13 * e34 - e14 * e33) + e31 * (e13 * e24 - e14 * e23));
            invertedMatrix.e31 = (e21 * (e32 * e44 - e34 * e42) - e31 * (e22 * e44 - e24 * e42) + e41 * (e22 * e34 - e24 * e32));
            invertedMatrix.e32 = -(e11 * (e32 * e44 - e34 * e42) - e31 * (e12 * e44 - e14 * e42) + e41 * (e12 * e34 - e14 * e32));
            invertedMatrix.e33 = (e11 * (e22 * e44 - e24 * e42) - e21 * (e12 * e44 - e14 * e42) + e41 * (e12 * e24 - e14 * e22));
            invertedMatrix.e34 = -(e11 * (e22 * e34 - e24 * e32) - e21 * (e12 * e34 - e14 * e32) + e31 * (e12 * e24 - e14 * e22));
            invertedMatrix.e41 = -(e21 * (e32 * e43 - e33 * e42) - e31 * (e22 * e43 - e23 * e42) + e41 * (e22 * e33 - e23 * e32));
            invertedMatrix.e42 = (e11 * (e32 * e43 - e33 * e42) - e31 * (e12 * e43 - e13 * e42) + e41 * (e12 * e33 - e13 * e32));
            invertedMatrix.e43 = -(e11 * (e22 * e43 - e23 * e42) - e21 * (e12 * e43 - e13 * e42) + e41 * (e12 * e23 - e13 * e22));
            invertedMatrix.e44 = (e11 * (e22 * e33 - e23 * e32) - e21 * (e12 * e33 - e13 * e32) + e31 * (e12 * e23 - e13 * e22));
        } else {
            // Distinct target, so the formulas read the untouched fields of this directly.
            invertedMatrix.e11 = (e22 * (e33 * e44 - e34 * e43) - e32 * (e23 * e44 - e24 * e43) + e42 * (e23 * e34 - e24 * e33));
            invertedMatrix.e12 = -(e12 * (e33 * e44 - e34 * e43) - e32 * (e13 * e44 - e14 * e43) + e42 * (e13 * e34 - e14 * e33));
            invertedMatrix.e13 = (e12 * (e23 * e44 - e24 * e43) - e22 * (e13 * e44 - e14 * e43) + e42 * (e13 * e24 - e14 * e23));
            invertedMatrix.e14 = -(e12 * (e23 * e34 - e24 * e33) - e22 * (e13 * e34 - e14 * e33) + e32 * (e13 * e24 - e14 * e23));
            invertedMatrix.e21 = -(e21 * (e33 * e44 - e34 * e43) - e31 * (e23 * e44 - e24 * e43) + e41 * (e23 * e34 - e24 * e33));
            invertedMatrix.e22 = (e11 * (e33 * e44 - e34 * e43) - e31 * (e13 * e44 - e14 * e43) + e41 * (e13 * e34 - e14 * e33));
            invertedMatrix.e23 = -(e11 * (e23 * e44 - e24 * e43) - e21 * (e13 * e44 - e14 * e43) + e41 * (e13 * e24 - e14 * e23));
            invertedMatrix.e24 = (e11 * (e23 * e34 - e24 * e33) - e21 * (e13 * e34 - e14 * e33) + e31 * (e13 * e24 - e14 * e23));
            invertedMatrix.e31 = (e21 * (e32 * e44 - e34 * e42) - e31 * (e22 * e44 - e24 * e42) + e41 * (e22 * e34 - e24 * e32));
            invertedMatrix.e32 = -(e11 * (e32 * e44 - e34 * e42) - e31 * (e12 * e44 - e14 * e42) + e41 * (e12 * e34 - e14 * e32));
            invertedMatrix.e33 = (e11 * (e22 * e44 - e24 * e42) - e21 * (e12 * e44 - e14 * e42) + e41 * (e12 * e24 - e14 * e22));
            invertedMatrix.e34 = -(e11 * (e22 * e34 - e24 * e32) - e21 * (e12 * e34 - e14 * e32) + e31 * (e12 * e24 - e14 * e22));
            invertedMatrix.e41 = -(e21 * (e32 * e43 - e33 * e42) - e31 * (e22 * e43 - e23 * e42) + e41 * (e22 * e33 - e23 * e32));
            invertedMatrix.e42 = (e11 * (e32 * e43 - e33 * e42) - e31 * (e12 * e43 - e13 * e42) + e41 * (e12 * e33 - e13 * e32));
            invertedMatrix.e43 = -(e11 * (e22 * e43 - e23 * e42) - e21 * (e12 * e43 - e13 * e42) + e41 * (e12 * e23 - e13 * e22));
            invertedMatrix.e44 = (e11 * (e22 * e33 - e23 * e32) - e21 * (e12 * e33 - e13 * e32) + e31 * (e12 * e23 - e13 * e22));
        }
        // Scales the adjugate by 1 / determinant in place, through the alias-tolerant scalar
        // multiply. For example, diag(2, 2, 2, 2) has determinant 16 and adjugate element e11 = 2
        // * (2 * 2) = 8, giving 8 / 16 = 0.5, the matching inverse element. A determinant of 0
        // gives an infinite factor, so nonzero adjugate elements become infinite and zero ones
        // become NaN.
        return invertedMatrix.multiply(1 / determinant, invertedMatrix);
    }

    /**
     * 4x4 行列を逆変換します。
     * <p>
     * 逆変換された行列は、4x4 平行移動行列と 3x3 行列から成るものでなければなりません。
     * この制約については、呼び出し元が責任を持つものとします。検査は行いません。
     * </p>
     */
    public static Matrix4x4 invertTransformation3(final Matrix4x4 transformationMatrix) {
        return invertTransformation3(transformationMatrix, new Matrix4x4());
    }
    
    /**
     * 4x4 行列を逆変換します。
     * <p>
     * 逆変換された行列は、4x4 平行移動行列と 3x3 行列から成るものでなければなりません。
     * この制約については、呼び出し元が責任を持つものとします。検査は行いません。
     * </p>
     */
    public static Matrix4x4 invertTransformation3(
            final Matrix4x4 transformationMatrix,
            final Matrix4x4 invertedMatrix) {
        // Reads the fourth column as a Vector4, keeps its first three components as the
        // translation t, and takes the upper-left 3x3 block R into a separate object. The inputs
        // are captured before anything is written, so invertedMatrix may be transformationMatrix
        // itself.
        final Vector3 translation = transformationMatrix.getColumn(3).extract3();
        final Matrix3x3 matrix3 = transformationMatrix.extract3x3();
        // Replaces R by its transpose in place. The transpose is the inverse of R only when R is
        // orthogonal, which is the caller's responsibility per the Javadoc above.
        matrix3.transpose(matrix3);
        // Negates t in place, then multiplies it by the transposed R, storing the product back
        // into the same vector, which yields -R^T t. For example, with R a 90-degree turn about z
        // ((0, -1, 0), (1, 0, 0), (0, 0, 1)) and t = (1, 0, 0), -t = (-1, 0, 0) and R^T(-t) = (0,
        // 1, 0).
        matrix3.multiply(translation.multiply(-1, translation), translation);
        // Assembles R^T and -R^T t into an affine matrix with bottom row (0, 0, 0, 1), the inverse
        // of p -> R p + t.
        return getTransformation3(matrix3, translation, invertedMatrix);
    }
    
    /**
     * 2 つの 4x4 行列を補間します。
     * <p>
     * 対応する 3x3 行列が 3 次直交行列と 3 次対称行列の積として表現できる 4x4 行列を補間します。
     * </p>
     */
    public static Matrix4x4 interpolateTransformation3(
            final Matrix4x4 matrix1,
            final Matrix4x4 matrix2,
            final double rotationFraction,
            final double scalingFraction) {
        return interpolateTransformation3(matrix1, matrix2,
                rotationFraction, scalingFraction, new Matrix4x4());
    }
    
    /**
     * 2 つの 4x4 行列を補間します。
     * <p>
     * 対応する 3x3 行列が 3 次直交行列と 3 次対称行列の積として表現できる 4x4 行列を補間します。
     * </p>
     */
    public static Matrix4x4 interpolateTransformation3(
            final Matrix4x4 matrix1,
            final Matrix4x4 matrix2,
            final double rotationFraction,
            final double scalingFraction,
            final Matrix4x4 resultMatrix) {
        // The translations are the first three components of each matrix's fourth column.
        final Vector3 translation1 = matrix1.getColumn(3).extract3();
        final Vector3 translation2 = matrix2.getColumn(3).extract3();
        // The translation is blended by Vector3.interpolate using rotationFraction.
        // scalingFraction reaches only Matrix3x3.interpolateRotationScalings below.
        final Vector3 translation = translation1.interpolate(translation2, rotationFraction);
        // The two upper-left 3x3 blocks are handed to Matrix3x3.interpolateRotationScalings
        // together with both fractions. The result is then combined with the blended translation,
        // and the bottom row is reset to (0, 0, 0, 1).
        final Matrix3x3 matrix3 = Matrix3x3.interpolateRotationScalings(matrix1.extract3x3(), matrix2.extract3x3(),
                rotationFraction, scalingFraction);
        return getTransformation3(matrix3, translation, resultMatrix);
    }
    
    /**
     * この行列の平行移動成分に指定したベクトルを加えます。
     */
    public Matrix4x4 translate3(final Vector3 translationVector) {
        // Returns a new matrix and leaves this one unchanged.
        return translate3(translationVector, new Matrix4x4());
    }
    
    /**
     * この行列の平行移動成分に指定したベクトルを加えます。
     */
    public Matrix4x4 translate3(
            final Vector3 translationVector,
            final Matrix4x4 resultMatrix) {
        // Copies this matrix and adds the vector to e14, e24 and e34 only. For a matrix whose
        // bottom row is (0, 0, 0, 1), that equals getTranslation3(translationVector) multiplied on
        // the left. Each write reads only its own source field, so resultMatrix may be this.
        resultMatrix.e11 = e11;
        resultMatrix.e12 = e12;
        resultMatrix.e13 = e13;
        resultMatrix.e14 = e14 + translationVector.x;
        resultMatrix.e21 = e21;
        resultMatrix.e22 = e22;
        resultMatrix.e23 = e23;
        resultMatrix.e24 = e24 + translationVector.y;
        resultMatrix.e31 = e31;
        resultMatrix.e32 = e32;
        resultMatrix.e33 = e33;
        resultMatrix.e34 = e34 + translationVector.z;
        resultMatrix.e41 = e41;
        resultMatrix.e42 = e42;
        resultMatrix.e43 = e43;
        resultMatrix.e44 = e44;
        return resultMatrix;
    }
    
    /**
     * 回転行列をこの行列の左側から乗します。
     * @throws IllegalDirectionVectorException
     *          {@code axis} がゼロベクトルです。
     */
    public Matrix4x4 rotate3InLocal(
            final double angle,
            final Vector3 axis) throws IllegalDirectionVectorException {
        // Returns a new matrix and leaves this one unchanged.
        return rotate3InLocal(angle, axis, new Matrix4x4());
    }
    
    /**
     * 回転行列をこの行列から左乗します。
     * @throws IllegalDirectionVectorException
     *          {@code axis} がゼロベクトルです。
     */
    public Matrix4x4 rotate3InLocal(
            final double angle,
            final Vector3 axis,
            final Matrix4x4 resultMatrix) throws IllegalDirectionVectorException {
        // The translation column and the 3x3 block are copied into separate Vector3 and Matrix3x3
        // objects before resultMatrix is written, so passing this as resultMatrix is allowed.
        final Vector3 translation = getColumn(3).extract3();
        final Matrix3x3 rotationScaling = extract3x3();
        final Matrix3x3 rotation;
        // Any IllegalArgumentException from Matrix3x3.getRotation is rethrown as
        // IllegalDirectionVectorException with the original as its cause, before resultMatrix is
        // touched.
        try {
            rotation = Matrix3x3.getRotation(angle, axis);
        } catch (final IllegalArgumentException e) {
            throw new IllegalDirectionVectorException("'axis' cannot be a zero vector.", e);
        }
        // The new 3x3 block is rotation times the old block, so the rotation is applied after the
        // existing rotation and scaling. The translation column is kept as it was, and
        // getTransformation3 resets the bottom row to (0, 0, 0, 1).
        return getTransformation3(rotation.multiply(rotationScaling), translation, resultMatrix);
    }
    
    /**
     * Laplace expansion along the first column. Each of e11, e21, e31 and e41 is multiplied by a
     * signed 3x3 minor, and those minors are exactly the expressions invertWithDeterminant stores
     * in e11, e12, e13 and e14. For the identity matrix, only the first term survives: (1 * (1 * 1
     * - 0) - 0 + 0) * 1 = 1.
     */
    @Override
    public double getDeterminant() {
        // Locals mirror the field names so the long expression below reads as plain algebra;
        // nothing is written, so no aliasing question arises.
        final double e11 = this.e11, e12 = this.e12, e13 = this.e13, e14 = this.e14;
        final double e21 = this.e21, e22 = this.e22, e23 = this.e23, e24 = this.e24;
        final double e31 = this.e31, e32 = this.e32, e33 = this.e33, e34 = this.e34;
        final double e41 = this.e41, e42 = this.e42, e43 = this.e43, e44 = this.e44;
        return (e22 * (e33 * e44 - e34 * e43) - e32 * (e23 * e44 - e24 * e43) + e42 * (e23 * e34 - e24 * e33)) * e11
                - e21 * (e12 * (e33 * e44 - e34 * e43) - e32 * (e13 * e44 - e14 * e43) + e42 * (e13 * e34 - e14 * e33))
                + e31 * (e12 * (e23 * e44 - e24 * e43) - e22 * (e13 * e44 - e14 * e43) + e42 * (e13 * e24 - e14 * e23))
                - e41 * (e12 * (e23 * e34 - e24 * e33) - e22 * (e13 * e34 - e14 * e33) + e32 * (e13 * e24 - e14 * e23));
    }
    
    /**
     * 4x4 行列の左上部分を 3x3 行列として取り出します。
     */
    public Matrix3x3 extract3x3() {
        // Allocates the Matrix3x3 that receives the upper-left block.
        return extract3x3(new Matrix3x3());
    }
    
    /**
     * 4x4 行列の左上部分を 3x3 行列として取り出します。
     */
    public Matrix3x3 extract3x3(final Matrix3x3 resultMatrix) {
        // Keeps rows and columns 0..2, dropping the fourth column (translation) and the bottom
        // row. Nothing in this matrix changes.
        resultMatrix.e11 = e11;
        resultMatrix.e12 = e12;
        resultMatrix.e13 = e13;
        resultMatrix.e21 = e21;
        resultMatrix.e22 = e22;
        resultMatrix.e23 = e23;
        resultMatrix.e31 = e31;
        resultMatrix.e32 = e32;
        resultMatrix.e33 = e33;
        return resultMatrix;
    }
    
    /**
     * 4x4 行列から平行移動ベクトルを取り出します。
     */
    public Vector3 extractTranslation3() {
        // Goes through extractTranslationIn3D, which only forwards to extractTranslation3, so the
        // result is the same as calling extractTranslation3 on a new Vector3.
        return extractTranslationIn3D(new Vector3());
    }
    
    /**
     * 4x4 行列から平行移動ベクトルを取り出します。
     */
    public Vector3 extractTranslation3(final Vector3 outputTranslationVector) {
        // Copies the first three entries of the fourth column as they are. e44 is not used, so
        // there is no division by a homogeneous w.
        outputTranslationVector.x = e14;
        outputTranslationVector.y = e24;
        outputTranslationVector.z = e34;
        return outputTranslationVector;
    }
    
    /**
     * 4x4 行列から平行移動ベクトルを取り出します。
     * @deprecated {@link #extractTranslation3} に置き換えられました。
     */
    @Deprecated
    public Vector3 extractTranslationIn3D(final Vector3 outputTranslationVector) {
        // Pure delegation, kept so existing callers still compile; new code should call
        // extractTranslation3.
        return extractTranslation3(outputTranslationVector);
    }
    
    /**
     * 単位 4x4 行列を返します。
     */
    public static Matrix4x4 getIdentity() {
        // Allocates a new result; getIdentity(Matrix4x4) fills it.
        return getIdentity(new Matrix4x4());
    }
    
    /**
     * 単位 4x4 行列を返します。
     */
    public static Matrix4x4 getIdentity(final Matrix4x4 resultMatrix) {
        // All sixteen fields are written, so any previous contents of resultMatrix are irrelevant.
        resultMatrix.e11 = 1;
        resultMatrix.e12 = 0;
        resultMatrix.e13 = 0;
        resultMatrix.e14 = 0;
        resultMatrix.e21 = 0;
        resultMatrix.e22 = 1;
        resultMatrix.e23 = 0;
        resultMatrix.e24 = 0;
        resultMatrix.e31 = 0;
        resultMatrix.e32 = 0;
        resultMatrix.e33 = 1;
        resultMatrix.e34 = 0;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    /**
     * 平行移動行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code translationVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTranslation3(final Vector3 translationVector) {
        // Allocates a new result; the two-argument overload fills it.
        return getTranslation3(translationVector, new Matrix4x4());
    }
    
    /**
     * 平行移動行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code translationVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTranslation3(
            final Vector3 translationVector,
            final Matrix4x4 resultMatrix) {
        // Identity with the vector in the fourth column. Applied to (x, y, z, 1), it gives (x +
        // tx, y + ty, z + tz, 1). A vector with w = 0 is left unchanged by the translation.
        resultMatrix.e11 = 1;
        resultMatrix.e12 = 0;
        resultMatrix.e13 = 0;
        resultMatrix.e14 = translationVector.x;
        resultMatrix.e21 = 0;
        resultMatrix.e22 = 1;
        resultMatrix.e23 = 0;
        resultMatrix.e24 = translationVector.y;
        resultMatrix.e31 = 0;
        resultMatrix.e32 = 0;
        resultMatrix.e33 = 1;
        resultMatrix.e34 = translationVector.z;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    /**
     * 回転行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code axis} とミューテータを介した関係はありません。
     * </p>
     * @throws IllegalDirectionVectorException
     *          {@code axis} がゼロベクトルです。
     */
    public static Matrix4x4 getRotation3(
            final double angle,
            final Vector3 axis) throws IllegalDirectionVectorException {
        // Allocates a new result; the three-argument overload fills it.
        return getRotation3(angle, axis, new Matrix4x4());
    }
    
    /**
     * 回転行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code axis} とミューテータを介した関係はありません。
     * </p>
     * @throws IllegalDirectionVectorException
     *          {@code axis} がゼロベクトルです。
     */
    public static Matrix4x4 getRotation3(
            final double angle,
            final Vector3 axis,
            final Matrix4x4 resultMatrix) throws IllegalDirectionVectorException {
        // angle is in radians, as Math.sin and Math.cos expect. t = 1 - cos is the shared factor
        // of the axis outer-product terms.
        final double sin = Math.sin(angle);
        final double cos = Math.cos(angle);
        final double t = 1 - cos;
        final Vector3 unitVector;
        try {
            // The axis is normalized first, so its length does not affect the result. A zero axis
            // makes normalize throw ZeroVectorException, which is rethrown as
            // IllegalDirectionVectorException before resultMatrix is written.
            unitVector = axis.normalize();
        } catch (final ZeroVectorException e) {
            throw new IllegalDirectionVectorException("'axis' cannot be a zero vector.", e);
        }
        // Axis-angle (Rodrigues) form: cos on the diagonal, plus t times the outer product of the
        // unit axis, plus sin times its cross-product matrix. For axis (0, 0, 1) and angle pi/2,
        // sin is 1 and cos is approximately 0. That makes e11 about 0, e12 = -1, e21 = 1 and e22
        // about 0, so (1, 0, 0) maps to (0, 1, 0), a counterclockwise turn seen from +z.
        resultMatrix.e11 = unitVector.x * unitVector.x * t + cos;
        resultMatrix.e12 = unitVector.x * unitVector.y * t - unitVector.z * sin;
        resultMatrix.e13 = unitVector.x * unitVector.z * t + unitVector.y * sin;
        // A pure rotation: the translation column is zero and the bottom row is (0, 0, 0, 1).
        resultMatrix.e14 = 0;
        resultMatrix.e21 = unitVector.y * unitVector.x * t + unitVector.z * sin;
        resultMatrix.e22 = unitVector.y * unitVector.y * t + cos;
        resultMatrix.e23 = unitVector.y * unitVector.z * t - unitVector.x * sin;
        resultMatrix.e24 = 0;
        resultMatrix.e31 = unitVector.z * unitVector.x * t - unitVector.y * sin;
        resultMatrix.e32 = unitVector.z * unitVector.y * t + unitVector.x * sin;
        resultMatrix.e33 = unitVector.z * unitVector.z * t + cos;
        resultMatrix.e34 = 0;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    /**
     * 拡大縮小行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code scalingVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getScaling3(final Vector3 scalingVector) {
        // Allocates a new result; the two-argument overload fills it.
        return getScaling3(scalingVector, new Matrix4x4());
    }
    
    /**
     * 拡大縮小行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code scalingVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getScaling3(
            final Vector3 scalingVector,
            final Matrix4x4 resultMatrix) {
        // Places the three factors on the diagonal with e44 = 1. A zero component makes the matrix
        // singular, and a negative one mirrors that axis.
        resultMatrix.e11 = scalingVector.x;
        resultMatrix.e12 = 0;
        resultMatrix.e13 = 0;
        resultMatrix.e14 = 0;
        resultMatrix.e21 = 0;
        resultMatrix.e22 = scalingVector.y;
        resultMatrix.e23 = 0;
        resultMatrix.e24 = 0;
        resultMatrix.e31 = 0;
        resultMatrix.e32 = 0;
        resultMatrix.e33 = scalingVector.z;
        resultMatrix.e34 = 0;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    /**
     * 視点行列を生成します。
     * <p>
     * 空間の回転と並行移動の合成よる変換と見なしたときの、適切な行列です。
     * </p>
     * <p>
     * このメソッドの戻り値を除いて、引数ベクトルとミューテータを介した関係はありません。
     * </p>
     * @throws IllegalArgumentException
     *         {@code target - eye} がゼロベクトル、または {@code upper} がゼロベクトル、またはこれらのベクトルが線形従属です。
     */
    public static Matrix4x4 getViewingTransformation3(
            final Vector3 eye,
            final Vector3 target,
            final Vector3 upper) throws IllegalArgumentException {
        // Allocates a new result; the four-argument overload fills it.
        return getViewingTransformation3(eye, target, upper, new Matrix4x4());
    }
    
    /**
     * 視点行列を生成します。
     * <p>
     * 空間の回転と並行移動の合成よる変換と見なしたときの、適切な行列です。
     * </p>
     * <p>
     * このメソッドの戻り値を除いて、引数ベクトルとミューテータを介した関係はありません。
     * </p>
     * @throws IllegalArgumentException
     *         {@code target - eye} がゼロベクトル、または {@code upper} がゼロベクトル、またはこれらのベクトルが線形従属です。
     */
    public static Matrix4x4 getViewingTransformation3(
            final Vector3 eye,
            final Vector3 target,
            final Vector3 upper,
            final Matrix4x4 resultMatrix) throws IllegalArgumentException {
        // c is the unit forward direction from eye toward target. b is the unit up hint, which
        // need not be perpendicular to c.
        final Vector3 direction = target.subtract(eye);
        final Vector3 c, b, a;
        try {
            // Equal eye and target give a zero direction, which is reported as
            // IllegalArgumentException.
            c = direction.normalize();
        } catch (final ZeroVectorException e) {
            throw new IllegalArgumentException("'target' and 'eye' must be different.", e);
        }
        try {
            // A zero upper vector is reported as IllegalArgumentException.
            b = upper.normalize();
        } catch (final ZeroVectorException e) {
            throw new IllegalArgumentException("'upper' cannot be a zero vector.", e);
        }
        try {
            // a is perpendicular to both c and the up hint. If upper is parallel to the viewing
            // direction, the cross product is zero and normalize fails, which is reported as
            // IllegalArgumentException.
            a = c.getCrossProduct(b).normalize();
        } catch (final ZeroVectorException e) {
            throw new IllegalArgumentException("The vectors 'target' - 'eye' and 'upper' must be linearly independent.", e);
        }
        // Recomputes up from a and c so that it is exactly perpendicular to both. Since a and c
        // are perpendicular unit vectors, up also has length 1, and the rows below are
        // orthonormal.
        final Vector3 up = a.getCrossProduct(c);
        // The rows are a, -up and c, a rotation (determinant 1) into camera coordinates with x to
        // the right, y down and z ahead, as Matrix3x4.getProjection takes them. With eye at the
        // origin, target (0, 0, 1) and upper (0, 1, 0), a is (-1, 0, 0) and up is (0, 1, 0). The
        // rows are then (-1, 0, 0), (0, -1, 0) and (0, 0, 1): the target direction maps to +z and
        // the upper direction maps to -y.
        resultMatrix.e11 = a.x;
        resultMatrix.e12 = a.y;
        resultMatrix.e13 = a.z;
        resultMatrix.e14 = 0;
        resultMatrix.e21 = -up.x;
        resultMatrix.e22 = -up.y;
        resultMatrix.e23 = -up.z;
        resultMatrix.e24 = 0;
        resultMatrix.e31 = c.x;
        resultMatrix.e32 = c.y;
        resultMatrix.e33 = c.z;
        resultMatrix.e34 = 0;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        // Multiplies on the right by a translation by -eye, so a point p maps to R(p - eye) and
        // eye itself goes to the origin. resultMatrix is both the left operand and the result,
        // which takes multiply's aliased branch.
        resultMatrix.multiply(getTranslation3(eye.multiply(-1)), resultMatrix);
        return resultMatrix;
    }
    
    /**
     * 変換行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code rotationMatrix} および {@code translationVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTransformation3(
            final Matrix3x3 rotationMatrix,
            final Vector3 translationVector) {
        // Allocates a new result; the three-argument overload fills it.
        return getTransformation3(rotationMatrix, translationVector, new Matrix4x4());
    }
    
    /**
     * 変換行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code rotationMatrix} および {@code translationVector} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTransformation3(
            final Matrix3x3 rotationMatrix,
            final Vector3 translationVector,
            final Matrix4x4 resultMatrix) {
        // Copies whatever 3x3 is given into the upper-left block; orthogonality is not checked.
        // The vector fills the fourth column, and the bottom row is reset to (0, 0, 0, 1), so
        // resultMatrix may hold anything beforehand.
        resultMatrix.e11 = rotationMatrix.e11;
        resultMatrix.e12 = rotationMatrix.e12;
        resultMatrix.e13 = rotationMatrix.e13;
        resultMatrix.e14 = translationVector.x;
        resultMatrix.e21 = rotationMatrix.e21;
        resultMatrix.e22 = rotationMatrix.e22;
        resultMatrix.e23 = rotationMatrix.e23;
        resultMatrix.e24 = translationVector.y;
        resultMatrix.e31 = rotationMatrix.e31;
        resultMatrix.e32 = rotationMatrix.e32;
        resultMatrix.e33 = rotationMatrix.e33;
        resultMatrix.e34 = translationVector.z;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    /**
     * 変換行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code rotationMatrix} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTransformation3(final Matrix3x3 rotationMatrix) {
        // Allocates a new result; the two-argument overload fills it.
        return getTransformation3(rotationMatrix, new Matrix4x4());
    }
    
    /**
     * 変換行列を返します。
     * <p>
     * このメソッドの戻り値を除いて、{@code rotationMatrix} とミューテータを介した関係はありません。
     * </p>
     */
    public static Matrix4x4 getTransformation3(
            final Matrix3x3 rotationMatrix,
            final Matrix4x4 resultMatrix) {
        // Same layout as the three-argument form but with a zero translation column, so the matrix
        // only applies the 3x3 part to (x, y, z) and keeps w.
        resultMatrix.e11 = rotationMatrix.e11;
        resultMatrix.e12 = rotationMatrix.e12;
        resultMatrix.e13 = rotationMatrix.e13;
        resultMatrix.e14 = 0;
        resultMatrix.e21 = rotationMatrix.e21;
        resultMatrix.e22 = rotationMatrix.e22;
        resultMatrix.e23 = rotationMatrix.e23;
        resultMatrix.e24 = 0;
        resultMatrix.e31 = rotationMatrix.e31;
        resultMatrix.e32 = rotationMatrix.e32;
        resultMatrix.e33 = rotationMatrix.e33;
        resultMatrix.e34 = 0;
        resultMatrix.e41 = 0;
        resultMatrix.e42 = 0;
        resultMatrix.e43 = 0;
        resultMatrix.e44 = 1;
        return resultMatrix;
    }
    
    @Override
    public String toString() {
        // Prints the four rows separated by Utils.LINE_SEPARATOR, with no separator after the last
        // row. Each element is padded to width 9 with 4 decimals. String.format uses the default
        // locale, so the decimal mark can be a comma in some locales.
        return String.format(
                "| %9.4f %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR
                + "| %9.4f %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR
                + "| %9.4f %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR
                + "| %9.4f %9.4f %9.4f %9.4f |",
                e11, e12, e13, e14, e21, e22, e23, e24, e31, e32, e33, e34, e41, e42, e43, e44);
    }
}
