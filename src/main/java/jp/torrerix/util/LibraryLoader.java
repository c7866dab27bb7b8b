package jp.torrerix.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads each native library once per process, however many classes ask for it in their static
 * initializers.
 */
public final class LibraryLoader
{
	private static final Set<String> loadedNames = new HashSet<String>();

	private LibraryLoader()
	{
	}

	public static synchronized void loadLibrary(String name)
	{
		if (loadedNames.contains(name))
			return;

		System.loadLibrary(name);
		loadedNames.add(name);
	}
}
