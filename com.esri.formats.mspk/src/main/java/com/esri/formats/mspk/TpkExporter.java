package com.esri.formats.mspk;

import com.esri.formats.tpk.ITilePackageWriter;
import com.esri.formats.tpk.TilePackageExporter;
import com.esri.formats.tpk.TilingScheme;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Creates TPK files in a zip stream
 */
@SuppressWarnings("javadoc")
class TpkExporter extends TilePackageExporter{
	
	/**
	 * Creates both TPK packages for the basemap and for the elevation basemap
	 * @param terrain the terrain to export as basemap
	 * @param zip the zip to write the tile files in
	 * @param sceneType defines the dimension of the exported area. (How big is the area?)
	 * @param monitor Indicates export progress (up  to 2 tasks) and if export was cancelled by the user.
	 * @throws ProjectionException A projection of the terrain failed.
	 * @throws IOException An error occurred during writing to the filesystem.
	 */
	static void exportBothTpks( TerrainLayer terrain, ZipOutputStream zip, TilePackageExporter.SceneType sceneType, IProgressMonitor monitor) throws ProjectionException, IOException{
		
		final String tilePackageCreation = I18N.CREATING_TILE_PACKAGES_FOR_TERRAIN.value(terrain.getLayer().getLabel());
		// Two work units, one per tile package.
		monitor.beginTask(tilePackageCreation, 2);
		
		final ArrayList<CEFunctionAttributeLayer> selectedTerrains = new ArrayList<>(1);
		selectedTerrains.add(terrain.getLayer());
		// The result is indexed [terrain][map]. Only row 0 exists for the single terrain. Column 0
		// is paired with BASEMAP and column 1 with ELEVATION by the loop below.
		final File[][] outs = getOutputPaths(new File(MobileScenePackageExporter.COMMON_DATA_FOLDER), terrain.getName(), selectedTerrains, Maps.BASEMAP_AND_ELEVATION);
		// A cancel between iterations stops the loop. Only the basemap package is then in the zip.
		for( int idx = 0; idx < 2 && !monitor.isCanceled(); ++idx ){
			// Only the first layer info for the terrain is used.
			final TilingScheme.LayerInfo cur = getLayerInfos(terrain.getLayer(), 0f, idx == 0 ? Maps.BASEMAP : Maps.ELEVATION, sceneType).get(0);
			final File f = outs[0][idx];
			final TpkStreamZipWriter writer = new TpkStreamZipWriter( new ZipEntryOutputStream(zip, f),	f);
			
			// The label gets a counter, for example "<task> 1/2", then "<task> 2/2".
			exportLayer( cur, writer, sceneType, tilePackageCreation + " " + Integer.toString(idx + 1) + "/2", new SubProgressMonitor(monitor, 1));
			writer.close();
		}
	}

	static class TerrainLayer{
		private final String name;
		private final CEFunctionAttributeLayer layer;
		
		public TerrainLayer( CEFunctionAttributeLayer layer, String name ){
			this.name = name;
			this.layer = layer;
		}
		
		private String getName(){
			return name;
		}
		
		private CEFunctionAttributeLayer getLayer(){
			return layer;
		}
	}

	protected static void exportLayer( TilingScheme.LayerInfo layer, ITilePackageWriter writer, TilePackageExporter.SceneType sceneType, String progressBarLabel, IProgressMonitor monitor ) throws IllegalStateException, IOException, ProjectionException{
		TilePackageExporter.exportLayer(layer, writer, sceneType, progressBarLabel, monitor);
	}
}
