/*
 * Gathers what one import produces: street-graph and shape layers, dataset readers, relationship
 * infos and domain XML. commit then turns the proto layers into model layers and writes one
 * session record into the model data under "sessions". That record is keyed by a random UUID
 * session id. Static helpers read the records back. An object's dataset ID attribute is the
 * session id joined to the dataset path, and from it the stored dataset reader, relationships and
 * domains are found. The add methods must run before commit, which reads the gathered state once.
 */
package com.esri.formats.filegdb;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.IDatasetInfo;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.filegdb.util.TableReader;
import com.esri.filegdbapi.FileGDBObject;
import com.esri.formats.filegdb.FileGDBImportUtils.ProtoLayer;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.GraphUtilities;
import com.procedural.cemodel.IImportParams;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.cestreet.StreetUtilities;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.ceui.wizards.LayerImportUtilities;
import com.procedural.cga.CERuleFile;
import com.procedural.cga.CESingleDerivableSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * Collects layers, datasets, relationships and domains of an import session and stores them in the model.
 */
public final class FileGDBImportSession {

	private static final Log						LOG										= Activator.getDefault().log;

	/**
	 * Written into each session record, but no reader shown here checks it.
	 */
	private static final Integer					SESSION_STORAGE_VERSION					= 1;

	private static final String						OA_FILEGDB_PREFIX						= "/ce/import/filegdb/";
	// associate dataset info with feature
	private static final String						OA_DATASET_ID							= OA_FILEGDB_PREFIX + "datasetId";

	// Object model keys
	public static final String						MDK_IMPORT_SESSIONS						= "sessions";

	// Keys for objects in sessions
	private static final String						MDK_SUBKEY_VERSION						= "version";
	/**
	 * Sub-keys inside a single session record map.
	 */
	private static final String						MDK_SUBKEY_DATASETS						= "datasets";
	private static final String						MDK_SUBKEY_RELATIONSHIPS				= "relationships";
	public static final String						MDK_SUBKEY_DOMAINS						= "domains";

	/**
	 * Copied into the model's attribute map at the start of commit.
	 */
	public CEObjectAttributeMap attributeMap = new CEObjectAttributeMap();

	private List<ProtoLayer<CEStreetSegment>>		graphLayers								= new ArrayList<ProtoLayer<CEStreetSegment>>();
	private List<ProtoLayer<CESingleDerivableSource>> shapeLayers = new ArrayList<ProtoLayer<CESingleDerivableSource>>();

	/**
	 * A set, so readers that are equal collapse into one entry.
	 */
	private Set<IDatasetReader>						datasets								= new HashSet<IDatasetReader>();

	/**
	 * Keyed by dataset path. Adding the same path again replaces the earlier list.
	 */
	private Map<String, List<RelationshipClassInfo>>	relationships						= new HashMap<String, List<RelationshipClassInfo>>();

	/**
	 * Serves both as the key of this session's record in the model data and as the prefix of every
	 * dataset ID composed here.
	 */
	private String									sessionID;

	/** domain name => XML */
	private Map<String, String>						domainXML								= new HashMap<String, String>();

	public FileGDBImportSession() {
		sessionID = createSessionID();
	}

	public void addGraphLayer(final ProtoLayer<CEStreetSegment> pl) {
		graphLayers.add(pl);
	}

	public void addShapeLayer(final ProtoLayer<CESingleDerivableSource> pl) {
		shapeLayers.add(pl);
	}

	public void addDataset(final IDatasetReader ds) {
		datasets.add(ds);
	}

	public void addRelationships(final IDatasetReader ds) {
		relationships.put(ds.getPath(), ds.getRelationships());
	}

	public void addDomains(final DatabaseReader dbr) {
		// The try wraps the whole loop, so one domain that fails to serialize is logged and skips
		// all remaining domains. Domains already added are kept.
		try {
			for (Map.Entry<String, Domain> domain : dbr.getDomains().entrySet()) {
				domainXML.put(domain.getKey(), domain.getValue().toXML(false));
			}
		} catch (ParserConfigurationException | TransformerException e) {
			LOG.severeNoDialog(e);
		}
	}

	@SuppressWarnings("deprecation")
	public List<CELayer> commit(final CEModel model, IProgressMonitor monitor, final IImportParams params) {
		final boolean mapAttributes = LayerImportUtilities.getBoolean(params, FileGDBImportParameters.IMPORT_PARAM_ATTRIBUTES, false);
		// Same text as FileGDBImportParameters.GRAPH_PARAMS[4].
		final boolean createBlockShapes = LayerImportUtilities.getBoolean(params, "Create Block/Lot Shapes from Graph", false);
		final String functionCode = (String) params.get("Function Code");
		// This copy must come before layer creation, because attribute mapping below reads
		// model.getAttributeMap().
		this.attributeMap.copyInto(model.getAttributeMap());
		final List<CELayer> layers = new ArrayList<CELayer>();
		for (final ProtoLayer<CEStreetSegment> pl : graphLayers) {
			final CEStreetLayer streetLayer = new CEStreetLayer();
			// Mapping runs on the raw segments, before graphCleanup replaces pl.objects.
			if (mapAttributes) StreetUtilities.mapAttributes(pl.objects, GraphUtilities.getNodes(pl.objects), streetLayer, functionCode, model.getAttributeMap());
			pl.objects = new ArrayList<CEStreetSegment>(CEAbstractLayerImporterWithCleanup.graphCleanup(pl.objects, streetLayer, model, monitor, params));
			// The forced mode applies only during addToModel and is set back to UNSPECIFIED right
			// afterwards.
			if (createBlockShapes) streetLayer.setForceBlockShapeCreationMode(CEStreetLayer.ShapeCreationMode.FORCE_ON);
			else	streetLayer.setForceBlockShapeCreationMode(CEStreetLayer.ShapeCreationMode.FORCE_OFF);
			pl.addToModel(streetLayer, model);
			streetLayer.setForceBlockShapeCreationMode(CEStreetLayer.ShapeCreationMode.UNSPECIFIED);
			layers.add(streetLayer);
		}
		for (final ProtoLayer<CESingleDerivableSource> pl : shapeLayers) {
			final CEMeshLayer meshLayer = new CEMeshLayer(CEMeshLayer.LOT_STANDARD_NAME);
			pl.addToModel(meshLayer, model);
			// Runs after addToModel because it reads the layer's objects.
			if (mapAttributes) mapAttrShape(model.getAttributeMap(), meshLayer.getLayerObjects(false));
			layers.add(meshLayer);
		}
		
		// Save datasets & relationships in object model
		Map<String, Object> sessionStorage = getSessionRecord(model, sessionID);
		// getSessionRecord returns the existing record or a new empty map. Either way it is stored
		// by putSessionRecord below.
		sessionStorage.put(MDK_SUBKEY_VERSION, SESSION_STORAGE_VERSION);
		Map<String, List<?>> dmap = new HashMap<String, List<?>>();
		for (IDatasetReader dreader : datasets) {
			// Each reader fills its own record list, keyed by the reader's path. If two readers
			// share a path, the last one written wins.
			List<?> datasetRecord = new ArrayList<Object[]>();
			dreader.addToModel(datasetRecord);
			dmap.put(dreader.getPath(), datasetRecord);
		}
		sessionStorage.put(MDK_SUBKEY_DATASETS, dmap);
		Map<String, Map<String, List<?>>> rmap = new HashMap<String, Map<String, List<?>>>();
		for (Map.Entry<String, List<RelationshipClassInfo>> rels : relationships.entrySet()) {
			Map<String, List<?>> relByPath = new HashMap<String, List<?>>();
			// getRelationship later looks these entries up by relationship class name.
			for (RelationshipClassInfo r : rels.getValue()) {
				r.addToModel(relByPath);
			}
			rmap.put(rels.getKey(), relByPath);
		}
		sessionStorage.put(MDK_SUBKEY_RELATIONSHIPS, rmap);
		sessionStorage.put(MDK_SUBKEY_DOMAINS, domainXML);

		// Stores the session record in the model data under sessionID.
		putSessionRecord(model, sessionID, sessionStorage);

		return layers;
	}
	
	/**
	 * Applies only to shapes that have both a rule file and a start rule attribute and whose rule
	 * file info can be resolved. Each "Default" CGA attribute that has a value in the map for the
	 * object gets its source set to OBJECT_UUID.
	 */
	private static void mapAttrShape(final CEObjectAttributeMap attributeMap, final List<CESingleDerivableSource> derivables) {
		for (IDerivable derivable : derivables) {
			String ruleFile = attributeMap.getString(derivable, "/ce/rule/ruleFile");
			String startRule = attributeMap.getString(derivable, "/ce/rule/startRule");
			if (ruleFile == null || startRule == null) continue;
			CERuleFile crf = CERuleFile.getRuleFile(derivable);
			if (crf == null) continue;
			RuleFileInfo rfi = CEClient.getRuleFileInfo(crf.getCGBURI());
			if (rfi == null) continue;
			List<AbstractRuleFileInfo.CGAEntry> cgaAttrs = rfi.getAttributes("Default");
			for (AbstractRuleFileInfo.CGAEntry cgaAttr : cgaAttrs) {
				Object ame = attributeMap.getType(derivable, cgaAttr.getName());
				if (ame != null) CEModelUtilities.setAttributeSourceNoUpdate(derivable, "/ce/rule/" + cgaAttr.getName(), CEObjectAttributeMap.OBJECT_UUID, attributeMap);
			}
		}
	}

	public String composeDatasetID(final IDatasetInfo dataset) {
		return composeDatasetID(sessionID, dataset);
	}

	public static String composeDatasetID(final String sessionID, final IDatasetInfo dataset) {
		// Joined with no separator. getSessionID splits at the first backslash, which works
		// because a UUID string holds only hex digits and hyphens. For example, "<uuid>" and
		// "\Parcels" give "<uuid>\Parcels".
		return sessionID + dataset.getPath();
	}

	public static String getSessionID(final String datasetID) {
		if (datasetID != null) {
			// Returns null for a null ID or an ID with no backslash.
			int sepIndex = datasetID.indexOf('\\');
			if (sepIndex > -1) return datasetID.substring(0, sepIndex);
		}
		return null;
	}

	public static String getDatasetPath(final String datasetID) {
		// datasetID must be non-null and contain a backslash. The result keeps the leading
		// backslash, so "<uuid>\Parcels" gives "\Parcels".
		return datasetID.substring(datasetID.indexOf('\\'));
	}

	public static String getDatasetID(final CEObjectAttributeMap am, final IAttributeObject object) {
		return am.getString(object, OA_DATASET_ID);
	}

	public static void putDatasetID(final CEObjectAttributeMap am, final IAttributeObject object, final String datasetID) {
		am.putNoUpdate(object, OA_DATASET_ID, datasetID);
	}

	public static RelationshipClassInfo getRelationship(final CEModel model, final String path, final String relClassName) {
		// Searches every session and returns the first match in map iteration order, so the chosen
		// session is not fixed when several sessions hold the same path.
		Map<String, Object> irecords = model.getData(FileGDBObject.class, MDK_IMPORT_SESSIONS);
		if (irecords == null) return null;
		for (Object sessionRecord : irecords.values()) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<?>>> relBySession = ((Map<String, Map<String, List<?>>>) ((Map<String,?>) sessionRecord).get(MDK_SUBKEY_RELATIONSHIPS));
			// Is there a record for a given path?
			Map<String, List<?>> relByPath = relBySession.get(path);
			if (relByPath != null) {
				List<?> relDataForClName = relByPath.get(relClassName);
				// Rebuilds the info only when an entry for that class name exists under the path.
				if (relDataForClName != null) return RelationshipClassInfo.createFromModel(relByPath, relClassName);
			}
		}
		return null;
	}

	public static DatasetReader getStoredDatasetReader(final CEModel model, final IAttributeObject ao) {
		String datasetID = getDatasetID(model.getAttributeMap(), ao);
		if (datasetID == null) return null;
		// Uses the path embedded in the ID itself.
		return getStoredDatasetReader(model, datasetID, getDatasetPath(datasetID));
	}

	public static DatasetReader getStoredDatasetReader(final CEModel model, final IAttributeObject ao, final String datasetPath) {
		// The given path overrides the one embedded in the object's dataset ID, and only the
		// session part of the ID is used.
		return getStoredDatasetReader(model, getDatasetID(model.getAttributeMap(), ao), datasetPath);
	}

	public static DatasetReader getStoredDatasetReader(final CEModel model, final String datasetID, final String datasetPath) {
		// An unknown session gives an empty record, so the lookup falls through to null.
		Map<String, Object> session = getSessionRecord(model, getSessionID(datasetID));
		if (session != null) {
			Map<String, List<?>> storedDatasets = (Map<String, List<?>>) session.get(MDK_SUBKEY_DATASETS);
			if (storedDatasets != null) {
				List<?> datasetRecord = storedDatasets.get(datasetPath);
				if (datasetRecord != null) return TableReader.getFromModel(datasetRecord);
			}
		}
		return null;
	}

	public static Map<String, String> getDomainXML(final CEModel model, final String sessionID) {
		Map<String, Object> session = getSessionRecord(model, sessionID);
		// Returns the stored map itself. It is null when the record has no domains entry, which
		// includes an unknown session.
		if (session != null) return (Map<String, String>) session.get(MDK_SUBKEY_DOMAINS);
		return null;
	}

	/* private static methods */
	private static String createSessionID() {
		return UUID.randomUUID().toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getSessionRecord(final CEModel model, final String sessionID) {
		// A new empty map is not stored here, so changes to it persist only after
		// putSessionRecord.
		Map<String, Object> irecords = model.getData(FileGDBObject.class, MDK_IMPORT_SESSIONS);
		if (irecords != null) {
			Map<String, Object> currentImport = (Map<String, Object>) irecords.get(sessionID);
			if (currentImport != null) return currentImport;
		}
		return new HashMap<>();
	}

	private static void putSessionRecord(final CEModel model, final String sessionID, final Map<String, Object> importObj) {
		Map<String, Object> irecords = model.getData(FileGDBObject.class, MDK_IMPORT_SESSIONS);
		// putData runs in both cases, so a newly created records map also ends up stored.
		if (irecords == null) irecords = new HashMap<>();
		irecords.put(sessionID, importObj);

		model.putData(FileGDBObject.class, MDK_IMPORT_SESSIONS, irecords);
	}

	/**
	 * Collects the domains stored by all import sessions of the model.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Domain> getFGDBSessionDomains(final CEModel model) {
		// Assertion that the caller is on the SWT thread.
		assert(EXE.isSWTThread());
		final Map<String, Domain> map = new HashMap<>();
		if (model == null) return map;
		final Map<String, Object> irecords = model.getData(FileGDBObject.class, MDK_IMPORT_SESSIONS);
		if (irecords == null) return map;
		for (Object sessionRecord : irecords.values()) {
			// Records that are not HashMaps are skipped.
			if (!(sessionRecord instanceof HashMap)) continue;
			HashMap<String, Object> session = (HashMap<String, Object>) sessionRecord;
			Map<String, String> domMap = (HashMap<String, String>) session.get(MDK_SUBKEY_DOMAINS);
			if (domMap == null) continue;
			// XML that fails to parse is skipped silently. When sessions share a domain name, the
			// session iterated last wins.
			for (Object domainName : domMap.keySet()) {
				try {
					Domain dom = new Domain(domMap.get(domainName).toString());
					map.put(domainName.toString(), dom);
				} catch (SAXException | IOException e) {}
			}
		}
		return map;
	}
}
