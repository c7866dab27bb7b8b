package jp.torrerix.cg;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for QMD's natives (the 3D model loader and renderer of the native library "torrerix").
 * A stand-in model file is text: a first line naming it, then "durations=" with the length in
 * seconds of each animation, comma-separated (e.g. "durations=4.0"; none: no animation). Models
 * draw nothing (QMD.Element's native render stays empty).
 */
@Implements(QMD.class)
public class ShadowQMD {

	private static long lastPointer;

	@RealObject
	private QMD qmd;

	private double[] durations = new double[0];

	@Implementation
	protected void create(byte[] bytes) {
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
			if (line.startsWith("durations=") && line.length() > "durations=".length()) {
				String[] values = line.substring("durations=".length()).trim().split(",");
				durations = new double[values.length];
				for (int i = 0; i < values.length; i++) {
					durations[i] = Double.parseDouble(values[i].trim());
				}
			}
		}
		synchronized (ShadowQMD.class) {
			ReflectionHelpers.setField(qmd, "pointer", ++lastPointer);
		}
		ReflectionHelpers.setField(qmd, "numberOfAnimations", durations.length);
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected double getDuration(int animationIndex) {
		return animationIndex >= 0 && animationIndex < durations.length ? durations[animationIndex] : 0;
	}
}
