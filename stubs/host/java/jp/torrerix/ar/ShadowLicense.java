package jp.torrerix.ar;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licence part of the native library "torrerix" (License's natives): keeps the
 * identifier and the model name that License hands over (NUL-terminated UTF-8). The engine
 * stand-ins detect nothing until an identifier is set. No key is made or checked here.
 */
@Implements(className = "jp.torrerix.ar.License")
public class ShadowLicense {

	private static volatile String identifier;
	private static volatile String modelName;

	@Implementation
	protected static void setIdentifier(byte[] bytes) {
		identifier = text(bytes);
	}

	@Implementation
	protected static void setModelName(byte[] bytes) {
		modelName = text(bytes);
	}

	static boolean isIdentifierSet() {
		return identifier != null;
	}

	private static String text(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}
