/*
 * Animates a synchronized texture from a WebMPlayer. Construction registers the texture so the
 * player's timer pushes frames into it, and finalize unregisters it. The alpha settings are stored
 * on the player.
 */
package jp.torrerix.cg;

public class WebMTextureAnimator extends TextureAnimator {

	private WebMPlayer player;

	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player) {
		super(texture, player);
		this.player = player;
		player.addTexture(texture);
		if (!player.isPlaying()) {
			// When the player is not playing, it seeks to its own current time, which leaves the
			// position unchanged.
			player.setCurrentTime(player.getCurrentTime());
		}
	}

	@Deprecated
	public WebMTextureAnimator(SynchronizedTexture texture, WebMPlayer player, boolean supportingAlpha) {
		this(texture, player);
		// The alpha setting is applied to the player after the texture is registered.
		privateSetSupportingAlpha(supportingAlpha);
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters the texture so the player's timer stops updating it.
		player.removeTexture(getTexture());
		super.finalize();
	}

	@Override
	public WebMPlayer getPlayer() {
		return player;
	}

	public boolean isSupportsAlpha() {
		return player.isSupportingAlpha();
	}

	private void privateSetSupportingAlpha(boolean supportingAlpha) {
		player.setSupportingAlpha(supportingAlpha);
	}

	public void setSupportingAlpha(boolean supportingAlpha) {
		privateSetSupportingAlpha(supportingAlpha);
	}

	@Deprecated
	public boolean supportsAlpha() {
		return player.isSupportingAlpha();
	}

}
