/*
 * Writes the layer file v101/<layerName>.lyr. LayerBinaryGenerator builds the layer bytes from the
 * scheme's levels, origin, position and size. generateSchema stores those bytes as an entry named
 * Layer inside a CompoundDocument, whose binary form becomes the file content. isLayerwise is
 * false, so the file goes through writeMetaData.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.TilingScheme;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.corebounce.math.Vector2D;

public class LyrGenerator extends TpkSchemaGenerator {

	private static final String FOLDER = "v101";
	private static final String EXT = ".lyr";
	private static final String IN_COMPOUND_FILE = "Layer";
	
	private final String layerName;
	private final CompoundDocument compound = new CompoundDocument();
	private final LayerBinaryGenerator innerGenerator;
	
	public LyrGenerator(final TilingScheme scheme, final CoordSys projection, final String layerName, final File file, final MetadataWriter.Format format) {
		super();
		this.layerName = layerName;
		TilingScheme.Level[] levels = scheme.getLevels();
		Vector2D origin = scheme.getOrigin();
		Vector2D position = scheme.getPosition();
		Vector2D size = scheme.getSize();
		this.innerGenerator = new LayerBinaryGenerator(levels, projection, origin, position, size, layerName, file, format);
	}

	@Override
	protected void generateSchema(final OutputStream stream) throws IOException, ProjectionException {
		byte[] data = innerGenerator.getData();
		compound.addFile(IN_COMPOUND_FILE, data);
		stream.write(compound.getBinary());
	}

	@Override
	public File getFile() {
		// For example, a layer named Roads gives v101/Roads.lyr.
		return new File(FOLDER, layerName + EXT);
	}

	@Override
	protected boolean isLayerwise() {
		return false;
	}

}
