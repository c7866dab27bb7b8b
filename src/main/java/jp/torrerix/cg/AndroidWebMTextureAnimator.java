package jp.torrerix.cg;

/**
 * Android専用のWebM用テクスチャアニメータクラス。
 * 
 * コンストラクタ以後はTextureAnimatorと同じように使える。
 */
public class AndroidWebMTextureAnimator extends TextureAnimator {

    /**
     * Initialize AndroidWebMTextureAnimator with the texture and player
     * classes. The texture is registered to the player so that it receives
     * the decoded frames.
     *
     * @param texture
     * SynchronizedTexture to be animated
     * @param player
     * AndroidWebMPlayer to do the animation
     */
    public AndroidWebMTextureAnimator(SynchronizedTexture texture, AndroidWebMPlayer player) {
        // Wraps a texture so it receives frames decoded by an AndroidWebMPlayer; the player may
        // feed several textures.
        super(texture, player);
        this.player = player;
        // Registers the texture so the player posts decoded frames to it.
        player.addTexture(texture);
        // While stopped, seeking to the current position clears the completed state and seeks
        // again so the player can produce a frame for the new texture. After completion that
        // position is the duration.
        if (!player.isPlaying()) {
            player.setCurrentTime(player.getCurrentTime());
        }
    }

    @Deprecated
    public AndroidWebMTextureAnimator(SynchronizedTexture texture, AndroidWebMPlayer player, boolean supportingAlpha) {
        this(texture, player);
        // The alpha flag lives on the shared player, so it changes the output for every texture
        // attached to it.
        privateSetSupportingAlpha(supportingAlpha);
    }

    @Override protected void finalize() throws Throwable {
        // Unregisters the texture so the player stops sending it frames.
        player.removeTexture(getTexture());
        super.finalize();
    }

    /**
     * コンストラクタ時に与えたプレイヤオブジェクトを返す。
     * @return コンストラクタ時に与えたプレイヤオブジェクト
     */
    @Override
    public AndroidWebMPlayer getPlayer() { return player; }

    /**
     * アルファを付加してWebMをデコードするか。
     * @return アルファを付加してWebMをデコードするか
     */
    public boolean isSupportsAlpha() {
        return player.isSupportingAlpha();
    }
    private void privateSetSupportingAlpha(boolean supportsAlpha) { player.setSupportingAlpha(supportsAlpha); }
    public void setSupportingAlpha(boolean supportsAlpha) {
        privateSetSupportingAlpha(supportsAlpha);
    }
    /**
     * @deprecated isSupportsAlpha()を使ってください。
     */
    @Deprecated public boolean supportsAlpha() { return player.isSupportingAlpha(); }

    private AndroidWebMPlayer player;
}
