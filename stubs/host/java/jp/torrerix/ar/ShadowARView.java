package jp.torrerix.ar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import jp.torrerix.cg.Quad;
import jp.torrerix.cg.StandardRenderSetting;
import jp.torrerix.cg.Texture;
import jp.torrerix.math.Matrix3x3;

/**
 * Stand-in for the renderer and the display surfaces behind ARView. On a device ARView renders
 * through its own EGL context, which can't be made on the JVM: initialize does what ARView's does,
 * with StandInEgl in place of EGL (nothing is drawn; the render loop runs). A device creates the
 * surfaces of a shown ARView and of the camera preview view it adds, which Robolectric never does:
 * their callbacks are fired after onResume and surfaceDestroyed after onPause, so the camera stream
 * starts and stops as on a device.
 */
@Implements(ARView.class)
public class ShadowARView extends ShadowSurfaceView {

	@RealObject
	private ARView<?> view;

	private boolean surfacesCreated;

	@Implementation
	protected void initialize(Context context) {
		License.setIdentifier(context.getPackageName());

		set("bufferLockObject", new Object());
		set("videoStreamDelegateLockObject", new Object());
		set("renderingRunnerLockObject", new Object());

		set("near", 0.1f);
		set("far", 1000.0f);
		set("captureSoundEnabled", true);
		set("rotation", Matrix3x3.getIdentity());

		Texture previewTexture = new Texture();
		Quad previewQuad = new Quad(previewTexture);
		previewQuad.scale(2);
		StandardRenderSetting rs = new StandardRenderSetting();
		rs.setAlphaTestEnabled(false);
		rs.setBlendEnabled(false);
		rs.setCullFaceEnabled(false);
		rs.setDepthTestEnabled(false);
		rs.setLightingEnabled(false);
		rs.setNormalizeEnabled(false);
		previewQuad.setSetting(rs);
		set("previewTexture", previewTexture);
		set("previewQuad", previewQuad);

		final EGL10 egl = new StandInEgl();
		final EGLDisplay display = egl.eglGetDisplay(null);
		egl.eglInitialize(display, new int[2]);
		EGLConfig[] configs = new EGLConfig[1];
		egl.eglChooseConfig(display, null, configs, 1, new int[1]);
		final EGLConfig config = configs[0];
		set("egl", egl);
		set("eglDisplay", display);
		set("eglConfig", config);

		SurfaceHolder surfaceHolder = view.getHolder();
		surfaceHolder.setFormat(android.graphics.PixelFormat.RGB_888);
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				set("eglSurface", egl.eglCreateWindowSurface(display, config, holder, null));
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				egl.eglDestroySurface(display, (EGLSurface) ReflectionHelpers.getField(view, "eglSurface"));
				set("eglSurface", null);
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				reflector(ARViewReflector.class, view).updateRotation();
				EGLSurface surface = ReflectionHelpers.getField(view, "eglSurface");
				egl.eglMakeCurrent(display, surface, surface, null);
				GLES10.glViewport(0, 0, width, height);
				// As ARView: portrait sizes are swapped.
				boolean portrait = ReflectionHelpers.getField(view, "interfaceOrientation").toString().startsWith("Portrait");
				set("bufferAspectRatio", portrait ? height / (float) width : width / (float) height);
			}
		});

		view.setZOrderMediaOverlay(true);
	}

	@Implementation
	protected void onResume() {
		reflector(ARViewReflector.class, view).onResume();
		if (!surfacesCreated) {
			surfacesCreated = true;
			fireSurfaces(true);
		}
	}

	@Implementation
	protected void onPause() {
		reflector(ARViewReflector.class, view).onPause();
		if (surfacesCreated) {
			surfacesCreated = false;
			fireSurfaces(false);
		}
	}

	private void fireSurfaces(boolean created) {
		fire(view, created);
		View previewView = ReflectionHelpers.getField(view, "previewView");
		if (previewView instanceof SurfaceView) {
			fire((SurfaceView) previewView, created);
		}
	}

	private static void fire(SurfaceView surfaceView, boolean created) {
		FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
		// Before layout a view has no size yet: its surface then has the display's.
		DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
		int width = surfaceView.getWidth() > 0 ? surfaceView.getWidth() : metrics.widthPixels;
		int height = surfaceView.getHeight() > 0 ? surfaceView.getHeight() : metrics.heightPixels;
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			if (created) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, android.graphics.PixelFormat.RGB_888, width, height);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private void set(String field, Object value) {
		ReflectionHelpers.setField(view, field, value);
	}

	@ForType(ARView.class)
	interface ARViewReflector {
		void updateRotation();
		@Direct
		void onResume();
		@Direct
		void onPause();
	}
}
