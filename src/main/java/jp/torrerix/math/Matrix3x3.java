package jp.torrerix.math;

/**
 * This is a class of 3 x 3 matrices.
 *
 */
public class Matrix3x3 extends SquareMatrix<Matrix3x3, Vector3> {
    private static final long serialVersionUID = 1L;
    
    /**
     * The number of the columns of this matrix.
     */
    public static final int NUMBER_OF_COLUMNS = 3;
    
    /**
     * The number of the rows of this matrix.
     */
    public static final int NUMBER_OF_ROWS = 3;
    
    /**
     * The element of 1st row and 1st column.
     */
    public double e11;

    /**
     * The element of 1st row and 2nd column.
     */
    public double e12;
        
    /**
     * The element of 1st row and 3rd column.
     */
    public double e13;
    
    /**
     * The element of 2nd row and 1st column.
     */
    public double e21;
    
    /**
     * The element of 2nd row and 2nd column.
     */
    public double e22;
    
    /**
     * The element of 2nd row and 3rd column.
     */
    public double e23;
    
    /**
     * The element of 3rd row and 1st column.
     */
    public double e31;
    
    /**
     * The element of 3rd row and 2nd column.
     */
    public double e32;
    
    /**
     * The element of 3rd row and 3rd column.
     */
    public double e33;
    
    /**
     * Construct a zero matrix.
     */
    public Matrix3x3() {}
    
    /**
     * Copy the elements of the argument matrix.
     * @param m a matrix which has elements you want
     */
    public Matrix3x3(Matrix3x3 m) {
        // Copies by value, so later changes to m do not affect this matrix.
        m.copy(this);
    }
    
    /**
     * Construct a matrix from each element of this matrix.
     */
    public Matrix3x3(double i_e11, double i_e12, double i_e13,
                     double i_e21, double i_e22, double i_e23,
                     double i_e31, double i_e32, double i_e33) {
        e11 = i_e11;
        e12 = i_e12;
        e13 = i_e13;
        e21 = i_e21;
        e22 = i_e22;
        e23 = i_e23;
        e31 = i_e31;
        e32 = i_e32;
        e33 = i_e33;
    }
    
    /**
     * Construct a matrix from array of elements.
     * 
     * The array must be ordered by row.
     */
    public Matrix3x3(double[] elements) {
        // Same layout as setElements. For example, { 1, 2, 3, 4, 5, 6, 7, 8, 9 } puts 2 in e12 and
        // 4 in e21.
        setElements(elements);
    }
    
    /**
     * Supplies a fresh zero matrix of this type.
     */
    protected Matrix3x3 create() {
        return new Matrix3x3();
    }

    @Override
    protected Vector3 createVector() {
        return new Vector3();
    }
    
    /**
     * Get an element of the matrix.
     */
    public double get(int row, int column) throws IndexOutOfBoundsException {
        // Indices are zero-based. Any row or column outside 0 to 2 falls through to the exception.
        switch (row) {
        case 0:
            switch (column) {
            case 0: return e11;
            case 1: return e12;
            case 2: return e13;
            }
            break;
        case 1:
            switch (column) {
            case 0: return e21;
            case 1: return e22;
            case 2: return e23;
            }
            break;
        case 2:
            switch (column) {
            case 0: return e31;
            case 1: return e32;
            case 2: return e33;
            }
            break;
        }
        throw createIndexOutOfBoundsException(row, column);
    }
    
    /**
     * Modify an element of this matrix.
     */
    public void set(int row, int column, double i_e) throws IndexOutOfBoundsException {
        switch (row) {
        case 0:
            switch (column) {
            case 0: e11 = i_e; return;
            case 1: e12 = i_e; return;
            case 2: e13 = i_e; return;
            }
            break;
        case 1:
            switch (column) {
            case 0: e21 = i_e; return;
            case 1: e22 = i_e; return;
            case 2: e23 = i_e; return;
            }
            break;
        case 2:
            switch (column) {
            case 0: e31 = i_e; return;
            case 1: e32 = i_e; return;
            case 2: e33 = i_e; return;
            }
            break;
        }
        throw createIndexOutOfBoundsException(row, column);
    }
    
    /**
     * Get a column of the matrix.
     */
    public Vector3 getColumn(int column, Vector3 v) {
        // Writes into v and returns it. Row index 0 goes to x.
        switch (column) {
        case 0:
            v.x = e11;
            v.y = e21;
            v.z = e31;
            break;
        case 1:
            v.x = e12;
            v.y = e22;
            v.z = e32;
            break;
        case 2:
            v.x = e13;
            v.y = e23;
            v.z = e33;
            break;
        default:
            throw new IndexOutOfBoundsException();
        }
        return v;
    }

    /**
     * Set a column of the matrix.
     */
    public void setColumn(int column, Vector3 v) {
        switch (column) {
        case 0:
            e11 = v.x;
            e21 = v.y;
            e31 = v.z;
            break;
        case 1:
            e12 = v.x;
            e22 = v.y;
            e32 = v.z;
            break;
        case 2:
            e13 = v.x;
            e23 = v.y;
            e33 = v.z;
            break;
        default:
            throw new IndexOutOfBoundsException();
        }
    }
    
    /**
     * Get elements of this matrix and store them into the given array.
     * 
     * The array will be filled by each row.
     * 
     * @param elements An array to store elements. The size of the array must be larger than or equal to 9.
     */
    public double[] getElements(double[] elements) {
        // The array is filled in row-major order. An array shorter than 9 throws
        // ArrayIndexOutOfBoundsException after the earlier slots are written. Slots from index 9
        // on are left untouched.
        elements[0] = e11;
        elements[1] = e12;
        elements[2] = e13;
        elements[3] = e21;
        elements[4] = e22;
        elements[5] = e23;
        elements[6] = e31;
        elements[7] = e32;
        elements[8] = e33;
        return elements;
    }
    
    /**
     * Set elements of this matrix with the given array.
     * 
     * The array must be filled by each row.
     * 
     * @param elements An array which has elements of the matrix. The size of the array must be larger than or equal to 9.
     */
    public void setElements(double[] elements) {
        // Reads in row-major order. An array shorter than 9 throws after the earlier elements have
        // already been changed.
        e11 = elements[0];
        e12 = elements[1];
        e13 = elements[2];
        e21 = elements[3];
        e22 = elements[4];
        e23 = elements[5];
        e31 = elements[6];
        e32 = elements[7];
        e33 = elements[8];
    }
    
    public Matrix3x3 add(Matrix3x3 m2, Matrix3x3 out) {
        out.e11 = e11 + m2.e11;
        out.e12 = e12 + m2.e12;
        out.e13 = e13 + m2.e13;
        out.e21 = e21 + m2.e21;
        out.e22 = e22 + m2.e22;
        out.e23 = e23 + m2.e23;
        out.e31 = e31 + m2.e31;
        out.e32 = e32 + m2.e32;
        out.e33 = e33 + m2.e33;
        return out;
    }
    
    public Matrix3x3 subtract(Matrix3x3 m2, Matrix3x3 out) {
        out.e11 = e11 - m2.e11;
        out.e12 = e12 - m2.e12;
        out.e13 = e13 - m2.e13;
        out.e21 = e21 - m2.e21;
        out.e22 = e22 - m2.e22;
        out.e23 = e23 - m2.e23;
        out.e31 = e31 - m2.e31;
        out.e32 = e32 - m2.e32;
        out.e33 = e33 - m2.e33;
        return out;
    }
    
    public Matrix3x3 multiply(double scalar, Matrix3x3 out) {
        out.e11 = e11 * scalar;
        out.e12 = e12 * scalar;
        out.e13 = e13 * scalar;
        out.e21 = e21 * scalar;
        out.e22 = e22 * scalar;
        out.e23 = e23 * scalar;
        out.e31 = e31 * scalar;
        out.e32 = e32 * scalar;
        out.e33 = e33 * scalar;
        return out;
    }
    
    public Matrix3x3 multiply(Matrix3x3 m2, Matrix3x3 out) {
        // When out is one of the operands, writing into it early would corrupt elements that later
        // sums still read. All nine results are therefore computed before any is stored.
        if (out == this || out == m2) {
            double _e11 = e11 * m2.e11 + e12 * m2.e21 + e13 * m2.e31;
            double _e12 = e11 * m2.e12 + e12 * m2.e22 + e13 * m2.e32;
            double _e13 = e11 * m2.e13 + e12 * m2.e23 + e13 * m2.e33;
            
            double _e21 = e21 * m2.e11 + e22 * m2.e21 + e23 * m2.e31;
            double _e22 = e21 * m2.e12 + e22 * m2.e22 + e23 * m2.e32;
            double _e23 = e21 * m2.e13 + e22 * m2.e23 + e23 * m2.e33;
            
            double _e31 = e31 * m2.e11 + e32 * m2.e21 + e33 * m2.e31;
            double _e32 = e31 * m2.e12 + e32 * m2.e22 + e33 * m2.e32;
            double _e33 = e31 * m2.e13 + e32 * m2.e23 + e33 * m2.e33;
            
            out.e11 = _e11;
            out.e12 = _e12;
            out.e13 = _e13;
            out.e21 = _e21;
            out.e22 = _e22;
            out.e23 = _e23;
            out.e31 = _e31;
            out.e32 = _e32;
            out.e33 = _e33;
        } else {
            out.e11 = e11 * m2.e11 + e12 * m2.e21 + e13 * m2.e31;
            out.e12 = e11 * m2.e12 + e12 * m2.e22 + e13 * m2.e32;
            out.e13 = e11 * m2.e13 + e12 * m2.e23 + e13 * m2.e33;

            out.e21 = e21 * m2.e11 + e22 * m2.e21 + e23 * m2.e31;
            out.e22 = e21 * m2.e12 + e22 * m2.e22 + e23 * m2.e32;
            out.e23 = e21 * m2.e13 + e22 * m2.e23 + e23 * m2.e33;

            out.e31 = e31 * m2.e11 + e32 * m2.e21 + e33 * m2.e31;
            out.e32 = e31 * m2.e12 + e32 * m2.e22 + e33 * m2.e32;
            out.e33 = e31 * m2.e13 + e32 * m2.e23 + e33 * m2.e33;
        }
        return out;
    }
    
    public Matrix3x4 multiply(Matrix3x4 m2) {
        return multiply(m2, new Matrix3x4());
    }

    public Matrix3x4 multiply(Matrix3x4 m2, Matrix3x4 out) {
        // out is a Matrix3x4 and cannot be this, so only aliasing with m2 needs temporaries.
        if (out == m2) {
            double _e11 = e11 * m2.e11 + e12 * m2.e21 + e13 * m2.e31;
            double _e12 = e11 * m2.e12 + e12 * m2.e22 + e13 * m2.e32;
            double _e13 = e11 * m2.e13 + e12 * m2.e23 + e13 * m2.e33;
            double _e14 = e11 * m2.e14 + e12 * m2.e24 + e13 * m2.e34;
            
            double _e21 = e21 * m2.e11 + e22 * m2.e21 + e23 * m2.e31;
            double _e22 = e21 * m2.e12 + e22 * m2.e22 + e23 * m2.e32;
            double _e23 = e21 * m2.e13 + e22 * m2.e23 + e23 * m2.e33;
            double _e24 = e21 * m2.e14 + e22 * m2.e24 + e23 * m2.e34;
            
            double _e31 = e31 * m2.e11 + e32 * m2.e21 + e33 * m2.e31;
            double _e32 = e31 * m2.e12 + e32 * m2.e22 + e33 * m2.e32;
            double _e33 = e31 * m2.e13 + e32 * m2.e23 + e33 * m2.e33;
            double _e34 = e31 * m2.e14 + e32 * m2.e24 + e33 * m2.e34;
            
            out.e11 = _e11;
            out.e12 = _e12;
            out.e13 = _e13;
            out.e14 = _e14;
            out.e21 = _e21;
            out.e22 = _e22;
            out.e23 = _e23;
            out.e24 = _e24;
            out.e31 = _e31;
            out.e32 = _e32;
            out.e33 = _e33;
            out.e34 = _e34;
        } else {
            out.e11 = e11 * m2.e11 + e12 * m2.e21 + e13 * m2.e31;
            out.e12 = e11 * m2.e12 + e12 * m2.e22 + e13 * m2.e32;
            out.e13 = e11 * m2.e13 + e12 * m2.e23 + e13 * m2.e33;
            out.e14 = e11 * m2.e14 + e12 * m2.e24 + e13 * m2.e34;
            
            out.e21 = e21 * m2.e11 + e22 * m2.e21 + e23 * m2.e31;
            out.e22 = e21 * m2.e12 + e22 * m2.e22 + e23 * m2.e32;
            out.e23 = e21 * m2.e13 + e22 * m2.e23 + e23 * m2.e33;
            out.e24 = e21 * m2.e14 + e22 * m2.e24 + e23 * m2.e34;
            
            out.e31 = e31 * m2.e11 + e32 * m2.e21 + e33 * m2.e31;
            out.e32 = e31 * m2.e12 + e32 * m2.e22 + e33 * m2.e32;
            out.e33 = e31 * m2.e13 + e32 * m2.e23 + e33 * m2.e33;
            out.e34 = e31 * m2.e14 + e32 * m2.e24 + e33 * m2.e34;
        }
        return out;
    }
    
    public Vector3 multiply(Vector3 v, Vector3 out) {
        // If out is v, writing out.x first would change the v.x that y and z still need.
        if (out == v) {
            double x = e11 * v.x + e12 * v.y + e13 * v.z;
            double y = e21 * v.x + e22 * v.y + e23 * v.z;
            double z = e31 * v.x + e32 * v.y + e33 * v.z;
            out.x = x;
            out.y = y;
            out.z = z;
        } else {
            out.x = e11 * v.x + e12 * v.y + e13 * v.z;
            out.y = e21 * v.x + e22 * v.y + e23 * v.z;
            out.z = e31 * v.x + e32 * v.y + e33 * v.z;
        }
        return out;
    }
    
    /**
     * Get the difference of two rotations.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @return The difference of the rotations.
     */
    public static Matrix3x3 getRotationDifference(Matrix3x3 from, Matrix3x3 to) {
        return getRotationDifference(from, to, new Matrix3x3());
    }

    /**
     * Get the difference of two rotations.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @param out Storage to place the difference of the rotations.
     * @return out
     */
    public static Matrix3x3 getRotationDifference(
            Matrix3x3 from, Matrix3x3 to, Matrix3x3 out) {
        // The transpose is written into out first, and multiply then reads and writes out as m2.
        // This relies on the temporaries multiply uses when out == m2. For rotation matrices the
        // transpose is the inverse.
        return from.multiply(to.transpose(out), out);
    }

    /**
     * Interpolate rotations with linear interpolation.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @param ratio Unit increment of interpolation.
     * @return The interpolated rotation.
     */
    public static Matrix3x3 interpolateRotations(
            Matrix3x3 from, Matrix3x3 to, double ratio) {
        return interpolateRotations(from, to, ratio, new Matrix3x3());
    }

    /**
     * Interpolate rotations with linear interpolation.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @param ratio Unit increment of interpolation.
     * @param out Storage to place the interpolated rotation.
     * @return out
     */
    public static Matrix3x3 interpolateRotations(
            Matrix3x3 from, Matrix3x3 to, double ratio, Matrix3x3 out) {
        return interpolateRotations(from, to, ratio, 0.0, out);
    }

    /**
     * Interpolate rotations with linear interpolation.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @param ratio Unit increment of interpolation.
     * @param epsilon Error threshold to judge two vectors are equal.
     * @return The interpolated rotation.
     */
    public static Matrix3x3 interpolateRotations(
            Matrix3x3 from, Matrix3x3 to, double ratio,
            double epsilon) {
        return interpolateRotations(from, to, ratio, epsilon, new Matrix3x3());
    }

    /**
     * Interpolate rotations with linear interpolation.
     * 
     * @param from Base rotation.
     * @param to Target rotation.
     * @param ratio Unit increment of interpolation.
     * @param epsilon Error threshold to judge two vectors are equal.
     * @param out Storage to place the interpolated rotation.
     * @return out
     */
    public static Matrix3x3 interpolateRotations(
            Matrix3x3 from, Matrix3x3 to, double ratio,
            double epsilon, Matrix3x3 out) {
        // Computes to * transpose(from). For rotations this is the rotation that carries from onto
        // to. Its angle lies in [0, PI].
        Matrix3x3 difference = getRotationDifference(to, from);
        double angle = difference.getRotationAngle();
        try {
            Vector3 axis = difference.getRotationAxis(epsilon);
            double rotationRatio = ratio * angle;
            // Rotates from by ratio * angle about the difference axis. Ratio 0 yields from and
            // ratio 1 yields to. With angle = PI / 2 and ratio = 0.5, from is turned by PI / 4.
            // out is both the receiver and the output here, which multiply supports.
            getRotation(rotationRatio, axis, out).multiply(from, out);
            return out;
        } catch (NoRotationException e) {
            // A NoRotationException from the axis lookup makes the result equal to the target.
            to.copy(out);
            return out;
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Never happens.");
        }
    }

    /**
     * Interpolate rotation scalings with linear interpolation.
     * 
     * @param from Base scaled rotation.
     * @param to Target scaled rotation.
     * @param ratio Unit increment of interpolation.
     * @return The interpolated scaled rotation.
     */
    public static Matrix3x3 interpolateRotationScalings(
            Matrix3x3 from, Matrix3x3 to, double ratio) {
        return interpolateRotationScalings(from, to, ratio, new Matrix3x3());
    }

    /**
     * Interpolate rotation scalings with linear interpolation.
     * 
     * @param from Base scaled rotation.
     * @param to Target scaled rotation.
     * @param ratio Unit increment of interpolation.
     * @param out Storage to place the interpolated scaled rotation.
     * @return out
     */
    public static Matrix3x3 interpolateRotationScalings(
            Matrix3x3 from, Matrix3x3 to, double ratio, Matrix3x3 out) {
        return interpolateRotationScalings(from, to, ratio, 0.0,
                out);
    }

    /**
     * Interpolate rotation scalings with linear interpolation.
     * 
     * @param from Base scaled rotation.
     * @param to Target scaled rotation.
     * @param ratio Unit increment of interpolation.
     * @param epsilon Error threshold to judge two vectors are equal.
     * @return The interpolated scaled rotation.
     */
    public static Matrix3x3 interpolateRotationScalings(
            Matrix3x3 from, Matrix3x3 to, double ratio,
            double epsilon) {
        return interpolateRotationScalings(from, to, ratio, epsilon,
                new Matrix3x3());
    }

    /**
     * Interpolate rotation scalings with linear interpolation.
     * 
     * @param from Base scaled rotation.
     * @param to Target scaled rotation.
     * @param ratio Unit increment of interpolation.
     * @param epsilon Error threshold to judge two vectors are equal.
     * @param out Storage to place the interpolated scaled rotation.
     * @return out
     */
    public static Matrix3x3 interpolateRotationScalings(
            Matrix3x3 from, Matrix3x3 to, double ratio,
            double epsilon, Matrix3x3 out) {
        // The cube root of the determinant is taken as the uniform scale. A determinant of 8 gives
        // a scale of 2.
        double fromDeterminant = from.getDeterminant();
        double fromScale = Math.pow(fromDeterminant, 1 / 3.0);
        double toDeterminant = to.getDeterminant();
        double toScale = Math.pow(toDeterminant, 1 / 3.0);
        // The scales are blended linearly. With fromScale = 2, toScale = 4 and ratio = 0.25, the
        // result is 0.75 * 2 + 0.25 * 4 = 2.5.
        double scale = (1 - ratio) * fromScale + ratio * toScale;
        // A side whose scale is below epsilon has no usable rotation. In that case only the other
        // matrix is scaled linearly, and the zero matrix is returned when both are degenerate.
        if (fromScale < epsilon) {
            if (toScale < epsilon) {
                return getZero(out);
            } else {
                return to.multiply(ratio, out);
            }
        } else {
            if (toScale < epsilon) {
                return from.multiply((1 - ratio), out);
            } else {
                // Dividing by the scale brings each determinant to 1, so only the rotations are
                // interpolated. The blended scale is applied afterwards.
                Matrix3x3 fromRotation = from.multiply(1 / fromScale);
                Matrix3x3 toRotation = to.multiply(1 / toScale);
                interpolateRotations(fromRotation, toRotation, ratio, epsilon, out).multiply(scale, out);
                return out;
            }
        }
    }
    
    
    /**
     * Get the axis of the rotation which this matrix has.
     * 
     * You must execute this method only when this matrix has rotation.
     * 
     * @return The axis of the rotation this matrix has.
     * @throws NoRotationException
     */
    public Vector3 getRotationAxis() throws NoRotationException {
        return getRotationAxis(new Vector3());
    }
    
    /**
     * Get the axis of the rotation which this matrix has.
     * 
     * You must execute this method only when this matrix has rotation.
     * 
     * @param out The storage to store the axis of the rotation this matrix has.
     * @return out
     * @throws NoRotationException
     */
    public Vector3 getRotationAxis(Vector3 out) throws NoRotationException {
        return getRotationAxis(0.0, out);
    }
    
    /**
     * Get the axis of the rotation which this matrix has.
     * 
     * You must execute this method only when this matrix has rotation.
     * 
     * @param epsilon Error threshold to judge rotations are equal.
     * @return The axis of the rotation this matrix has.
     * @throws NoRotationException
     */
    public Vector3 getRotationAxis(double epsilon) throws NoRotationException {
        return getRotationAxis(epsilon, new Vector3());
    }
    
    /**
     * Get the axis of the rotation which this matrix has.
     * 
     * You must execute this method only when this matrix has rotation.
     * 
     * @param epsilon Error threshold to judge rotations are equal.
     * @param out The storage to store the axis of the rotation this matrix has.
     * @return out
     * @throws NoRotationException
     */
    public Vector3 getRotationAxis(double epsilon, Vector3 out) throws NoRotationException {
        // Builds a unit quaternion (w, x, y, z) from the rotation part, then turns it into an
        // axis. The axis is returned with a sign that matches the angle range of getRotationAngle.
        double x, y, z;
        double w;
        
        double tr = e11 + e22 + e33;
        double s;
        
        // The branch follows whichever of the trace or the diagonal elements is largest, so s
        // stays well above zero and the divisions by s keep their precision. For the identity, tr
        // = 3, so s = 4, w = 1 and x = y = z = 0.
        if (tr > 0) {
            s = 2.0 * Math.sqrt(tr + 1.0);
            w = s / 4.0;
            x = (e32 - e23) / s;
            y = (e13 - e31) / s;
            z = (e21 - e12) / s;
        } else if ((e11 > e22) && (e11 > e33)) {
            s = 2.0 * Math.sqrt(1.0 + e11 - e22 - e33);
            w = (e32 - e23) / s;
            x = s / 4.0;
            y = (e12 + e21) / s;
            z = (e13 + e31) / s;
        } else if (e22 > e33) {
            s = 2.0 * Math.sqrt(1.0 - e11 + e22 - e33);
            w = (e13 - e31) / s;
            x = (e12 + e21) / s;
            y = s / 4.0;
            z = (e23 + e32) / s;
        } else {
            s = 2.0 * Math.sqrt(1.0 - e11 - e22 + e33);
            w = (e21 - e12) / s;
            x = (e13 + e31) / s;
            y = (e23 + e32) / s;
            z = s / 4.0;
        }
        
        // Rounding can push w slightly above 1. Clamping it keeps 1 - w * w from going negative,
        // which would make the square root NaN.
        if (w > 1.0) {
            x /= w;
            y /= w;
            z /= w;
            w = 1.0;
        }
        // s is the sine of half the angle. Dividing x, y and z by it gives a unit axis. When there
        // is no rotation (w = 1), s is 0 and the divisions give NaN (0 / 0) or infinities.
        s = Math.sqrt(1.0 - w * w);
        
        out.x = x / s;
        out.y = y / s;
        out.z = z / s;
        // A NaN component comes from 0 / 0 and is treated as 0.
        if (out.containsNaNElement()) {
            out.x = Double.isNaN(out.x) ? 0 : out.x;
            out.y = Double.isNaN(out.y) ? 0 : out.y;
            out.z = Double.isNaN(out.z) ? 0 : out.z;
        }
        // An infinite component keeps only its sign and the rest become 0. For example, (+inf, 0,
        // 0) becomes (1, 0, 0).
        if (out.containsInfiniteElement()) {
            out.x = Double.isInfinite(out.x) ? Math.signum(out.x) : 0;
            out.y = Double.isInfinite(out.y) ? Math.signum(out.y) : 0;
            out.z = Double.isInfinite(out.z) ? Math.signum(out.z) : 0;
        }
        Vector3 normalizedOut;
        // If every component ended up 0, as happens for the identity, the x axis (1, 0, 0) is used
        // so that the caller still gets a usable unit axis.
        try {
            normalizedOut = out.normalize();
        } catch (ZeroVectorException e) {
            out.x = 1;
            out.y = 0;
            out.z = 0;
            normalizedOut = out;
        }
        // A quaternion with w < 0 stands for an angle above 180 degrees. Negating the axis gives
        // the same rotation with an angle in [0, 180] degrees, which is the range getRotationAngle
        // reports.
        return (2 * Math.acos(w) > Math.PI) ? normalizedOut.negate() : normalizedOut;
        
    }
    
    /**
     * Get the rotating angle of this matrix.
     * 
     * @return The rotation angle of the rotation this matrix has.
     *      This amount is between 0 degree and 180 degree.
     */
    public double getRotationAngle() {
        // The trace of a rotation is 1 + 2 cos(angle). Rounding can push cos outside [-1, 1],
        // where Math.acos returns NaN, so the ends are clamped. The identity has trace 3, giving
        // cos = 1 and an angle of 0.
        double cos = (e11 + e22 + e33 - 1) / 2;
        if (cos >= 1.0) {
            return 0;
        } else if (cos <= -1.0) {
            return Math.PI;
        } else {
            return Math.acos(cos);
        }
    }
    
    /**
     * Copy elements of this matrix into the argument matrix to change the element of the argument.
     * @param destination a matrix to store value of this matrix
     * @return destination
     */
    public Matrix3x3 copy(Matrix3x3 destination) {
        destination.e11 = this.e11;
        destination.e12 = this.e12;
        destination.e13 = this.e13;
        destination.e21 = this.e21;
        destination.e22 = this.e22;
        destination.e23 = this.e23;
        destination.e31 = this.e31;
        destination.e32 = this.e32;
        destination.e33 = this.e33;
        return destination;
    }
    
    /**
     * Elements are compared with ==, so a NaN element never equals anything, while 0.0 and -0.0
     * count as equal. Other square matrices are compared element by element through get, once
     * their row and column counts match.
     */
    public boolean equals(Object o) {
        if (o instanceof Matrix3x3) {
            Matrix3x3 matrix = (Matrix3x3) o;
            return this.e11 == matrix.e11 && this.e12 == matrix.e12 && this.e13 == matrix.e13
                    && this.e21 == matrix.e21 && this.e22 == matrix.e22 && this.e23 == matrix.e23
                    && this.e31 == matrix.e31 && this.e32 == matrix.e32 && this.e33 == matrix.e33;
        } else if (o instanceof SquareMatrix<?, ?>) {
            SquareMatrix<?, ?> mat = (SquareMatrix<?, ?>) o;
            if (getNumberOfRows() != mat.getNumberOfRows() || getNumberOfColumns() != mat.getNumberOfColumns()) {
                return false;
            }
            return this.e11 == mat.get(0, 0) && this.e12 == mat.get(0, 1) && this.e13 == mat.get(0, 2)
                    && this.e21 == mat.get(1, 0) && this.e22 == mat.get(1, 1) && this.e23 == mat.get(1, 2)
                    && this.e31 == mat.get(2, 0) && this.e32 == mat.get(2, 1) && this.e33 == mat.get(2, 2);
        }
        return false;
    }
    
    /**
     * The element hashes are summed, so matrices whose elements are a permutation of each other,
     * such as a matrix and its transpose, share a hash.
     */
    public int hashCode() {
        return Utils.hashCode(e11) + Utils.hashCode(e12) + Utils.hashCode(e13)
                + Utils.hashCode(e21) + Utils.hashCode(e22) + Utils.hashCode(e23)
                + Utils.hashCode(e31) + Utils.hashCode(e32) + Utils.hashCode(e33);
    }

    /**
     * Checks whether the absolute difference between {@code this} matrix and {@code another} matrix
     * is less than or equal to {@code epsilon} for each element in a specified matrix. 
     * @param another another matrix
     * @param epsilon the error tolerance
     * @return true if the difference between {@code this} and {@code another} matrix is less than or equal to {@code epsilon}
     */
    public boolean nearlyEquals(Matrix3x3 another, double epsilon) {
    	// The test is element-wise with the same epsilon for all nine elements, and it stops at
    	// the first mismatch.
    	return Utils.nearlyEquals(e11, another.e11, epsilon)
    			&& Utils.nearlyEquals(e12, another.e12, epsilon)
    			&& Utils.nearlyEquals(e13, another.e13, epsilon)
    			&& Utils.nearlyEquals(e21, another.e21, epsilon)
    			&& Utils.nearlyEquals(e22, another.e22, epsilon)
    			&& Utils.nearlyEquals(e23, another.e23, epsilon)
    			&& Utils.nearlyEquals(e31, another.e31, epsilon)
    			&& Utils.nearlyEquals(e32, another.e32, epsilon)
    			&& Utils.nearlyEquals(e33, another.e33, epsilon);
    }

	/**
	 * Whether this matrix contains not-a-number element or not.
	 * @return true if this contains not-a-number. Otherwise, return false
	 */
	public boolean containsNaNElement() {
		return Double.isNaN(e11) || Double.isNaN(e12) || Double.isNaN(e13)
				|| Double.isNaN(e21) || Double.isNaN(e22) || Double.isNaN(e23)
				|| Double.isNaN(e31) || Double.isNaN(e32) || Double.isNaN(e33);
	}
	
	/**
	 * Whether this matrix contains infinite element or not.
	 * @return true if this contains infinite. Otherwise, return false
	 */
	public boolean containsInfiniteElement() {
		return Double.isInfinite(e11) || Double.isInfinite(e12) || Double.isInfinite(e13)
				|| Double.isInfinite(e21) || Double.isInfinite(e22) || Double.isInfinite(e23)
				|| Double.isInfinite(e31) || Double.isInfinite(e32) || Double.isInfinite(e33);
	}
    
    /**
     * Get a transposed matrix of this matrix.
     * @return result matrix
     */
    public Matrix3x3 transpose(Matrix3x3 out) {
        // The diagonal stays put in place. The off-diagonal values are all saved before any swap
        // is written.
        if (out == this) {
            double tmp12 = e21;
            double tmp13 = e31;
            double tmp21 = e12;
            double tmp23 = e32;
            double tmp31 = e13;
            double tmp32 = e23;
            out.e12 = tmp12;
            out.e13 = tmp13;
            out.e21 = tmp21;
            out.e23 = tmp23;
            out.e31 = tmp31;
            out.e32 = tmp32;
        } else {
            out.e11 = e11;
            out.e12 = e21;
            out.e13 = e31;
            out.e21 = e12;
            out.e22 = e22;
            out.e23 = e32;
            out.e31 = e13;
            out.e32 = e23;
            out.e33 = e33;
        }
        return out;
    }
    
    /**
     * Stores the adjugate (the transposed cofactor matrix) and then scales it by 1 / d. d is taken
     * as given and is not recomputed. A d of 0 makes the elements infinite or NaN.
     */
    protected Matrix3x3 invertWithDeterminant(double d, Matrix3x3 out) {
        if (out == this) {
            double e11_ = e22 * e33 - e23 * e32;
            double e12_ = -(e12 * e33 - e13 * e32);
            double e13_ = e12 * e23 - e13 * e22;
            double e21_ = -(e21 * e33 - e23 * e31);
            double e22_ = e11 * e33 - e13 * e31;
            double e23_ = -(e11 * e23 - e13 * e21);
            double e31_ = e21 * e32 - e22 * e31;
            double e32_ = -(e11 * e32 - e12 * e31);
            double e33_ = e11 * e22 - e12 * e21;
            out.e11 = e11_;
            out.e12 = e12_;
            out.e13 = e13_;
            out.e21 = e21_;
            out.e22 = e22_;
            out.e23 = e23_;
            out.e31 = e31_;
            out.e32 = e32_;
            out.e33 = e33_;
        } else {
            out.e11 = e22 * e33 - e23 * e32;
            out.e12 = -(e12 * e33 - e13 * e32);
            out.e13 = e12 * e23 - e13 * e22;
            out.e21 = -(e21 * e33 - e23 * e31);
            out.e22 = e11 * e33 - e13 * e31;
            out.e23 = -(e11 * e23 - e13 * e21);
            out.e31 = e21 * e32 - e22 * e31;
            out.e32 = -(e11 * e32 - e12 * e31);
            out.e33 = e11 * e22 - e12 * e21;
        }
        // out is both the receiver and the output of this scalar multiply.
        return out.multiply(1 / d, out);
    }
    
    /**
     * Get a value of the determinant of this matrix.
     */
    public double getDeterminant() {
        // Rule of Sarrus. A scaling by (2, 3, 4) gives 24, and a pure rotation gives 1.
        return e11 * e22 * e33 + e12 * e23 * e31 + e13 * e21 * e32
             - e11 * e23 * e32 - e12 * e21 * e33 - e13 * e22 * e31;
    }
    
    /**
     * Make a string expression of this matrix.
     */
    public String toString() {
        // Each element gets 4 decimals in a field 9 wide, one matrix row per line.
        return String.format(
                "| %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR +
                "| %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR +
                "| %9.4f %9.4f %9.4f |", e11, e12, e13, e21, e22, e23, e31, e32, e33);
    }
    
    public static Matrix3x3 getIdentity() {
        return getIdentity(new Matrix3x3());
    }

    public static Matrix3x3 getIdentity(Matrix3x3 out) {
        out.e11 = 1;
        out.e12 = 0;
        out.e13 = 0;
        out.e21 = 0;
        out.e22 = 1;
        out.e23 = 0;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 1;
        return out;
    }

    public static Matrix3x3 getZero() {
        return getZero(new Matrix3x3());
    }

    public static Matrix3x3 getZero(Matrix3x3 out) {
        out.e11 = 0;
        out.e12 = 0;
        out.e13 = 0;
        out.e21 = 0;
        out.e22 = 0;
        out.e23 = 0;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 0;
        return out;
    }
    
    public static Matrix3x3 getRotation(double rad, Vector3 axis) throws IllegalArgumentException {
        return getRotation(rad, axis, new Matrix3x3());
    }

    /**
     * Rodrigues' formula. The axis is normalized first, so any nonzero length works. A zero axis
     * raises IllegalArgumentException. A positive rad turns counterclockwise about the axis.
     */
    public static Matrix3x3 getRotation(
            double rad, Vector3 axis, Matrix3x3 out) throws IllegalArgumentException {
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double omc = 1 - cos;
        Vector3 normalizedAxis;
        try {
            normalizedAxis = axis.normalize();
        } catch (ZeroVectorException e) {
            throw new IllegalArgumentException(e);
        }

        // For rad = PI / 2 about (0, 0, 1), cos is 0 and sin is 1, so e11 = 0, e12 = -1, e21 = 1
        // and e22 = 0.
        out.e11 = normalizedAxis.x * normalizedAxis.x * omc + cos;
        out.e12 = normalizedAxis.x * normalizedAxis.y * omc - normalizedAxis.z * sin;
        out.e13 = normalizedAxis.x * normalizedAxis.z * omc + normalizedAxis.y * sin;
        
        out.e21 = normalizedAxis.y * normalizedAxis.x * omc + normalizedAxis.z * sin;
        out.e22 = normalizedAxis.y * normalizedAxis.y * omc + cos;
        out.e23 = normalizedAxis.y * normalizedAxis.z * omc - normalizedAxis.x * sin;
        
        out.e31 = normalizedAxis.z * normalizedAxis.x * omc - normalizedAxis.y * sin;
        out.e32 = normalizedAxis.z * normalizedAxis.y * omc + normalizedAxis.x * sin;
        out.e33 = normalizedAxis.z * normalizedAxis.z * omc + cos;
        
        return out;
    }
    
    public static Matrix3x3 getScaling(Vector3 scaleVector) {
        return getScaling(scaleVector, new Matrix3x3());
    }

    /**
     * A 3D scaling. Unlike getScaling2, the third diagonal element comes from the vector and is
     * not fixed at 1.
     */
    public static Matrix3x3 getScaling(Vector3 scaleVector, Matrix3x3 out) {
        out.e11 = scaleVector.x;
        out.e12 = 0;
        out.e13 = 0;
        out.e21 = 0;
        out.e22 = scaleVector.y;
        out.e23 = 0;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = scaleVector.z;
        return out;
    }
    
    public static Matrix3x3 getTranslation2(Vector2 translation) {
        return getTranslation2(translation, new Matrix3x3());
    }

    /**
     * Homogeneous 2D transform. The translation sits in the third column and only moves vectors
     * whose third component is 1. (x, y, 1) maps to (x + tx, y + ty, 1).
     */
    public static Matrix3x3 getTranslation2(Vector2 translation, Matrix3x3 out) {
        out.e11 = 1;
        out.e12 = 0;
        out.e13 = translation.x;
        out.e21 = 0;
        out.e22 = 1;
        out.e23 = translation.y;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 1;
        return out;
    }
    
    public static Matrix3x3 getRotation2(double a) {
        return getRotation2(a, new Matrix3x3());
    }

    /**
     * Homogeneous 2D rotation. For a = PI / 2, the point (1, 0, 1) maps to (0, 1, 1).
     */
    public static Matrix3x3 getRotation2(double a, Matrix3x3 out) {
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        out.e11 = cos;
        out.e12 = -sin;
        out.e13 = 0;
        out.e21 = sin;
        out.e22 = cos;
        out.e23 = 0;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 1;
        return out;
    }
    
    public static Matrix3x3 getScaling2(Vector2 scale) {
        return getScaling2(scale, new Matrix3x3());
    }

    public static Matrix3x3 getScaling2(Vector2 scale, Matrix3x3 out) {
        out.e11 = scale.x;
        out.e12 = 0;
        out.e13 = 0;
        out.e21 = 0;
        out.e22 = scale.y;
        out.e23 = 0;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 1;
        return out;
    }

    /**
     * Create a transformation matrix from matrix and translation.
     * @param linear a matrix which expresses linear transformation
     * @param v a vector which expresses translation
     * @return a transformation matrix
     */
    public static Matrix3x3 getTransformation2(Matrix2x2 linear, Vector2 v) {
        return getTransformation2(linear, v, new Matrix3x3());
    }
    
    /**
     * The linear part fills the upper-left 2 x 2 block and v fills the third column. The bottom
     * row is always (0, 0, 1), so the result is applied as the linear part first and then the
     * translation.
     */
    public static Matrix3x3 getTransformation2(
            Matrix2x2 linear, Vector2 v, Matrix3x3 out) {
        out.e11 = linear.e11;
        out.e12 = linear.e12;
        out.e13 = v.x;
        out.e21 = linear.e21;
        out.e22 = linear.e22;
        out.e23 = v.y;
        out.e31 = 0;
        out.e32 = 0;
        out.e33 = 1;
        return out;
    }

    @Override
    public int getNumberOfRows() {
        return NUMBER_OF_ROWS;
    }

    @Override
    public int getNumberOfColumns() {
        return NUMBER_OF_COLUMNS;
    }
    
}
