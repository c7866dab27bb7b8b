package jp.torrerix.ar;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's renderer behind a GLSurfaceView (the VR screen's glView), as
 * ShadowARView is for ARView. On a device the view's GL thread draws into the surface that the
 * shown view gets; Robolectric's GLSurfaceView never calls its renderer. Here setRenderer starts no
 * GL thread: once the view is resumed and shown, a render thread gives the renderer
 * onSurfaceCreated, then onSurfaceChanged with the view's size (again when it changes), then
 * onDrawFrame about 60 times a second, until the view is paused or its test has ended (a test leaves
 * its screens resumed). Nothing is drawn: the GL it hands on does nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
	private static final EGLConfig CONFIG = new EGLConfig() {};

	@RealObject
	private GLSurfaceView view;

	private GLSurfaceView.Renderer renderer;
	private Thread thread;
	private volatile boolean resumed;
	private volatile int framesDrawn;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void onResume() {
		if (renderer == null || thread != null) {
			return;
		}
		resumed = true;
		thread = new Thread(this::render, "GLThread");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		if (thread == null) {
			return;
		}
		resumed = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	/** The frames drawn so far: a host can wait for the screen to be drawn. */
	public int getFramesDrawn() {
		return framesDrawn;
	}

	private void render() {
		boolean created = false;
		int width = 0;
		int height = 0;
		while (resumed && RuntimeEnvironment.application == view.getContext().getApplicationContext()) {
			if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
				if (!created) {
					renderer.onSurfaceCreated(GL, CONFIG);
					created = true;
				}
				if (view.getWidth() != width || view.getHeight() != height) {
					width = view.getWidth();
					height = view.getHeight();
					renderer.onSurfaceChanged(GL, width, height);
				}
				renderer.onDrawFrame(GL);
				framesDrawn++;
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
