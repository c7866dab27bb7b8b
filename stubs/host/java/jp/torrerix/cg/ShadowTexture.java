package jp.torrerix.cg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU side of Texture: prepare() makes a GL texture in the current EGL context,
 * which can't exist on the JVM (see jp.torrerix.ar.ShadowARView). Here it uploads nothing.
 */
@Implements(Texture.class)
public class ShadowTexture {

	@Implementation
	protected void prepare() {
	}
}
