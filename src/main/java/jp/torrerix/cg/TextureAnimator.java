package jp.torrerix.cg;

/**
 * Pairs a texture with the player whose frames are written into it.
 */
public abstract class TextureAnimator {
	private Texture texture;
	private Player player;

	public TextureAnimator(Texture texture, Player player) {
		this.texture = texture;
		this.player = player;
	}

	public Texture getTexture() {
		return texture;
	}

	public Player getPlayer() {
		return player;
	}
}
