/*
 * Holds a movie file; each call opens a fresh player, and the texture animator gets its own player
 * and its own texture.
 */
package jp.torrerix.cg;

import java.io.File;

public class QMV
{
	private File file;

	public QMV(File file)
	{
		this.file = file;
	}

	public QMVPlayer createPlayer()
	{
		return new QMVPlayer(this.file);
	}

	public TextureAnimator createTextureAnimator()
	{
		SynchronizedTexture texture = new SynchronizedTexture(new Texture());
		return new QMVTextureAnimator(texture, this.createPlayer());
	}
}
