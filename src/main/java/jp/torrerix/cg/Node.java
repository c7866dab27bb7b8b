/*
 * Builds a scene graph of nodes that each hold drawable elements, a local transformation and child
 * nodes. World transformations are computed lazily: a node multiplies its parent's world matrix by
 * its own and caches the result until its own transformation or parent changes, and recomputing
 * also marks every direct child stale. render swaps each descendant's transformation for its
 * animated one, flattens the enabled subtree into render units sorted by inherited priority, draws
 * them, then restores the saved transformations. A node has at most one parent, and attaching a
 * node that already has one throws.
 */
package jp.torrerix.cg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.torrerix.math.Matrix4x4;

public class Node
extends ConcreteTransformation
{
	private Node parent;

	private List<Node> children;

	private List<Element> elements;

	/**
	 * A disabled node contributes no render units, and neither does any node beneath it.
	 */
	private boolean enabled;

	private Matrix4x4 transformationToWorld;

	/**
	 * Set whenever this node's local transformation or parent changes, or when its parent
	 * recomputes; cleared only by getTransformationToWorld.
	 */
	private boolean shouldUpdateTransformationToWorld;

	/**
	 * NaN means the priority is inherited from the parent; see getPriority.
	 */
	private double priority;

	public Node()
	{
		this(new ArrayList<Element>());
	}

	public Node(Element element)
	{
		this(new ArrayList<Element>(Collections.singleton(element)));
	}

	public Node(List<Element> elements)
	{
		this.children = new ArrayList<Node>();

		this.elements = new ArrayList<Element>(elements);

		this.enabled = true;

		this.shouldUpdateTransformationToWorld = true;

		this.priority = Double.NaN;
	}

	/**
	 * Wraps the given node as the only child of a new empty node; throws if that node already has
	 * a parent.
	 */
	public Node(Node node)
	{
		this();
		this.privateAddChild(node);
	}

	public List<Node> getChildren()
	{
		return Collections.unmodifiableList(this.children);
	}

	public List<Element> getElements()
	{
		return Collections.unmodifiableList(this.elements);
	}

	/**
	 * Walks up until a node with an explicit priority is found; a root without one yields 0.
	 * Setting NaN restores inheritance.
	 */
	public double getPriority()
	{
		if (Double.isNaN(this.priority))
		{
			if (this.parent != null)
				return this.parent.getPriority();
			else
				return 0;
		}
		else
		{
			return this.priority;
		}
	}

	public void setPriority(double priority)
	{
		this.priority = priority;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public void setTransformation(Matrix4x4 transformation)
	{
		super.setTransformation(transformation);
		this.shouldUpdateTransformationToWorld = true;
	}

	/**
	 * The parent is resolved first because a parent that recomputes sets this node's flag, so the
	 * check below then sees the change; the recursion runs up to the root on every call.
	 */
	public Matrix4x4 getTransformationToWorld()
	{
		Matrix4x4 parentTransformationToWorld;
		if (this.parent != null)
			parentTransformationToWorld = this.parent.getTransformationToWorld();
		else
			parentTransformationToWorld = null;

		if (this.shouldUpdateTransformationToWorld)
		{
			if (parentTransformationToWorld != null)
				this.transformationToWorld = parentTransformationToWorld.multiply(this.getTransformation());
			else
				this.transformationToWorld = this.getTransformation();

			this.shouldUpdateTransformationToWorld = false;

			for (Node child : this.children)
				child.shouldUpdateTransformationToWorld = true;
		}

		return this.transformationToWorld;
	}

	public void setTransformationToWorld(Matrix4x4 transformationToWorld)
	{
		if (this.parent != null)
		{
			// Solves parentWorld × local = target for local, so the node lands at the given world
			// transform under its current parent.
			Matrix4x4 parentTransformationToWorldInverse = this.parent.getTransformationToWorld().invert();
			this.setTransformation(parentTransformationToWorldInverse.multiply(transformationToWorld));
		}
		else
		{
			this.setTransformation(transformationToWorld);
		}
	}

	public Node getParent()
	{
		return this.parent;
	}

	/**
	 * Passing null always succeeds and detaches; attaching to a second parent without detaching
	 * first throws.
	 */
	private void safeSetParent(Node parent)
	{
		if (parent != null && this.parent != null)
			throw new NodeHasAlreadyHadParentException("The node has already has a parent node.");

		this.parent = parent;
		this.shouldUpdateTransformationToWorld = true;
	}

	public void setParent(Node parent)
	{
		// Detaches first; otherwise safeSetParent would throw whenever the node already has a
		// parent. The new parent lists the node among its children; null leaves it detached.
		this.removeFromParent();
		if (parent != null)
			parent.privateAddChild(this);
	}

	public void removeFromParent()
	{
		if (this.parent != null)
		{
			this.parent.removeChild(this);
			this.shouldUpdateTransformationToWorld = true;
		}
	}

	private void privateAddChild(Node child)
	{
		child.safeSetParent(this);
		this.children.add(child);
	}

	public void addChild(Node child)
	{
		this.privateAddChild(child);
	}

	public void insertChild(int index, Node child)
	{
		child.safeSetParent(this);
		this.children.add(index, child);
	}

	public void removeChild(Node child)
	{
		this.children.remove(child);
		child.safeSetParent(null);
	}

	public void removeChild(int index)
	{
		Node child = this.children.get(index);
		this.children.remove(index);
		child.safeSetParent(null);
	}

	public void addElement(Element element)
	{
		this.elements.add(element);
	}

	public void insertElement(int index, Element element)
	{
		this.elements.add(index, element);
	}

	public void removeElement(Element element)
	{
		this.elements.remove(element);
	}

	public void removeElement(int index)
	{
		this.elements.remove(index);
	}

	/**
	 * Children's animated transformations are pushed before the units are built so that each
	 * unit's world matrix reflects the animation, and they are popped afterwards.
	 */
	public void render()
	{
		this.pushAnimatedTransformationRecursively();
		{
			for (RenderUnit renderUnit : this.createRenderUnits())
				renderUnit.render();
		}
		this.popAnimatedTransformationRecursively();
	}

	public List<RenderUnit> createRenderUnits()
	{
		List<RenderUnit> renderUnits = this.createUnsortedRenderUnits();
		// Higher priority draws first; Collections.sort is stable, so equal priorities keep
		// depth-first order, for example priorities 0, 5, 0 become 5, 0, 0.
		Collections.sort(renderUnits, new Comparator<RenderUnit>()
		{
			@Override
			public int compare(RenderUnit lhs, RenderUnit rhs)
			{
				double lp = lhs.getNode().getPriority();
				double rp = rhs.getNode().getPriority();

				if (lp < rp)
					return 1;
				else if (lp > rp)
					return -1;
				else
					return 0;
			}
		});
		return renderUnits;
	}

	public List<RenderUnit> createUnsortedRenderUnits()
	{
		ArrayList<RenderUnit> renderUnits = new ArrayList<RenderUnit>();
		this.addRenderUnits(renderUnits);
		return renderUnits;
	}

	/**
	 * Pre-order: a node's own elements come before those of its children.
	 */
	protected void addRenderUnits(List<RenderUnit> renderUnits)
	{
		if (this.enabled)
		{
			for (Element element : this.elements)
				renderUnits.add(new RenderUnit(element, this));

			for (Node child : this.children)
				child.addRenderUnits(renderUnits);
		}
	}

	/**
	 * Only descendants are swapped, and this node keeps its own transformation. Each child is
	 * pushed before it is replaced so that the pop below can restore it.
	 */
	public void pushAnimatedTransformationRecursively()
	{
		for (Node child : this.children)
		{
			child.pushTransformation();
			child.setTransformation(child.getAnimatedTransformation());
			child.pushAnimatedTransformationRecursively();
		}
	}

	public void popAnimatedTransformationRecursively()
	{
		// Unwinds in reverse order: descendants are restored before the child itself.
		for (Node child : this.children)
		{
			child.popAnimatedTransformationRecursively();
			child.popTransformation();
		}
	}

	public static class NodeHasAlreadyHadParentException
	extends RuntimeException
	{
		private static final long serialVersionUID = 1;

		public NodeHasAlreadyHadParentException(String message)
		{
			super(message);
		}
	}
}
