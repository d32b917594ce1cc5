package com.esri.formats.tpk;

import java.io.File;
import java.io.IOException;

/**
 * Interface to implement different target locations of a Tilepackage.
 * 
 */
public interface ITilePackageWriter {

	/**
	 * Writes meta data into the package
	 * 
	 * @param metaData
	 *            the meta data to be stored
	 * @param metaDataPath
	 *            the path of the meta data in tpk package
	 * @throws IOException
	 */
	void writeMetaData(byte[] metaData, File metaDataPath) throws IOException;

	/**
	 * Creates a new tile layer in the package with the given name.
	 * 
	 * @param name
	 *            the name for the layer to be stored
	 * @throws IllegalArgumentException
	 */
	void createLayer(String name) throws IllegalArgumentException;

	/**
	 * Writes layer data into the package
	 * 
	 * @param data
	 *            the data to be stored
	 * @param dataPath
	 *            the path of the data in tpk package
	 * @throws IllegalStateException
	 *             thrown if data is tried to be written before a layer has been
	 *             created
	 * @throws IOException
	 */
	void writeLayerData(byte[] data, File dataPath)
			throws IllegalStateException, IOException;

	/**
	 * Tidies up the writing process.
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;
	
	/**
	 * @return the file path of the tpk data.
	 */
	File getOutputFile();

}
