/* Stand-in for CityEngine's org.corebounce.io.MIME (host API, not published): content types and their file extensions. */
package org.corebounce.io;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class MIME {
	private static final Map<String, String[]> EXTENSIONS = Map.of(
			"image/png", new String[] { ".png" },
			"image/jpeg", new String[] { ".jpg", ".jpeg" },
			"image/lerc", new String[] { ".lerc" },
			"application/fgdb", new String[] { ".gdb" });

	public static String[] getExtensionsFor(String contentType) {
		return EXTENSIONS.getOrDefault(contentType, new String[0]);
	}

	/** @return the content types whose extension the file has (a .gdb folder is "application/fgdb"). */
	public static String[] getContentTypesFor(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		return EXTENSIONS.entrySet().stream()
				.filter(e -> Arrays.stream(e.getValue()).anyMatch(name::endsWith))
				.map(Map.Entry::getKey).toArray(String[]::new);
	}

	/** @return whether one of the types is one of the wanted ones. */
	public static boolean match(String[] types, String[] wanted) {
		return Arrays.stream(types).anyMatch(Arrays.asList(wanted)::contains);
	}
}
