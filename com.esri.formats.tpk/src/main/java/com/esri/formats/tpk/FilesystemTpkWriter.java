package com.esri.formats.tpk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes contents into files in a directory.
 * 
 */
public class FilesystemTpkWriter extends AbstractTpkWriter {

	/**
	 * Directoy where all the content is to be written into.
	 */
	private File rootFolder;

	/**
	 * Constructor
	 * 
	 * @param rootFolder
	 *            the directory where all the content is to be written into. The
	 *            root folder must not exist or has to be a valid directory.
	 * @throws IOException
	 */
	public FilesystemTpkWriter(File rootFolder) throws IOException {
		super(rootFolder);
		// Only checked when assertions are enabled.
		assert !(rootFolder.exists()) || rootFolder.isDirectory();
		this.rootFolder = rootFolder;

		if (!rootFolder.exists()) {
			// Creates just the last level, so the parent of the root folder must already exist.
			Files.createDirectory(rootFolder.toPath());
		}
	}

	@Override
	protected void writeData(byte[] data, File path) throws IOException {

		// The path is always joined under the root, so getParentFile below is never null.
		File writePath = new File(rootFolder, path.toString());

		if (!writePath.getParentFile().exists()) {
			try {
				Files.createDirectories(writePath.getParentFile().toPath());
			} catch (IOException e1) {
				// ignored, opening the file below reports the failure
			}
		}

		// Replaces any existing file at this path.
		FileOutputStream out = new FileOutputStream(writePath);
		out.write(data);
		out.close();
	}

	@Override
	public void close() {
		// not needed for filesystem writer.
	}

}
