package com.esri.formats.tpk;

import java.io.File;
import java.io.IOException;

/**
 * Abstract base class for concrete tpk writers. This class handles the layer
 * creation and file path resolution.
 *
 */
public abstract class AbstractTpkWriter implements ITilePackageWriter {

	/**
	 * Name and path of the target file for this writer.
	 */
	private final File outputFile;

	/**
	 * Folder where all the layer data will be stored.
	 */
	private File layerFolder;

	/**
	 * Constructor
	 *
	 * @param outputFile
	 *            the file path where the writer will write the package data
	 */
	public AbstractTpkWriter(File outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Provides a platform specific way to store the tile data.
	 *
	 * @param tileData
	 *            the tile data to be stored
	 * @param relativePath
	 *            the path of the data to be stored in tpk package
	 * @throws IOException
	 */
	protected abstract void writeData(byte[] tileData, File relativePath)
			throws IOException;

	@Override
	public final void writeMetaData(byte[] metaData, File metaDataPath)
			throws IOException {
		// Metadata paths resolve against the package root, not the layer folder, so this works
		// before any layer exists.
		writeData(metaData, metaDataPath);
	}

	@Override
	public final void createLayer(String name) throws IllegalArgumentException {
		// Each call replaces the current layer, so later layer data lands under the newest name.
		// The folder is relative to the package root.
		layerFolder = new File("v101" + File.separator + name);
	}

	@Override
	public final void writeLayerData(byte[] data, File dataFilePath)
			throws IllegalStateException, IOException {
		// A File with a null parent resolves to the child alone and does not throw, so the check
		// below is still reached.
		File tileDataFilePath = new File(layerFolder, dataFilePath.toString());
		if (layerFolder == null) {
			throw new IllegalStateException(
					"Cannot write data to layer before creating a layer.");
		}
		writeData(data, tileDataFilePath);
	}

	@Override
	public File getOutputFile() {
		return this.outputFile;
	}

}
