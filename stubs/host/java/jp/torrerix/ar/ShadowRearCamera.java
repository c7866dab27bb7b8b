package jp.torrerix.ar;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's camera: Robolectric's camera, with a rear camera (orientation 90) added
 * when none is listed, which keeps that mounting orientation whatever display orientation the app
 * sets (Robolectric's would take it on), and frames that a host (a test or the start command) shows
 * it through feed(), which hands them to the preview callback of the camera that is previewing.
 */
@Implements(Camera.class)
public class ShadowRearCamera extends ShadowCamera {

	private static Camera lastOpened;

	@Implementation
	protected static int getNumberOfCameras() {
		addRearCamera();
		return ShadowCamera.getNumberOfCameras();
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
		addRearCamera();
		ShadowCamera.getCameraInfo(cameraId, cameraInfo);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		lastOpened = camera;
		return camera;
	}

	@Implementation
	protected void setDisplayOrientation(int degrees) {
		ReflectionHelpers.setField(ShadowCamera.class, this, "displayOrientation", degrees);
	}

	/**
	 * Shows the camera one NV21 frame (the preview size, 640x480 by default). Returns false when no
	 * camera is previewing.
	 */
	public static boolean feed(byte[] nv21) {
		Camera camera = lastOpened;
		if (camera == null) {
			return false;
		}
		ShadowCamera shadow = Shadow.extract(camera);
		if (shadow.isReleased() || !shadow.isPreviewing()) {
			return false;
		}
		shadow.invokePreviewCallback(nv21);
		return true;
	}

	@Resetter
	public static void reset() {
		lastOpened = null;
	}

	private static void addRearCamera() {
		if (ShadowCamera.getNumberOfCameras() == 0) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(0, info);
		}
	}
}
