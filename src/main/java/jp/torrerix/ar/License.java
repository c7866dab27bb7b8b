package jp.torrerix.ar;

import android.os.Build;

import java.io.UnsupportedEncodingException;

import jp.torrerix.util.LibraryLoader;

class License {


	static {
		LibraryLoader.loadLibrary("torrerix");
	}


	private License() {
	}


	static synchronized void setIdentifier(final String identifier) {
		if (License.identifier != null) {
			return;
		}

		setModelName(Build.MODEL);
		License.identifier = identifier;
		try {
			// UTF-8 0バイトは null でエンコードされるので、付加する。
			setIdentifier((identifier + "\u0000").getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException ex) {
			throw new RuntimeException("Never happens.");
		}
	}


	private static synchronized void setModelName(final String modelName) {
		if (License.modelName != null) {
			return;
		}

		License.modelName = modelName;
		try {
			// UTF-8 0バイトは null でエンコードされるので、付加する。
			setModelName((modelName + "\u0000").getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException ex) {
			throw new RuntimeException("Never happens.");
		}
	}


	private static native void setIdentifier(final byte[] identifier);
	private static native void setModelName(final byte[] modelName);


	private static String identifier;
	private static String modelName;


}
