package jp.torrerix.ar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for CameraVideoStream's native convertYUV420SPToRGBA2 (native library "torrerix"):
 * NV21 (a Y plane, then interleaved V and U at half resolution) to RGBA, 4 bytes a pixel, A = 0xFF.
 * Same integer arithmetic as HardwareCameraVideoStream.convertYUV420SPToRGB.
 */
@Implements(CameraVideoStream.class)
public class ShadowCameraVideoStream {

	@Implementation
	protected static void convertYUV420SPToRGBA2(int width, int height, byte[] yuv, byte[] rgba) {
		int frameSize = width * height;
		int yp = 0;
		for (int i = 0; i < height; i++) {
			int uvp = frameSize + (i >> 1) * width;
			int u = 0;
			int v = 0;
			for (int j = 0; j < width; j++, yp++) {
				int y = (0xff & yuv[yp]) - 16;
				if (y < 0) y = 0;
				if ((j & 1) == 0) {
					v = (0xff & yuv[uvp++]) - 128;
					u = (0xff & yuv[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = Math.max(0, Math.min(262143, y1192 + 1634 * v));
				int g = Math.max(0, Math.min(262143, y1192 - 833 * v - 400 * u));
				int b = Math.max(0, Math.min(262143, y1192 + 2066 * u));
				rgba[yp * 4] = (byte) (r >> 10);
				rgba[yp * 4 + 1] = (byte) (g >> 10);
				rgba[yp * 4 + 2] = (byte) (b >> 10);
				rgba[yp * 4 + 3] = (byte) 0xff;
			}
		}
	}
}
