/* Stand-in for CityEngine's org.corebounce.io.XFile (host API, not published): a file of the local file system. */
package org.corebounce.io;

import java.io.File;

public class XFile extends File {
	private static final long serialVersionUID = 1L;

	private XFile(File file) {
		super(file.getAbsolutePath());
	}

	public static XFile get(File file) {
		return file instanceof XFile x ? x : new XFile(file);
	}

	public static XFile get(String path) {
		return new XFile(new File(path));
	}

	public static File getFile(XFile file) {
		return new File(file.getPath());
	}

	public File getFile() {
		return getFile(this);
	}
}
