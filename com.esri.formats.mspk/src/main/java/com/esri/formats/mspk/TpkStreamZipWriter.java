package com.esri.formats.mspk;

import com.esri.formats.tpk.ZipTpkWriter;

import java.io.File;
import java.io.OutputStream;

/**
 * Adds no behaviour of its own; all writing is inherited from ZipTpkWriter.
 */
public class TpkStreamZipWriter extends ZipTpkWriter{

	/**
	 * Creates a new ZipTpkWriter for the specified file.
	 *
	 * @param stream The stream the package is written to.
	 * @param file	 The file to access.
	 */
	public TpkStreamZipWriter( OutputStream stream, File file ){
		super(stream, file);
	}
}
