/* Stand-in for CityEngine's org.corebounce.io.IOUtilities (host API, not published): stream and file helpers. */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class IOUtilities {
	public static byte[] readFully(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Copies in to out, closing out afterwards if asked to. */
	public static void copy(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		in.transferTo(out);
		if (closeOut)
			out.close();
	}

	/** Deletes a file or a folder with its contents. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		return file.delete();
	}
}
