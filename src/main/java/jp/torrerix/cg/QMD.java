/*
 * Loads a model with animations into native memory from bytes, a stream or a raw Android resource,
 * and frees it in finalize. createNode returns a scene node for one animation, driven by a player
 * clocked to that animation's duration. The node's single element renders natively at the player's
 * current time and first prepares any textures the node has already fetched.
 */
package jp.torrerix.cg;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import jp.torrerix.error.IOError;
import jp.torrerix.io.IO;
import jp.torrerix.util.LibraryLoader;

public class QMD
{
	/**
	 * The native methods below need this library loaded before any instance is built.
	 */
	static
	{
		LibraryLoader.loadLibrary("torrerix");
	}

	/**
	 * Neither this nor numberOfAnimations is assigned in Java; both are left for native code to
	 * fill.
	 */
	private long pointer;

	private int numberOfAnimations;

	public QMD(byte[] bytes)
	{
		this.create(bytes);
	}

	public QMD(InputStream in)
	throws IOException
	{
		this(IO.getByteArray(in));
	}

	public QMD(Resources resources, int id)
	throws Resources.NotFoundException
	{
		this(getByteArrayAndClose(resources.openRawResource(id)));
	}

	/**
	 * Wraps read failures in an unchecked IOError and always closes the stream; a failure while
	 * closing also surfaces as IOError.
	 */
	private static byte[] getByteArrayAndClose(InputStream in)
	{
		try
		{
			return IO.getByteArray(in);
		}
		catch (IOException e)
		{
			throw new IOError(e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				throw new IOError(e);
			}
		}
	}

	@Override
	protected void finalize()
	throws Throwable
	{
		this.destroy();
		super.finalize();
	}

	private native void create(byte[] bytes);

	private native void destroy();

	public Node createNode(int animationIndex)
	{
		return new Node(this, animationIndex, new ActualTimePlayer(this.getDuration(animationIndex)));
	}

	public int getNumberOfAnimations()
	{
		return this.numberOfAnimations;
	}

	public native double getDuration(int animationIndex);

	private static class Texture
	extends jp.torrerix.cg.Texture
	{
		private long pointer;

		private Node node;

		public Texture(Node node, long pointer)
		{
			this.node = node;
			this.pointer = pointer;
		}

		@Override
		protected void finalize()
		throws Throwable
		{
			super.setTextureId(0);
			super.finalize();
		}

		@Override
		public void prepare()
		{
			// Asks native code for a texture id from the owning node's model before the base
			// preparation runs.
			super.setTextureId(this.prepare(this.node.qmd));
			super.prepare();
		}

		private native int prepare(QMD qmd);
	}

	public static class Element
	extends jp.torrerix.cg.Element
	{
		private Node node;

		private Element(Node node)
		{
			super.setSetting(StandardRenderSetting.createStandardSetting());
			this.node = node;
		}

		@Override
		protected void renderInLocalCoords()
		{
			// textures stays null until getTextures is first called, so textures are prepared only
			// for nodes whose list has been requested.
			if (this.node.textures != null)
				for (jp.torrerix.cg.Texture texture : this.node.textures)
					texture.prepare();

			this.renderInLocalCoords(
				this.node.getQMD(),
				this.node.getAnimationIndex(),
				this.node.getPlayer().getCurrentTime()
			);
		}

		private native void renderInLocalCoords(QMD qmd, int animationIndex, double time);
	}

	public static class Node
	extends jp.torrerix.cg.Node
	{
		private QMD qmd;

		private int animationIndex;

		private List<jp.torrerix.cg.Texture> textures;

		private Player player;

		public Node(QMD qmd, int animationIndex, Player player)
		{
			super.addElement(new Element(this));

			this.qmd = qmd;
			this.animationIndex = animationIndex;

			this.player = player;
		}

		public QMD getQMD()
		{
			return this.qmd;
		}

		public int getAnimationIndex()
		{
			return this.animationIndex;
		}

		public Player getPlayer()
		{
			return this.player;
		}

		/**
		 * Fetched from native code once and cached as an unmodifiable list; later calls return the
		 * same list.
		 */
		public List<jp.torrerix.cg.Texture> getTextures()
		{
			if (this.textures == null)
				this.textures = Collections.unmodifiableList(this.getTextures(this.qmd, this));

			return this.textures;
		}

		private native List<jp.torrerix.cg.Texture> getTextures(QMD qmd, Node node);
	}
}
