/*
 * Holds the FileGDB import settings as keyed entries of the import parameter map and seeds their
 * defaults. It also works out the scene bounding box and coordinate system from the active dataset
 * readers. Script methods let Python set the SQL query and spatial envelope, which are written
 * into the shared envelope entry, and a dataset filter, which is written into the map. The
 * bounding box step needs both the "File" entry and the dataset reader entry to be present, and
 * returns null otherwise.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.util.IDatasetReader;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.algos.CurveStraightGraphAttributes;
import com.procedural.cestreet.algos.GraphCleanupAttributes;
import com.procedural.cestreet.algos.StreetHeightFixerAttributes;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.ceui.wizards.CEImportParams;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.util.ArrayList;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.rcp.Log;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.WidgetFactory.Location;
import org.corebounce.util.ClassUtilities;

public class FileGDBImportParameters extends CEImportParams {

	private static final Log					LOG									= com.procedural.ceui.Activator.getDefault().log;

	private static final long					serialVersionUID					= -1188001879631457244L;

	public static final String					IMPORT_PARAM_DATASET_READER			= "Dataset Reader";
	public static final String					IMPORT_PARAM_ATTRIBUTES				= "Import and map attributes";
	public static final String					IMPORT_PARAM_RELATIONSHIPS			= "Import database scheme and relationships";
	public static final String					IMPORT_PARAM_TEXTURES				= "Import textures";
	public static final String					IMPORT_PARAM_USE_IMPORT_ENVELOPE	= "Use selection query and spatial envelope";
	public static final String					IMPORT_PARAM_IMPORT_ENVELOPE		= "Selection Query";
	/**
	 * Key under which setDatasetFilter stores the dataset paths, already converted to backslash
	 * form.
	 */
	public static final String					IMPORT_PARAM_PY_DATASET_FILTER		= "Python Selected Datasets";
	
	/**
	 * Graph options are keyed by their display text. FileGDBImportSession.commit reads index 4 by
	 * its literal text, so renaming that entry also means changing the string there.
	 */
	public static final String[]				GRAPH_PARAMS						= {"Run Generate Bridges Tool after Import", "Run Simplify Graph Tool after Import",
																						"Run Graph Cleanup Tool after Import", "Create Street/Intersection Shapes from Graph",
																						"Create Block/Lot Shapes from Graph"
																				};

	private static final String					PY_IQE_ARG_SQL_QUERY				= "sqlQuery";
	private static final String					PY_IQE_ARG_ENV						= "env";
	private static final String					PY_IQE_ARG_LOC						= "loc";
	private static final Location				PY_IQE_ARG_LOC_DEFAULT				= FileGDBImportEnvelope.DEFAULT_LOCATION;
	private static final String					PY_IQE_ARG_LOC_DEFAULT_NAME			= "sw";
	/**
	 * This text quotes PY_IQE_ARG_LOC_DEFAULT_NAME and not the name of PY_IQE_ARG_LOC_DEFAULT, so
	 * changing one of them leaves the other as it is.
	 */
	private static final String					PY_IQE_ARG_LOC_DESC					= "The anchor point of the spatial envelope. Valid values are: "
																							+ "['nw'=NorthWest, 'n'=North, 'ne'=NorthEast, 'e'=East, 'se'=SouthEast, "
																							+ "'s'=South, 'sw'=SouthWest, 'w'=West, 'c'=Center]. By default, "
																							+ "'" + PY_IQE_ARG_LOC_DEFAULT_NAME
																							+ "' is used.";

	public FileGDBImportParameters() {
		super(Flags.Flag.FS_DIRECTORY, GraphCleanupAttributes.class, DatabaseReader.class, UIDatabaseReader.class, FileGDBImportEnvelope.class, StreetHeightFixerAttributes.class,
				CurveStraightGraphAttributes.class, ClassUtilities.CLS_ArrayList);
		// All five graph steps, attribute mapping and textures start enabled. Relationships and
		// the envelope start disabled.
		put(GRAPH_PARAMS[0], true);
		put(GRAPH_PARAMS[1], true);
		put(GRAPH_PARAMS[2], true);
		put(GRAPH_PARAMS[3], true);
		put(GRAPH_PARAMS[4], true);
		put(IMPORT_PARAM_ATTRIBUTES, true);
		put(IMPORT_PARAM_RELATIONSHIPS, false);
		put(IMPORT_PARAM_TEXTURES, true);
		put(IMPORT_PARAM_USE_IMPORT_ENVELOPE, false);
		// One envelope instance is created here. getImportEnvelope returns this same instance and
		// setImportQueryAndEnvelope changes it in place.
		put(IMPORT_PARAM_IMPORT_ENVELOPE, new FileGDBImportEnvelope());
	}

	@Override
	protected Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws Exception {
		if (!containsKey("File")) return null;
		if (!containsKey(IMPORT_PARAM_DATASET_READER)) return null;
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		DatabaseReader dbReader = (DatabaseReader) get(IMPORT_PARAM_DATASET_READER);
		C3DBoundingBox bbox = new C3DBoundingBox();
		// The scene CS comes from the model if it has one. Otherwise the dialog is shown for the
		// first active dataset only, because coordSysScene is no longer null after that and later
		// datasets reuse it.
		CoordSys coordSysScene = model.hasSceneCS() ? model.getSceneCS() : null;
		for (IDatasetReader dr : dbReader.getDatasetReaders()) {
			if (!dbReader.isActive(dr)) continue;
			C3DBoundingBox dbbox = dr.getBoundingBox();
			// Splits the six-entry extent: indices 0, 1, 3 and 4 give the planar extent, and
			// indices 2 and 5 give the height range.
			double[] dbExtent = { dbbox.ext[0], dbbox.ext[1], dbbox.ext[3], dbbox.ext[4] };
			double[] dbHeightExtent = { dbbox.ext[2], dbbox.ext[5] };
			// If either height bound is NaN, the height range is dropped and null is passed to
			// toWorld.
			if (Double.isNaN(dbHeightExtent[0]) || Double.isNaN(dbHeightExtent[1])) dbHeightExtent = null;
			if (coordSysScene == null) {
				// The proposal comes from getSceneCSProposal and is only a suggestion shown in the
				// dialog.
				CoordSys coordSysProposal = getSceneCSProposal(dr.getCoordSys(), dbExtent);
				coordSysScene = CEModel.getSceneCoordSysFromDialog(coordSysProposal);
			}
			bbox.add(CEAbstractLayerImporterWithCleanup.toWorld(dbExtent, dbHeightExtent, dr.getCoordSys(), coordSysScene));
		}
		// Throws rather than return an invalid box, so callers get either a valid box or an
		// exception.
		if (!bbox.isValid()) throw new RuntimeException("The extent of the selected datasets is not valid: " + bbox);
		return new Tuple2<C3DBoundingBox, CoordSys>(bbox, coordSysScene);
	}

	public FileGDBImportEnvelope getImportEnvelope() {
		return (FileGDBImportEnvelope) get(IMPORT_PARAM_IMPORT_ENVELOPE);
	}

	@ScriptMethod(name = "setImportQueryAndEnvelope", description = "Set import SQL query and spatial envelope.")
	public void setImportQueryAndEnvelope(@ScriptArgument(name = PY_IQE_ARG_SQL_QUERY, description = "The SQL query, e.g. 'OBJECTID > 10'") final String sqlQuery,
			@ScriptArgument(name = PY_IQE_ARG_ENV, description = "The spatial envelope with syntax (xMin, yMin, width, height). By default, the full extent of the dataset will be imported.", defaultValue = ScriptArgument.Value.NULL) final double[] env,
			@ScriptArgument(name = PY_IQE_ARG_LOC, description = PY_IQE_ARG_LOC_DESC, defaultValue = ScriptArgument.Value.NULL) final String loc) {
		// The SQL query is always stored. The envelope is changed only when at least one of env or
		// loc is given and env holds exactly four numbers.
		final FileGDBImportEnvelope importEnvelope = getImportEnvelope();
		importEnvelope.setSqlQuery(sqlQuery);
		if (loc == null && env == null) return;
		// An unparsable or missing loc falls back to the default location with a warning.
		Location location = Location.getLocation(loc);
		if (location == null || location == Location.NONE) {
			LOG.warning("Python: FileGDB Import: setImportQueryAndEnvelope: cannot parse '" + PY_IQE_ARG_LOC + "' argument or it is not set. Falling back to '" + PY_IQE_ARG_LOC_DEFAULT.getName());
			location = PY_IQE_ARG_LOC_DEFAULT;
		}
		// A bad env returns here, after the query has already been set, and leaves the previous
		// envelope values untouched.
		if (env == null || env.length != 4) {
			LOG.warning("Python: FileGDB Import: setImportQueryAndEnvelope: Cannot parse '" + PY_IQE_ARG_ENV + "' argument. It is either None or does not contain 4 numbers.");
			return;
		}
		// The location's ordinal goes in as the fifth value. For example, env (100, 200, 50, 50)
		// with loc "c" becomes {100, 200, 50, 50, Center.ordinal()}.
		final double[] envex = { env[0], env[1], env[2], env[3], location.ordinal() };
		importEnvelope.setEnv(envex);
		importEnvelope.setEnvGuard(true);
	}

	@SuppressWarnings("unchecked")
	@ScriptMethod(name="setDatasetFilter", description="Set a list of dataset paths to include in the import. If empty (= default), all valid datasets will be imported.")
	public void setDatasetFilter(
			@ScriptArgument(name="datasetPaths", description="List of case-sensitive dataset paths (using forward slash as delimiter), e.g. ['/MyFeatureDatataset/Parcels']")
			final Object datasetPaths ) {
		// Any argument that is not an ArrayList fails with a ClassCastException. A null or empty
		// list returns without changing a filter stored earlier.
		ArrayList<String> filter = (ArrayList<String>)datasetPaths;
		if (filter==null || filter.isEmpty())
		{
			return;
		}
		// The caller's list is rewritten in place and then stored. For example,
		// "/MyFeatureDatataset/Parcels" becomes "\MyFeatureDatataset\Parcels".
		for (int i = 0; i < filter.size(); ++i) {
			String path = filter.get(i).replace('/', '\\');
			filter.set(i, path);
		}
		put(IMPORT_PARAM_PY_DATASET_FILTER, filter);
	}

	/**
	 * A non-projected dataset CS gets a UTM proposal built from dbExtent[0] and dbExtent[1] as
	 * longitude and latitude. A projected or null CS is returned unchanged.
	 */
	private static CoordSys getSceneCSProposal(final CoordSys coordSysDS, final double[] dbExtent) {
		return (coordSysDS != null && !coordSysDS.isPCS()) ? CoordSysFactory.getUTM_CSforLonLat(dbExtent[0], dbExtent[1]) : coordSysDS;
	}

}
