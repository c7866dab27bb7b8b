package jp.torrerix.cg;

import java.util.ArrayDeque;
import java.util.Deque;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * Holds a transformation that starts as the identity. scale, rotate and translate accumulate onto
 * it: scale and rotate multiply the 3x3 part from the left and keep the translation, translate adds
 * to the translation. Every change goes through setTransformation, so subclasses see it.
 * pushTransformation saves the current transformation and popTransformation restores it.
 */
public class ConcreteTransformation
{
	private Matrix4x4 transformation;

	private Deque<Matrix4x4> transformationStack;

	public ConcreteTransformation()
	{
		this.transformation = Matrix4x4.getIdentity();
		this.transformationStack = new ArrayDeque<Matrix4x4>();
	}

	public Matrix4x4 getTransformation()
	{
		return this.transformation;
	}

	public void setTransformation(Matrix4x4 transformation)
	{
		this.transformation = transformation;
	}

	/**
	 * The transformation to draw with; the same as getTransformation while nothing animates.
	 */
	public Matrix4x4 getAnimatedTransformation()
	{
		return this.getTransformation();
	}

	public void pushTransformation()
	{
		this.transformationStack.push(this.getTransformation());
	}

	/**
	 * @throws java.util.NoSuchElementException if nothing was pushed
	 */
	public void popTransformation()
	{
		this.setTransformation(this.transformationStack.pop());
	}

	public void scale(double scale)
	{
		this.scale(scale, scale, scale);
	}

	public void scale(double x, double y, double z)
	{
		Matrix4x4 current = this.getTransformation();
		Matrix3x3 scaling = Matrix3x3.getScaling(new Vector3(x, y, z));
		this.setTransformation(Matrix4x4.getTransformation3(scaling.multiply(current.extract3x3()), current.extractTranslation3()));
	}

	/**
	 * @param angle radians, counterclockwise seen from the tip of axis
	 */
	public void rotate(double angle, Vector3 axis)
	throws IllegalDirectionVectorException
	{
		this.setTransformation(this.getTransformation().rotate3InLocal(angle, axis));
	}

	public void translate(double x, double y, double z)
	{
		this.translate(new Vector3(x, y, z));
	}

	public void translate(Vector3 translation)
	{
		this.setTransformation(this.getTransformation().translate3(translation));
	}
}
