package jp.torrerix.cg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for WebM's native initialize (the WebM reader of the native library "torrerix").
 * A stand-in movie file is text: a first line naming it, then "width=", "height=" (pixels) and
 * "duration=" (seconds) lines. Anything else can't be read, as a broken WebM.
 */
@Implements(WebM.class)
public class ShadowWebM {

	@RealObject
	private WebM webM;

	@Implementation
	protected boolean initialize() {
		double[] header = readHeader(ReflectionHelpers.<String>getField(webM, "path"));
		if (header == null) {
			return false;
		}
		ReflectionHelpers.setField(webM, "width", (int) header[0]);
		ReflectionHelpers.setField(webM, "height", (int) header[1]);
		ReflectionHelpers.setField(webM, "duration", header[2]);
		return true;
	}

	/** {width, height, duration} of a stand-in movie file, or null when the file is none. */
	static double[] readHeader(String path) {
		Properties header = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			header.load(in);
			return new double[] {
					Integer.parseInt(header.getProperty("width", "").trim()),
					Integer.parseInt(header.getProperty("height", "").trim()),
					Double.parseDouble(header.getProperty("duration", "").trim())};
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
