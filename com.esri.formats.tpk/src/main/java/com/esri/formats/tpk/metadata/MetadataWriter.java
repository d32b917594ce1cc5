/*
 * Collects the metadata generators for one tile package and writes them in a fixed order.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.ITilePackageWriter;
import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.tilestorage.AbstractTileStorage;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;

public class MetadataWriter {
	
	private final TpkSchemaGenerator[] metadataGenerators;
	
	public MetadataWriter(final String layerName, final AbstractTileStorage tileStorage, final TilingScheme scheme, final Format format, final File file, final CoordSys projection) {
		super();
		// Six generators are built once from the same scheme, projection, storage and format.
		// write runs them in this array order.
		this.metadataGenerators = new TpkSchemaGenerator[] {new ConfCdiSchemaGenerator(scheme, projection), new ConfXmlSchemaGenerator(scheme, projection, tileStorage, format),
				new ConfPropertiesSchemaGenerator(scheme.getLevels(), format),
				new MapServerJsonSchemaGenerator(scheme, projection, tileStorage, layerName, layerName, format),
				new ItemPkinfoSchemaGenerator(layerName), new LyrGenerator(scheme, projection, layerName, file, format)};
	}
	
	public void write(final ITilePackageWriter writer) throws IOException, ProjectionException {
		// Each generator produces its whole output before handing it to the writer. An exception
		// from one ends the loop, so the later entries are not written.
		for (TpkSchemaGenerator generator : metadataGenerators)
			generator.write(writer);
	}
	
	/**
	 * The tile image format. ConfXmlSchemaGenerator maps PNG to four bands, and anything else to
	 * LERC with one band.
	 */
	public static enum Format {
		PNG, LERC;
	}
}
