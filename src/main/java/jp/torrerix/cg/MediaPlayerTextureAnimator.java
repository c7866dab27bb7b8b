package jp.torrerix.cg;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Shows the video of a MediaPlayer in a texture: the texture's SurfaceTexture, made when the
 * texture is first prepared on the GL thread, becomes the media player's output surface.
 */
public class MediaPlayerTextureAnimator extends TextureAnimator {
	private MediaPlayer player;

	public MediaPlayerTextureAnimator(final MediaPlayer player) {
		super(new Texture(new Texture.SurfaceTextureDelegate() {
			@Override
			public int getImageWidth() {
				return player.getMediaPlayer().getVideoWidth();
			}

			@Override
			public int getImageHeight() {
				return player.getMediaPlayer().getVideoHeight();
			}

			@Override
			public void didCreateSurfaceTexture(Texture texture, SurfaceTexture surfaceTexture) {
				player.getMediaPlayer().setSurface(new Surface(surfaceTexture));
			}
		}), player);
		this.player = player;
	}

	@Override
	public MediaPlayer getPlayer() {
		return player;
	}
}
