package jp.torrerix.ar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for RectEngine's natives (the rectangle tracker of the native library "torrerix").
 * track() looks for dark squares in the frame's luminance (a plain search: connected dark areas
 * whose four corners span them), hands each one to the Java callback callClassifyRect (so
 * CodedRectEngine and its Coder read the code) and returns one 22-value row per classified quad:
 * class, tracking id, the pose [R|t] from the corners and the camera (fovY), and the four corners.
 * A TexturedRectEngine matches textured targets natively: here it finds nothing. Nothing is found
 * before License has an identifier.
 */
@Implements(RectEngine.class)
public class ShadowRectEngine {

	private static final double[][] NONE = new double[0][];

	@RealObject
	private RectEngine<?> engine;

	private int width;
	private int height;
	private int format;
	private double fovY;
	private RectEngine.DetectionMode detectionMode = RectEngine.DetectionMode.BLACK;
	private int detectionThreshold;
	/** Rows of the last frame: tracking ids follow a quad whose centre stays within its size. */
	private List<double[]> lastRows = new ArrayList<>();
	private int nextTrackingId = 1;

	@Implementation
	protected void create(int width, int height, int format, double fovY) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.fovY = fovY;
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected void setDetectionMode(RectEngine.DetectionMode mode) {
		detectionMode = mode;
	}

	@Implementation
	protected RectEngine.DetectionMode getDetectionMode() {
		return detectionMode;
	}

	@Implementation
	protected void setDetectionThreshold(int threshold) {
		detectionThreshold = threshold;
	}

	@Implementation
	protected int getDetectionThreshold() {
		return detectionThreshold;
	}

	@Implementation
	protected double[][] track(Image image) {
		if (!ShadowLicense.isIdentifierSet() || engine instanceof TexturedRectEngine) {
			return NONE;
		}
		int[] luminance = luminance(image.getBytes());
		if (luminance == null) {
			return NONE;
		}
		List<double[]> rows = new ArrayList<>();
		for (double[] corners : findDarkQuads(luminance)) {
			double[] classification = ReflectionHelpers.callInstanceMethod(engine, "callClassifyRect",
					ClassParameter.from(Image.class, image),
					ClassParameter.from(double.class, corners[0]), ClassParameter.from(double.class, corners[1]),
					ClassParameter.from(double.class, corners[2]), ClassParameter.from(double.class, corners[3]),
					ClassParameter.from(double.class, corners[4]), ClassParameter.from(double.class, corners[5]),
					ClassParameter.from(double.class, corners[6]), ClassParameter.from(double.class, corners[7]));
			if (classification[0] < 0) {
				continue;
			}
			double[] row = new double[22];
			row[0] = classification[0];
			double[] pose = pose(classification, corners);
			if (pose == null) {
				continue;
			}
			System.arraycopy(pose, 0, row, 2, 12);
			System.arraycopy(corners, 0, row, 14, 8);
			row[1] = trackingId(row);
			rows.add(row);
		}
		lastRows = rows;
		return rows.toArray(new double[0][]);
	}

	/** The first width*height luminance values (0..255), or null for a format the engine can't read. */
	private int[] luminance(byte[] bytes) {
		int[] luminance = new int[width * height];
		switch (format) {
			case 1: // LUMINANCE, or YUV420 whose Y plane comes first
			case 2:
				for (int i = 0; i < luminance.length; i++) {
					luminance[i] = bytes[i] & 0xff;
				}
				return luminance;
			case 3: // RGB
			case 4: // BGRA
			case 20: // RGBA
				int stride = format == 3 ? 3 : 4;
				for (int i = 0; i < luminance.length; i++) {
					int p = i * stride;
					luminance[i] = ((bytes[p] & 0xff) + (bytes[p + 1] & 0xff) + (bytes[p + 2] & 0xff)) / 3;
				}
				return luminance;
			default:
				return null;
		}
	}

	/**
	 * Corners (x0, y0, .. x3, y3, pixel centres at .5) of each dark area that fills the quad of its
	 * four extreme points and does not touch the border; ordered as the unit square's (0,0), (1,0),
	 * (1,1), (0,1) with y down.
	 */
	private List<double[]> findDarkQuads(int[] luminance) {
		List<double[]> quads = new ArrayList<>();
		int min = 255;
		int max = 0;
		for (int value : luminance) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		if (max - min < 64) {
			return quads;
		}
		int threshold = (min + max) / 2;
		boolean[] seen = new boolean[luminance.length];
		int[] area = new int[luminance.length];
		for (int start = 0; start < luminance.length; start++) {
			if (seen[start] || luminance[start] >= threshold) {
				continue;
			}
			// Flood fill (4-neighbours) of the dark area from start.
			int count = 0;
			boolean border = false;
			area[count++] = start;
			seen[start] = true;
			for (int k = 0; k < count; k++) {
				int p = area[k];
				int x = p % width;
				int y = p / width;
				border |= x == 0 || y == 0 || x == width - 1 || y == height - 1;
				int[] neighbours = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
				for (int q : neighbours) {
					if (q >= 0 && !seen[q] && luminance[q] < threshold) {
						seen[q] = true;
						area[count++] = q;
					}
				}
			}
			if (border || count < 400) {
				continue;
			}
			double[] corners = corners(area, count);
			double quadArea = signedArea(corners);
			if (quadArea < 0) {
				// Counter-clockwise on screen: swap corners 1 and 3.
				double x = corners[2], y = corners[3];
				corners[2] = corners[6];
				corners[3] = corners[7];
				corners[6] = x;
				corners[7] = y;
				quadArea = -quadArea;
			}
			if (count > 0.6 * quadArea && count < 1.2 * quadArea) {
				quads.add(corners);
			}
		}
		return quads;
	}

	private double[] corners(int[] area, int count) {
		double cx = 0;
		double cy = 0;
		for (int k = 0; k < count; k++) {
			cx += area[k] % width + 0.5;
			cy += area[k] / width + 0.5;
		}
		cx /= count;
		cy /= count;
		int c0 = farthest(area, count, cx, cy);
		int c2 = farthest(area, count, area[c0] % width + 0.5, area[c0] / width + 0.5);
		double ax = area[c0] % width + 0.5, ay = area[c0] / width + 0.5;
		double dx = area[c2] % width + 0.5 - ax, dy = area[c2] / width + 0.5 - ay;
		int c1 = 0, c3 = 0;
		double most = 0, least = 0;
		for (int k = 0; k < count; k++) {
			double side = dx * (area[k] / width + 0.5 - ay) - dy * (area[k] % width + 0.5 - ax);
			if (side > most) { most = side; c1 = k; }
			if (side < least) { least = side; c3 = k; }
		}
		double[] corners = new double[8];
		int[] order = {c0, c1, c2, c3};
		for (int i = 0; i < 4; i++) {
			double x = area[order[i]] % width + 0.5;
			double y = area[order[i]] / width + 0.5;
			// The corner pixel's centre lies half a pixel inside the corner.
			double d = Math.hypot(x - cx, y - cy);
			corners[i * 2] = x + (x - cx) / d * 0.7;
			corners[i * 2 + 1] = y + (y - cy) / d * 0.7;
		}
		return corners;
	}

	private int farthest(int[] area, int count, double x, double y) {
		int best = 0;
		double bestDistance = -1;
		for (int k = 0; k < count; k++) {
			double distance = Math.hypot(area[k] % width + 0.5 - x, area[k] / width + 0.5 - y);
			if (distance > bestDistance) {
				bestDistance = distance;
				best = k;
			}
		}
		return best;
	}

	/** Positive when the corners turn as the unit square's do on screen (y down). */
	private static double signedArea(double[] c) {
		double sum = 0;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			sum += c[i * 2] * c[j * 2 + 1] - c[j * 2] * c[i * 2 + 1];
		}
		return sum / 2;
	}

	/**
	 * The top three rows of [R|t] (row-major) that take the marker's vertices (from the
	 * classification: vertex j lies at quad corner (j + rotations) mod 4) to the corners through
	 * K = [[f, 0, w/2], [0, f, h/2], [0, 0, 1]], f = h / (2 tan(fovY/2)).
	 */
	private double[] pose(double[] classification, double[] corners) {
		int rotations = (int) classification[2];
		double[][] a = new double[8][9];
		for (int j = 0; j < 4; j++) {
			double mx = classification[3 + j * 3];
			double my = classification[4 + j * 3];
			int corner = (j + rotations) % 4;
			double u = corners[corner * 2];
			double v = corners[corner * 2 + 1];
			a[j * 2] = new double[] {mx, my, 1, 0, 0, 0, -u * mx, -u * my, u};
			a[j * 2 + 1] = new double[] {0, 0, 0, mx, my, 1, -v * mx, -v * my, v};
		}
		double[] h = solve(a);
		if (h == null) {
			return null;
		}
		double f = height / (2 * Math.tan(Math.toRadians(fovY) / 2));
		double cx = width / 2.0;
		double cy = height / 2.0;
		// Columns of K^-1 H, H = [[h0 h1 h2], [h3 h4 h5], [h6 h7 1]].
		double[][] m = new double[3][];
		double[] h3 = {h[6], h[7], 1};
		for (int c = 0; c < 3; c++) {
			m[c] = new double[] {(h[c] - cx * h3[c]) / f, (h[3 + c] - cy * h3[c]) / f, h3[c]};
		}
		double scale = 2 / (norm(m[0]) + norm(m[1]));
		if (m[2][2] * scale < 0) {
			scale = -scale;
		}
		double[] r1 = normalize(times(m[0], scale));
		double[] r2 = times(m[1], scale);
		r2 = normalize(new double[] {r2[0] - dot(r1, r2) * r1[0], r2[1] - dot(r1, r2) * r1[1], r2[2] - dot(r1, r2) * r1[2]});
		double[] r3 = {r1[1] * r2[2] - r1[2] * r2[1], r1[2] * r2[0] - r1[0] * r2[2], r1[0] * r2[1] - r1[1] * r2[0]};
		double[] t = times(m[2], scale);
		double[] pose = new double[12];
		for (int row = 0; row < 3; row++) {
			pose[row * 4] = r1[row];
			pose[row * 4 + 1] = r2[row];
			pose[row * 4 + 2] = r3[row];
			pose[row * 4 + 3] = t[row];
		}
		return pose;
	}

	private int trackingId(double[] row) {
		double x = (row[14] + row[16] + row[18] + row[20]) / 4;
		double y = (row[15] + row[17] + row[19] + row[21]) / 4;
		double size = Math.hypot(row[18] - row[14], row[19] - row[15]);
		for (double[] last : lastRows) {
			double lastX = (last[14] + last[16] + last[18] + last[20]) / 4;
			double lastY = (last[15] + last[17] + last[19] + last[21]) / 4;
			if (last[0] == row[0] && Math.hypot(x - lastX, y - lastY) < size / 2) {
				return (int) last[1];
			}
		}
		return nextTrackingId++;
	}

	/** Gaussian elimination of an n x (n+1) augmented matrix; null when singular. */
	private static double[] solve(double[][] a) {
		int n = a.length;
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
			}
			if (Math.abs(a[pivot][col]) < 1e-12) {
				return null;
			}
			double[] tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp;
			for (int r = 0; r < n; r++) {
				if (r != col) {
					double factor = a[r][col] / a[col][col];
					for (int c = col; c <= n; c++) a[r][c] -= factor * a[col][c];
				}
			}
		}
		double[] x = new double[n];
		for (int r = 0; r < n; r++) x[r] = a[r][n] / a[r][r];
		return x;
	}

	private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
	private static double norm(double[] a) { return Math.sqrt(dot(a, a)); }
	private static double[] times(double[] a, double s) { return new double[] {a[0] * s, a[1] * s, a[2] * s}; }
	private static double[] normalize(double[] a) { return times(a, 1 / norm(a)); }
}
