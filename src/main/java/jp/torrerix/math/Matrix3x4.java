/*
 * Holds a 3-row, 4-column matrix of doubles in twelve public fields named e<row><column>, and
 * plugs it into the generic Matrix base through create, createVector and the row and column
 * counts. Element access by index goes through nested switches, while flat arrays use row-major
 * order. The arithmetic methods write into a matrix or vector supplied by the caller and return
 * it, so one object can be reused across calls. Multiplying by a Matrix4x4 gives another 3x4, and
 * multiplying by a Vector4 gives a Vector3. The static factories fill a matrix with projection
 * coefficients computed from an angle of view given in degrees.
 */
package jp.torrerix.math;

/**
 * a 3 by 4 matrix, that is, a 4 by 4 matrix without the last row.
 */
public class Matrix3x4 extends Matrix<Matrix3x4, Matrix4x4, Vector3, Vector4> {

    private static final long serialVersionUID = 1L;

    /**
     * The field names count rows and columns from one, but get, set, getColumn and setColumn take
     * zero-based indices, so e23 is get(1, 2).
     */
    public static final int NUMBER_OF_ROWS = 3;

    public static final int NUMBER_OF_COLUMNS = 4;

    /** matrix component. */
    public double e11;

    /** matrix component. */
    public double e12;

    /** matrix component. */
    public double e13;

    /** matrix component. */
    public double e14;

    /** matrix component. */
    public double e21;

    /** matrix component. */
    public double e22;

    /** matrix component. */
    public double e23;

    /** matrix component. */
    public double e24;

    /** matrix component. */
    public double e31;

    /** matrix component. */
    public double e32;

    /** matrix component. */
    public double e33;

    /** matrix component. */
    public double e34;

    /**
     * All twelve components keep the Java default of 0.0, so this builds the zero matrix, not an
     * identity.
     */
    public Matrix3x4() {
    }

    /**
     * The arguments are taken in row-major order: the first four fill row one, the next four row
     * two, and the last four row three.
     */
    public Matrix3x4(final double e11, final double e12, final double e13, final double e14, final double e21,
            final double e22, final double e23, final double e24, final double e31, final double e32, final double e33,
            final double e34) {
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
    }

    public Matrix3x4(final Matrix3x4 other) {
        // The components are filled by calling copy on the source with this as the target; a null
        // source throws NullPointerException before any field is set.
        other.copy(this);
    }

    public Matrix3x4(final double[] elements) {
        // Reads indices 0 to 11 in the same row-major layout that getElements writes; entries past
        // index 11 are ignored.
        setElements(elements);
    }

    @Override
    protected Matrix3x4 create() {
        // Overrides the base factory so the instances it asks for are zero matrices of this
        // concrete type.
        return new Matrix3x4();
    }

    @Override
    protected Vector3 createVector() {
        // A column of this matrix has three entries, so the vector type for columns is Vector3.
        return new Vector3();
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
     * Retrieves a component of this matrix.
     * 
     * @param row row index
     * @param column column index
     * @return component
     * @throws IndexOutOfBoundsException
     */
    @Override
    public double get(final int row, final int column) throws IndexOutOfBoundsException {
        // Maps zero-based indices to fields, for example get(1, 2) returns e23. An out-of-range
        // column breaks out of the inner switch and falls through the later row cases, whose inner
        // switches reject it again, so control always ends at the throw; a row outside 0 to 2 goes
        // straight to the outer default.
        switch (row) {
        case 0:
            switch (column) {
            case 0:
                return e11;

            case 1:
                return e12;

            case 2:
                return e13;

            case 3:
                return e14;

            default:
                break;
            }
        case 1:
            switch (column) {
            case 0:
                return e21;

            case 1:
                return e22;

            case 2:
                return e23;

            case 3:
                return e24;

            default:
                break;
            }
        case 2:
            switch (column) {
            case 0:
                return e31;

            case 1:
                return e32;

            case 2:
                return e33;

            case 3:
                return e34;

            default:
                break;
            }
        default:
            break;
        }

        // The exception is built by the base-class helper from both indices.
        throw createIndexOutOfBoundsException(row, column);
    }

    /**
     * Modifies the component of this matrix.
     * 
     * @param row row index
     * @param column column index
     * @param value assigned component
     * @throws IndexOutOfBoundsException
     */
    @Override
    public void set(final int row, final int column, final double value) throws IndexOutOfBoundsException {
        // Uses the same index mapping as get. On any out-of-range index no field is assigned
        // before the exception is thrown.
        switch (row) {
        case 0:
            switch (column) {
            case 0:
                e11 = value;
                return;

            case 1:
                e12 = value;
                return;

            case 2:
                e13 = value;
                return;

            case 3:
                e14 = value;
                return;

            default:
                break;
            }
        case 1:
            switch (column) {
            case 0:
                e21 = value;
                return;

            case 1:
                e22 = value;
                return;

            case 2:
                e23 = value;
                return;

            case 3:
                e24 = value;
                return;

            default:
                break;
            }
        case 2:
            switch (column) {
            case 0:
                e31 = value;
                return;

            case 1:
                e32 = value;
                return;

            case 2:
                e33 = value;
                return;

            case 3:
                e34 = value;
                return;

            default:
                break;
            }
        default:
            break;
        }

        throw createIndexOutOfBoundsException(row, column);
    }

    @Override
    public boolean containsNaNElement() {
        // The || chain stops at the first NaN component it finds.
        return Double.isNaN(e11) || Double.isNaN(e12) || Double.isNaN(e13) || Double.isNaN(e14) || Double.isNaN(e21)
                || Double.isNaN(e22) || Double.isNaN(e23) || Double.isNaN(e24) || Double.isNaN(e31) || Double.isNaN(e32)
                || Double.isNaN(e33) || Double.isNaN(e34);
    }

    @Override
    public boolean containsInfiniteElement() {
        // NaN is not infinite, so a matrix whose only non-finite components are NaN returns false
        // here.
        return Double.isInfinite(e11) || Double.isInfinite(e12) || Double.isInfinite(e13) || Double.isInfinite(e14)
                || Double.isInfinite(e21) || Double.isInfinite(e22) || Double.isInfinite(e23) || Double.isInfinite(e24)
                || Double.isInfinite(e31) || Double.isInfinite(e32) || Double.isInfinite(e33) || Double.isInfinite(e34);
    }

    @Override
    public Vector3 getColumn(final int column, final Vector3 vector) {
        // Fills the vector passed in and returns it, so no new vector is allocated; column 3
        // yields (e14, e24, e34). On a bad index the vector is left unchanged, and the exception
        // carries no message, unlike the one get throws.
        switch (column) {
        case 0:
            vector.x = e11;
            vector.y = e21;
            vector.z = e31;
            return vector;

        case 1:
            vector.x = e12;
            vector.y = e22;
            vector.z = e32;
            return vector;

        case 2:
            vector.x = e13;
            vector.y = e23;
            vector.z = e33;
            return vector;

        case 3:
            vector.x = e14;
            vector.y = e24;
            vector.z = e34;
            return vector;

        default:
            break;
        }

        throw new IndexOutOfBoundsException();
    }

    @Override
    public void setColumn(final int column, final Vector3 vector) {
        // The reverse of getColumn: copies x, y and z into the three rows of one column. Any other
        // index throws without changing the matrix.
        switch (column) {
        case 0:
            e11 = vector.x;
            e21 = vector.y;
            e31 = vector.z;
            break;

        case 1:
            e12 = vector.x;
            e22 = vector.y;
            e32 = vector.z;
            break;

        case 2:
            e13 = vector.x;
            e23 = vector.y;
            e33 = vector.z;
            break;

        case 3:
            e14 = vector.x;
            e24 = vector.y;
            e34 = vector.z;
            break;

        default:
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public double[] getElements(final double[] elements) {
        // Row-major layout, so a component's index is row * 4 + column with zero-based indices,
        // for example e23 goes to 1 * 4 + 2 = 6. The array needs at least twelve slots; a shorter
        // one throws ArrayIndexOutOfBoundsException after the earlier slots have already been
        // written.
        elements[0] = e11;
        elements[1] = e12;
        elements[2] = e13;
        elements[3] = e14;
        elements[4] = e21;
        elements[5] = e22;
        elements[6] = e23;
        elements[7] = e24;
        elements[8] = e31;
        elements[9] = e32;
        elements[10] = e33;
        elements[11] = e34;
        return elements;
    }

    @Override
    public void setElements(final double[] elements) {
        // With an array shorter than twelve, the fields before the failing index are already
        // assigned when the exception is thrown; a five-element array changes e11 through e21 and
        // then fails at index 5.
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
    }

    @Override
    public Matrix3x4 add(final Matrix3x4 addend, final Matrix3x4 sum) {
        // Each result component reads only the same component of both operands, so sum may be this
        // or addend without corrupting the result.
        sum.e11 = e11 + addend.e11;
        sum.e12 = e12 + addend.e12;
        sum.e13 = e13 + addend.e13;
        sum.e14 = e14 + addend.e14;
        sum.e21 = e21 + addend.e21;
        sum.e22 = e22 + addend.e22;
        sum.e23 = e23 + addend.e23;
        sum.e24 = e24 + addend.e24;
        sum.e31 = e31 + addend.e31;
        sum.e32 = e32 + addend.e32;
        sum.e33 = e33 + addend.e33;
        sum.e34 = e34 + addend.e34;
        return sum;
    }

    @Override
    public Matrix3x4 subtract(final Matrix3x4 subtrahend, final Matrix3x4 difference) {
        // As in add, each component is read before the same component is written, so difference
        // may be this or subtrahend.
        difference.e11 = e11 - subtrahend.e11;
        difference.e12 = e12 - subtrahend.e12;
        difference.e13 = e13 - subtrahend.e13;
        difference.e14 = e14 - subtrahend.e14;
        difference.e21 = e21 - subtrahend.e21;
        difference.e22 = e22 - subtrahend.e22;
        difference.e23 = e23 - subtrahend.e23;
        difference.e24 = e24 - subtrahend.e24;
        difference.e31 = e31 - subtrahend.e31;
        difference.e32 = e32 - subtrahend.e32;
        difference.e33 = e33 - subtrahend.e33;
        difference.e34 = e34 - subtrahend.e34;
        return difference;
    }

    @Override
    public Matrix3x4 multiply(final double scalar, final Matrix3x4 result) {
        // Every component is scaled on its own, so result may be this.
        result.e11 = e11 * scalar;
        result.e12 = e12 * scalar;
        result.e13 = e13 * scalar;
        result.e14 = e14 * scalar;
        result.e21 = e21 * scalar;
        result.e22 = e22 * scalar;
        result.e23 = e23 * scalar;
        result.e24 = e24 * scalar;
        result.e31 = e31 * scalar;
        result.e32 = e32 * scalar;
        result.e33 = e33 * scalar;
        result.e34 = e34 * scalar;
        return result;
    }

    @Override
    public Matrix3x4 multiply(final Matrix4x4 multiplier, final Matrix3x4 result) {
        // Each product component reads a whole row of this, so writing result.e11 early would
        // corrupt i12 through i14 when result is this. This branch therefore computes all twelve
        // values into locals before storing any of them. The multiplier is a Matrix4x4 and cannot
        // be the same object as a Matrix3x4 result, so this is the only aliasing that needs
        // checking.
        if (result == this) {
            final double i11 = e11 * multiplier.e11 + e12 * multiplier.e21 + e13 * multiplier.e31 + e14
                    * multiplier.e41;
            final double i12 = e11 * multiplier.e12 + e12 * multiplier.e22 + e13 * multiplier.e32 + e14
                    * multiplier.e42;
            final double i13 = e11 * multiplier.e13 + e12 * multiplier.e23 + e13 * multiplier.e33 + e14
                    * multiplier.e43;
            final double i14 = e11 * multiplier.e14 + e12 * multiplier.e24 + e13 * multiplier.e34 + e14
                    * multiplier.e44;
            final double i21 = e21 * multiplier.e11 + e22 * multiplier.e21 + e23 * multiplier.e31 + e24
                    * multiplier.e41;
            final double i22 = e21 * multiplier.e12 + e22 * multiplier.e22 + e23 * multiplier.e32 + e24
                    * multiplier.e42;
            final double i23 = e21 * multiplier.e13 + e22 * multiplier.e23 + e23 * multiplier.e33 + e24
                    * multiplier.e43;
            final double i24 = e21 * multiplier.e14 + e22 * multiplier.e24 + e23 * multiplier.e34 + e24
                    * multiplier.e44;
            final double i31 = e31 * multiplier.e11 + e32 * multiplier.e21 + e33 * multiplier.e31 + e34
                    * multiplier.e41;
            final double i32 = e31 * multiplier.e12 + e32 * multiplier.e22 + e33 * multiplier.e32 + e34
                    * multiplier.e42;
            final double i33 = e31 * multiplier.e13 + e32 * multiplier.e23 + e33 * multiplier.e33 + e34
                    * multiplier.e43;
            final double i34 = e31 * multiplier.e14 + e32 * multiplier.e24 + e33 * multiplier.e34 + e34
                    * multiplier.e44;
            result.e11 = i11;
            result.e12 = i12;
            result.e13 = i13;
            result.e14 = i14;
            result.e21 = i21;
            result.e22 = i22;
            result.e23 = i23;
            result.e24 = i24;
            result.e31 = i31;
            result.e32 = i32;
            result.e33 = i33;
            result.e34 = i34;
        } else {
            // result(i, j) is the sum over k of this(i, k) times multiplier(k, j); a 3x4 times a
            // 4x4 gives a 3x4, and the fourth row of the multiplier is reached through column four
            // of this.
            result.e11 = e11 * multiplier.e11 + e12 * multiplier.e21 + e13 * multiplier.e31 + e14 * multiplier.e41;
            result.e12 = e11 * multiplier.e12 + e12 * multiplier.e22 + e13 * multiplier.e32 + e14 * multiplier.e42;
            result.e13 = e11 * multiplier.e13 + e12 * multiplier.e23 + e13 * multiplier.e33 + e14 * multiplier.e43;
            result.e14 = e11 * multiplier.e14 + e12 * multiplier.e24 + e13 * multiplier.e34 + e14 * multiplier.e44;
            result.e21 = e21 * multiplier.e11 + e22 * multiplier.e21 + e23 * multiplier.e31 + e24 * multiplier.e41;
            result.e22 = e21 * multiplier.e12 + e22 * multiplier.e22 + e23 * multiplier.e32 + e24 * multiplier.e42;
            result.e23 = e21 * multiplier.e13 + e22 * multiplier.e23 + e23 * multiplier.e33 + e24 * multiplier.e43;
            result.e24 = e21 * multiplier.e14 + e22 * multiplier.e24 + e23 * multiplier.e34 + e24 * multiplier.e44;
            result.e31 = e31 * multiplier.e11 + e32 * multiplier.e21 + e33 * multiplier.e31 + e34 * multiplier.e41;
            result.e32 = e31 * multiplier.e12 + e32 * multiplier.e22 + e33 * multiplier.e32 + e34 * multiplier.e42;
            result.e33 = e31 * multiplier.e13 + e32 * multiplier.e23 + e33 * multiplier.e33 + e34 * multiplier.e43;
            result.e34 = e31 * multiplier.e14 + e32 * multiplier.e24 + e33 * multiplier.e34 + e34 * multiplier.e44;
        }
        return result;
    }

    @Override
    public Vector3 multiply(final Vector4 vector, final Vector3 result) {
        // Each output coordinate is a row of this dotted with (x, y, z, w), so the fourth column
        // is added in scaled by w. For example, row (1, 0, 0, 5) and vector (1, 2, 3, 1) give x =
        // 1 + 5 = 6. The three values go into locals before result is written.
        final double x = e11 * vector.x + e12 * vector.y + e13 * vector.z + e14 * vector.w;
        final double y = e21 * vector.x + e22 * vector.y + e23 * vector.z + e24 * vector.w;
        final double z = e31 * vector.x + e32 * vector.y + e33 * vector.z + e34 * vector.w;
        result.x = x;
        result.y = y;
        result.z = z;
        return result;
    }

    /**
     * Creates a projection matrix from the vertical angle of view and the aspect ratio.
     * 
     * @param fovY vertical angle of view field (degree).
     * @param aspect aspect ratio of width to height of the projection screen.
     * @return new projection matrix
     */
    public static Matrix3x4 getProjection(final double fovY, final double aspect) {
        // Allocates a new matrix and fills it through the three-argument overload.
        return getProjection(fovY, aspect, new Matrix3x4());
    }

    /**
     * Updates a given matrix to have the properties of projection matrix.
     * 
     * @param fovY vertical angle of view field (degree).
     * @param aspect aspect ratio of width to height of the projection screen.
     * @param result a matrix to be updated.
     * @return projection matrix
     * @see #getProjection(double, double)
     */
    public static Matrix3x4 getProjection(final double fovY, final double aspect, final Matrix3x4 result) {
        // focal is 1 / tan(fovY / 2), with the angle converted from degrees to radians. For
        // example, fovY = 90 gives tan(45°) = 1 and focal = 1, while fovY = 60 gives about 1.732.
        // An angle of 0 makes the tangent 0 and focal infinite.
        final double focal = 1.0 / (Math.tan(fovY / 180.0 * Math.PI / 2));
        // The horizontal scale is divided by the aspect ratio, so aspect = 2 with focal = 1 gives
        // e11 = 0.5, while the vertical scale stays at focal.
        result.e11 = focal / aspect;
        result.e12 = 0.0;
        result.e13 = 0.0;
        result.e14 = 0.0;
        result.e21 = 0.0;
        // The negative sign flips the direction of the y axis in the output relative to the input.
        result.e22 = -focal;
        result.e23 = 0.0;
        result.e24 = 0.0;
        result.e31 = 0.0;
        result.e32 = 0.0;
        // The third row copies z unchanged into the third output coordinate, and the fourth column
        // is all zero, so a point (x, y, z, w) maps to (e11 x, -focal y, z) whatever w is.
        result.e33 = 1.0;
        result.e34 = 0.0;
        return result;
    }

    /**
     * Returns a camera projection matrix that maps camera coordinates to screen coordinates in pixels,
     * with the principal point at the center of the screen.
     * The projection result doesn't include the division by depth.
     * 
     * @param fov the angle of view field (degree)
     * @param width screen width (pixel)
     * @param height screen height (pixel)
     * @return new projection matrix
     */
    public static Matrix3x4 getCameraProjection(final double fov, final double width, final double height) {
        // Allocates a new matrix and fills it through the four-argument overload.
        return getCameraProjection(fov, width, height, new Matrix3x4());
    }

    /**
     * Updates a given matrix to have the properties of camera projection matrix.
     * 
     * @param fov the angle of view field (degree)
     * @param width screen width (pixel)
     * @param height screen height (pixel)
     * @param result a matrix to be updated.
     * @return projection matrix
     * @see #getCameraProjection(double, double, double)
     */
    public static Matrix3x4 getCameraProjection(final double fov, final double width, final double height,
            final Matrix3x4 result) {
        // The focal length in pixels is height / (2 tan(fov / 2)), so the angle is measured
        // against the screen height. For example, fov = 90 and height = 480 give 480 / (1 * 2) =
        // 240.
        result.e11 = height / (Math.tan(fov / 180.0 * Math.PI / 2) * 2);
        result.e12 = 0.0;
        // Putting width / 2 and height / 2 in the third column adds half the screen size times z.
        // A point on the axis (0, 0, z, 1) on a 640 by 480 screen maps to (320 z, 240 z, z), which
        // becomes (320, 240) once x and y are divided by the third coordinate.
        result.e13 = width / 2;
        result.e14 = 0.0;
        result.e21 = 0.0;
        // Both axes share one focal length, and unlike getProjection there is no division by
        // aspect and no sign flip on y.
        result.e22 = result.e11;
        result.e23 = height / 2;
        result.e24 = 0.0;
        result.e31 = 0.0;
        result.e32 = 0.0;
        result.e33 = 1.0;
        result.e34 = 0.0;
        return result;
    }

    @Override
    public Matrix3x4 copy(final Matrix3x4 target) {
        // Copies component by component and returns target; passing this as the target leaves the
        // matrix unchanged.
        target.e11 = e11;
        target.e12 = e12;
        target.e13 = e13;
        target.e14 = e14;
        target.e21 = e21;
        target.e22 = e22;
        target.e23 = e23;
        target.e24 = e24;
        target.e31 = e31;
        target.e32 = e32;
        target.e33 = e33;
        target.e34 = e34;
        return target;
    }

    /**
     * Determines whether another matrix is exactly equal to this matrix.
     * If the other is a SquareMatrix of the same size, the method checks if its elements match those of this matrix.
     * 
     * @param other another matrix
     * @return whether another is exactly equal to this matrix
     */
    @Override
    public boolean equals(final Object other) {
        // Components are compared with ==, so a matrix holding NaN is not equal to itself, and 0.0
        // counts as equal to -0.0.
        if (other instanceof Matrix3x4) {
            final Matrix3x4 matrix3x4 = (Matrix3x4)other;
            return e11 == matrix3x4.e11 && e12 == matrix3x4.e12 && e13 == matrix3x4.e13 && e14 == matrix3x4.e14
                    && e21 == matrix3x4.e21 && e22 == matrix3x4.e22 && e23 == matrix3x4.e23 && e24 == matrix3x4.e24
                    && e31 == matrix3x4.e31 && e32 == matrix3x4.e32 && e33 == matrix3x4.e33 && e34 == matrix3x4.e34;

        } else if (other instanceof SquareMatrix) {
            // The row and column counts are compared first, and since && stops at the first false,
            // a size mismatch is rejected without calling get.
            final SquareMatrix squareMatrix = (SquareMatrix)other;
            return getNumberOfRows() == squareMatrix.getNumberOfRows()
                    && getNumberOfColumns() == squareMatrix.getNumberOfColumns() && e11 == squareMatrix.get(0, 0)
                    && e12 == squareMatrix.get(0, 1) && e13 == squareMatrix.get(0, 2) && e14 == squareMatrix.get(0, 3)
                    && e21 == squareMatrix.get(1, 0) && e22 == squareMatrix.get(1, 1) && e23 == squareMatrix.get(1, 2)
                    && e24 == squareMatrix.get(1, 3) && e31 == squareMatrix.get(2, 0) && e32 == squareMatrix.get(2, 1)
                    && e33 == squareMatrix.get(2, 2) && e34 == squareMatrix.get(2, 3);
        } else {
            // Any other type, and null, which fails both instanceof tests, gives false.
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The result is a plain sum of per-component hashes, so it does not depend on where each
        // value sits; swapping the values of e11 and e34 gives the same hash. Integer overflow in
        // the sum wraps around.
        return Utils.hashCode(e11) + Utils.hashCode(e12) + Utils.hashCode(e13) + Utils.hashCode(e14)
                + Utils.hashCode(e21) + Utils.hashCode(e22) + Utils.hashCode(e23) + Utils.hashCode(e24)
                + Utils.hashCode(e31) + Utils.hashCode(e32) + Utils.hashCode(e33) + Utils.hashCode(e34);
    }

    /**
     * Returns whether this matrix and the other one are nearly equal.
     * The equality is evaluated by each component using {@link Utils#nearlyEquals(double, double, double)}.
     * 
     * @param other the other matrix
     * @param tolerance the tolerance threshold of evaluation.
     * @return whether this matrix and the other are nearly equal.
     */
    @Override
    public boolean nearlyEquals(Matrix3x4 other, double tolerance) {
        // Each component pair is checked on its own with the same tolerance, and the && chain
        // stops at the first pair that fails.
        return Utils.nearlyEquals(e11, other.e11, tolerance) && Utils.nearlyEquals(e12, other.e12, tolerance)
                && Utils.nearlyEquals(e13, other.e13, tolerance) && Utils.nearlyEquals(e14, other.e14, tolerance)
                && Utils.nearlyEquals(e21, other.e21, tolerance) && Utils.nearlyEquals(e22, other.e22, tolerance)
                && Utils.nearlyEquals(e23, other.e23, tolerance) && Utils.nearlyEquals(e24, other.e24, tolerance)
                && Utils.nearlyEquals(e31, other.e31, tolerance) && Utils.nearlyEquals(e32, other.e32, tolerance)
                && Utils.nearlyEquals(e33, other.e33, tolerance) && Utils.nearlyEquals(e34, other.e34, tolerance);
    }

    @Override
    public String toString() {
        // Prints one matrix row per line, joined by Utils.LINE_SEPARATOR, with each component nine
        // characters wide and four decimals, so 1.0 becomes "   1.0000". No locale is passed, so
        // the decimal separator follows the default formatting locale.
        return String
                .format("| %9.4f %9.4f %9.4f %9.4f |%s| %9.4f %9.4f %9.4f %9.4f |%s| %9.4f %9.4f %9.4f %9.4f |",
                        e11, e12, e13, e14, Utils.LINE_SEPARATOR, e21, e22, e23, e24, Utils.LINE_SEPARATOR, e31, e32,
                        e33, e34);
    }
}
