/*
 * Imports the datasets of a File Geodatabase into a CE model as layers. internalImportLayers
 * checks the bounding box and coordinate system, shifts the model origin, sets the CRS, and then
 * calls importDatasets. importDatasets reads each active dataset on FILE_GDB_DOMAIN and waits for
 * it to finish, collecting layers, datasets, domains and relationships in a FileGDBImportSession.
 * Errors raised in that task are handed back through one-element arrays and thrown again on the
 * calling thread. The session is committed at the end, and once the database reader has been
 * obtained it is destroyed in a finally block.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.IImportParams;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.ceui.wizards.LayerImportUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;

import java.util.Collections;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class FileGDBImporter extends CEAbstractLayerImporterWithCleanup implements IFileGDBThread {
	
	private static final Log LOG = Activator.getDefault().log;
	
	/** Create regenerable data containers with this name suffix. */
	private static final String DATA_CONTAINER_SUFFIX = "-data";

	public FileGDBImporter() {
		super(I18N.FILE_GEODATABASE_IMPORT.value());
	}
	
	
	@Override
	public String[] getExtensions() {
		return new String[]{"gdb"};
	}

	@Override
	protected List<? extends CELayer> internalImportLayers(final CEModel model, IImportParams params,
			IProgressMonitor pm) throws Exception {
		FileGDBImportParameters ps = (FileGDBImportParameters) params;
		Tuple2<C3DBoundingBox, CoordSys> bboxAndCRS = null;
		
		// If the parameters cannot yield a bounding box and CRS, the import silently produces no
		// layers.
		try{
		bboxAndCRS = ps.getBoundingBoxAndCoordSys();
		} catch (Exception e){
			return Collections.emptyList();
		}


		// check for too large bboxes
		if (C3DOrigin.isBBoxTooLarge(bboxAndCRS.left)) {
			return Collections.emptyList();
		}

		// adjust origin
		C3DBoundingBox newBBox = computeNewModelBBox(model, Vector3D.ZERO, bboxAndCRS.left);
		// A null result skips this size check and is passed to adjustOrigin unchanged.
		if (newBBox != null && C3DOrigin.isBBoxTooLarge(newBBox)) {
			return Collections.emptyList();
		}

		adjustOrigin(model, newBBox);

		// set CRS
		setCS(model, bboxAndCRS.right);
		
		// The reader comes from the wizard parameters rather than being opened here, but this
		// method still destroys it in the finally block below.
		DatabaseReader dr = (DatabaseReader) ps.get(FileGDBImportParameters.IMPORT_PARAM_DATASET_READER);
		if (dr == null) {
			return Collections.emptyList();
		}
		
		try {
			int activeDatasets = dr.countActiveDatasets();
			if (activeDatasets == 0) {
				return Collections.emptyList();
			}
			
			// importDatasets reports one unit per active dataset, and one more unit follows the
			// commit.
			pm.beginTask(I18N.IMPORT.value(), activeDatasets + 4);
			
			FileGDBImportSession importedData = importDatasets(model, dr, ps, pm);
			// A null session means an OutOfMemoryError stopped the dataset loop, so nothing is
			// committed and the empty list below is returned.
			if (importedData != null) {
				importedData.addDomains(dr);
				pm.subTask(I18N.STORE_DATA_OF_IMPORTED_DATASETS.value());

				List<? extends CELayer> layers = importedData.commit(model, pm, ps);
				pm.worked(1);
				
				return layers;
			}
		} finally {
			DatabaseFactory.get().destroy(dr);
			pm.done();
		}
		
		return Collections.emptyList();
	}
	
	
	private FileGDBImportSession importDatasets(CEModel model, DatabaseReader databaseReader, FileGDBImportParameters ps, IProgressMonitor pm) throws Exception
	{
		final FileGDBImportSession importedData = new FileGDBImportSession();
		
		final boolean paramImportAttributes = LayerImportUtilities.getBoolean(ps, FileGDBImportParameters.IMPORT_PARAM_ATTRIBUTES, false);
		final boolean paramImportRelatedDatasets = LayerImportUtilities.getBoolean(ps, FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, false);
		// This option is read with a literal key, unlike the other options, which use
		// FileGDBImportParameters constants.
		final boolean paramCreateStreetShapes = LayerImportUtilities.getBoolean(ps, "Create Street/Intersection Shapes from Graph", false);
		final FileGDBImportEnvelope impEnv = ps.getImportEnvelope();

		// A spatial query needs both the option to be enabled and an envelope to be present.
		final boolean paramUseSpatialQuery = LayerImportUtilities.getBoolean(ps, FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, false) && impEnv != null;
		final boolean importTextures = LayerImportUtilities.getBoolean(ps, FileGDBImportParameters.IMPORT_PARAM_TEXTURES, false);
		
		final String gdbFileName = TextUtilities.getFileName((String) ps.get("File"));
		
		/* do not create any folder for textures unless we need one (e. g. if import of textures is enabled) */
		final IContainer extractedData = importTextures ? getOrCreateDataContainer(gdbFileName, pm) : null;
		// Returning the empty session, rather than null, lets the caller commit it with nothing in
		// it.
		if (importTextures && extractedData == null) {
			LOG.severe("Unable to acquire folder for extracted textures - aborting import.");
			return importedData;
		}

	
		for (final IDatasetReader dsReader : databaseReader.getDatasetReaders()) {
			
			// Inactive datasets are skipped without a progress tick, which keeps the tick count
			// equal to countActiveDatasets.
			if (!databaseReader.isActive(dsReader)) {
				continue;
			}
		
			pm.subTask(I18N.IMPORTING_dsReader.value(dsReader));
			
			// re-throw the exception in this thread if we catch one in the other
			final Exception[] exc = new Exception[1];
			// Arrays serve as mutable holders because the anonymous Runnable can only capture
			// final locals. Exec.SYNC makes them safe to read once schedule returns.
			final Error[] err = new Error[1];
			FILE_GDB_DOMAIN.schedule(new Runnable() {
				
				public void run() {
					try {
						// Every active reader is cast to FeatureClassReader; a ClassCastException
						// is caught as an Exception and thrown again by the caller.
						FeatureClassReader fcReader = (FeatureClassReader) dsReader;
						FieldImporter fi = null;
						
						ITable table = fcReader.openDataset();
						try {
							IEnumRows rows = null;
							if (paramUseSpatialQuery) {
								try {
									double[] impEnvMinMax = impEnv.getMinMax();
									IEnvelope ienv = table.getExtent();
									// The first four envelope values replace the extent's planar
									// bounds, and the table's own z range is kept.
									ienv.set(impEnvMinMax[0], impEnvMinMax[1], impEnvMinMax[2], impEnvMinMax[3], ienv.zMin(), ienv.zMax());
									rows = table.search("*", impEnv.getSqlQuery(), ienv, false);
								} catch (GeodatabaseException e) {
									// rows stays null here, so the dataset is still recorded below
									// but produces no layer.
									LOG.warning("The import selection query on " + fcReader + " returned an error and will be skipped: " + e.getLocalizedMessage());
								}
							} else
								rows = table.search("*", "", true);
							
							if (rows != null) {
								try {
									// Polylines become a graph layer that can also create street
									// shapes. Polygons use StreetWidthAwareFieldImporter.
									// Multipatches receive the texture container, which is null
									// when textures are off.
									switch (fcReader.getGeometryType()) {
									case esriGeometryPoint:
										fi = new FieldImporter(importedData, fcReader, rows.getFields());
										FileGDBImportUtils.ProtoLayer pl = FileGDBImportUtils.createPointShapeLayer(model, rows, fi, fcReader, paramImportAttributes);
										importedData.addShapeLayer(pl);
										break;
										
									case esriGeometryPolyline:
										fi = new FieldImporter(importedData, fcReader, rows.getFields());
										pl = FileGDBImportUtils.createPolylineGraphLayer(importedData, model, rows, fi, fcReader, paramCreateStreetShapes, paramImportAttributes);
										importedData.addGraphLayer(pl);
										break;
										
									case esriGeometryPolygon:
										fi = new StreetWidthAwareFieldImporter(importedData, fcReader, rows.getFields());
										pl = FileGDBImportUtils.createMultiPartShapeLayer(model, rows, fi, fcReader, paramImportAttributes);
										importedData.addShapeLayer(pl);
										break;
										
									case esriGeometryMultiPatch:
										fi = new FieldImporter(importedData, fcReader, rows.getFields());
										pl = FileGDBImportUtils.createMultiPatchShapeLayer(model, rows, fi, fcReader, extractedData, paramImportAttributes);
										importedData.addShapeLayer(pl);
										break;
	
									default:
										LOG.warning("FileGDB importer ignored " + fcReader + " (unsupported geometry type '" + fcReader.getGeometryType().toEsriName() + "').");
										break;
									}
								} finally {
									// The cursor is closed even if layer creation throws, and this
									// runs before the dataset itself is closed.
									rows.close();
								}
							}
						} finally {
							fcReader.closeDataset(table);
						}
						
						// This is reached for unsupported geometry types and failed queries as
						// well.
						importedData.addDataset(fcReader);
						
						// fi is non-null only when rows were read and the geometry type was
						// supported, so only those datasets pull in related data.
						if (paramImportRelatedDatasets && fi != null) {
							importRelatedDatasets(importedData, databaseReader, fcReader, fi);
							importedData.addRelationships(fcReader);
						}					
					} catch (GeodatabaseException e) {
						exc[0] = e;
					} catch (Exception e) {
						exc[0] = e;
					} catch (OutOfMemoryError e) {
						err[0] = e;
					}
				}
			}, Exec.SYNC);
	
			// Memory exhaustion is checked first and ends the whole import, whereas exceptions are
			// thrown again after the refresh.
			if (err[0] != null) {
				LOG.severe("FileGDB Import aborted!", err[0]);
				return null;
			}
			
			if (extractedData != null) {
				// Refreshes the workspace after each dataset so the extracted texture files become
				// visible as resources.
				WorkspaceResources.refresh(extractedData, Exec.SYNC);
			}
			
			// check the background task also threw some kind of exception
			if (exc[0] != null) {
				// Propagates out of internalImportLayers, whose finally block still destroys the
				// reader.
				throw exc[0];
			}
	
			pm.worked(1);
		}
		
		return importedData;
	}

	/** Get or create a location to store regenerable data of the given FileGDB GIS import; e.g. a folder containing
	 * all extracted texture files. 
	 * 
	 * @param gdbFileName the name of the GDB file 
	 * @return returns the container or <code>null</code> if none can be created
	 */
	private static IContainer getOrCreateDataContainer(String gdbFileName, IProgressMonitor monitor) {
		// A null parent makes the caller abort when textures are requested.
		IContainer dataFolderParent = CEFolder.DATA.getFolder(CEFolder.getCurrentProject(), true);
		if (dataFolderParent == null)
			return null;
		
		/*
		 * Create a new FileGDB container for this import.
		 */
		final String baseName = TextUtilities.getFileNameWithoutExtension(gdbFileName);
		// For example, a base name of city gives a folder named city-data under the data folder.
		final IFolder result = dataFolderParent.getFolder(new Path(baseName + DATA_CONTAINER_SUFFIX));
		try {
			// An existing folder is reused, so re-importing the same geodatabase writes into the
			// same container.
			if (!result.exists())
				result.create(IResource.NONE, true, monitor);
			return result;
		} catch (CoreException e) {
			// The failure is only logged; the null return makes importDatasets abort the import.
			LOG.warning(e);
		}
		return null;
	}

	/**
	 * For each relationship of the dataset whose primary key the field importer recognises, opens
	 * the destination dataset and merges its rows into the fields already read. Relationships with
	 * an unknown key are ignored.
	 */
	private void importRelatedDatasets(FileGDBImportSession importedData, DatabaseReader databaseReader, DatasetReader fcReader, FieldImporter fi) throws GeodatabaseException {
		for (RelationshipClassInfo info: fcReader.getRelationships())
		{
			if (fi.hasRelationship(info.getPrimaryKey()))
			{
				IDatasetReader relatedReader = databaseReader.getDatasetReader(info.getDestinationDatasetPath());
				ITable table = relatedReader.openDataset();
				// A destination dataset that cannot be opened is skipped without being recorded.
				if (table != null)
					try
					{
						importedData.addDataset(relatedReader);
						IEnumRows rows = table.search("*", "", true);
							try
							{
								fi.tryImportRelatedFields(rows, info);
							}
							finally
							{
								rows.close();
							}
					}
					finally
					{
						// The table is closed through the relationship info, inside the finally
						// block, so this also happens if the field import throws.
						info.closeDataset(table);
					}
			}
		}
	}

}
