/*
 * Shared write path for the metadata generators. Subclasses supply the content, the target path,
 * and whether the output is per-layer.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.ITilePackageWriter;
import com.procedural.coords.ProjectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public abstract class TpkSchemaGenerator {
	
	public void write(ITilePackageWriter writer) throws IOException, ProjectionException {
		// The complete output is buffered in memory first, so a failure in generateSchema throws
		// before the writer receives anything. isLayerwise chooses between writeLayerData and
		// writeMetaData.
		if (isLayerwise()) {
			writer.writeLayerData(createData(), getFile());
		} else {
			writer.writeMetaData(createData(), getFile());
		}
	}
	
	private byte[] createData() throws IOException, ProjectionException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		generateSchema(stream);
		return stream.toByteArray();
	}
	
	protected abstract void generateSchema(final OutputStream stream) throws IOException, ProjectionException;
	
	public abstract File getFile();
	
	protected abstract boolean isLayerwise();
	
	public static enum TileStorageFormat {Exploded, Compact}

}
