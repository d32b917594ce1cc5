/*
 * Opens a file geodatabase through DRIVER and builds one reader per dataset, keyed by path in a
 * sorted map. Domains are parsed first into their own map. Dataset types are then walked from the
 * root, recursing into feature datasets. Relationship classes tied to each dataset are parsed
 * once, cached in the same map and handed to the readers of the datasets that are their source.
 * Instances come from DatabaseFactory through create and are released with destroy.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.filegdb.util.TableReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;

public class DatabaseReader extends DatabaseFactory.AbstractDatabaseHandler {
	private static final Log LOG = com.esri.filegdb.Activator.getDefault().log;

	protected String name = "";
	/**
	 * Sorted by path, so getDatasetReaders iterates in path order; it also holds the
	 * RelationshipClassInfo entries that readDataset caches, so callers see those too.
	 */
	protected SortedMap<String, IDatasetReader> datasets = new TreeMap<String, IDatasetReader>();
	protected Map<String, Domain> domains = new HashMap<String, Domain>();

	public Collection<IDatasetReader> getDatasetReaders() {
		return datasets.values();
	}

	/**
	 * Returns null when no reader or relationship entry is stored under that path.
	 */
	public IDatasetReader getDatasetReader(String path) {
		return datasets.get(path);
	}

	public Map<String, Domain> getDomains() {
		return domains;
	}

	public boolean isReadable(IDatasetReader datasetReader) {
		return datasetReader.isValid();
	}

	public boolean isActive(IDatasetReader datasetReader) {
		return datasetReader.isValid();
	}

	/**
	 * Relationship class entries are counted as well, decided by their own isValid.
	 */
	public int countActiveDatasets() {
		int activeCount = 0;
		for (IDatasetReader reader : datasets.values())
			if (isActive(reader))
				++activeCount;
		return activeCount;
	}

	public final String getName() {
		return name;
	}

	public final String getBaseName() {
		return TextUtilities.getFileNameWithoutExtension(name);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Stops at the first reader that reports errors; an empty map gives false.
	 */
	public boolean hasOpenTableErrors() {
		for (IDatasetReader datasetReader : datasets.values())
			if (datasetReader.hasErrors())
				return true;
		return false;
	}

	@Override
	protected void open(XFile gdbFile) throws GeodatabaseException {
		// Only the name suffix is checked before the driver is asked to open the directory.
		if (!gdbFile.getName().endsWith(".gdb"))
			throw new GeodatabaseException("development message: gdbFile must end with .gdb extesnions");

		database = DRIVER.openGeodatabase(XFile.getFile(gdbFile), false);
		// read uses the database field, so it must be assigned first; name is set only after read
		// returns without throwing.
		read();
		this.name = gdbFile.getName();
	}

	protected void read() throws GeodatabaseException {
		readDomains();
		read(IGeodatabase.ROOT, database.getDatasetTypes());
	}

	/**
	 * Feature datasets get no reader of their own: their children are queried with the same type
	 * list and registered under their own paths.
	 */
	private void read(String parentFeatureDatasetName, String[] datasetTypes) throws GeodatabaseException {
		for (String datasetType : datasetTypes) {
			String[] childDatasets = database.getChildDatasets(parentFeatureDatasetName, datasetType);
			for (String childDatasetName : childDatasets) {
				if ("Feature Dataset".equals(datasetType))
					read(childDatasetName, datasetTypes);
				else
					readDataset(datasetType, childDatasetName);
			}
		}
	}

	/**
	 * A domain whose definition fails to parse is logged and left out, and the rest are still
	 * read.
	 */
	private void readDomains() throws GeodatabaseException {
		for (String domainName : database.getDomains()) {
			try {
				String domainDefinition = database.getDomainDefinition(domainName);
				Domain domain = new Domain(domainDefinition);
				domains.put(domainName, domain);
			} catch (Exception e) {
				LOG.warning("failed to parse domain definition", e);
			}
		}
	}

	/**
	 * Relationships are resolved before the reader is built because every reader constructor takes
	 * the list.
	 */
	private void readDataset(String datasetType, String datasetName) throws GeodatabaseException {
		IDatasetReader datasetReader = null;
		IGeodatabase.DatasetType type = IGeodatabase.DatasetType.fromString(datasetType);
		List<RelationshipClassInfo> relationships = new ArrayList<RelationshipClassInfo>();

		// add relationships to lookup
		String[] relatedDatasets = database.getRelatedDatasets(datasetName, "DatasetsRelatedThrough",
				"Relationship Class");
		for (String relatedDataset : relatedDatasets) {
			// A relationship class can relate to both its source and its destination dataset, so
			// it may be met twice; the cached entry avoids parsing it again.
			RelationshipClassInfo relInfo = (RelationshipClassInfo) datasets.get(relatedDataset);

			if (relInfo == null)
				try {
					String relDatasetDefinition = database.getDatasetDefinition(relatedDataset, "Relationship Class");
					relInfo = RelationshipClassInfo.createFromXML(database, relDatasetDefinition);
				} catch (Exception ex) {
					// ignored, the relationship class is skipped
				}

			if (relInfo != null) {
				// Cached even when this dataset is only the destination, so the source dataset
				// finds it later without another parse.
				datasets.put(relatedDataset, relInfo);

				if (relInfo.getSourceDatasetPath().equals(datasetName))
					relationships.add(relInfo);
			}
		}

		// create readers based on the dataset type
		switch (type) {
		case TABLE:
			datasetReader = new TableReader(database, datasetName, relationships);
			break;
		case FEATURE_CLASS:
			datasetReader = new FeatureClassReader(database, datasetName, relationships);
			break;
		// Relationship classes get no reader here; they enter the map only through the lookup
		// above.
		case REL_CLASS:
			break;
		default:
			datasetReader = new DatasetReader(database, datasetName, type, relationships);
			break;
		}

		if (datasetReader != null)
			datasets.put(datasetName, datasetReader);
	}

	public static DatabaseReader create(XFile gdbFile) throws GeodatabaseException {
		return (DatabaseReader) DatabaseFactory.get().create(gdbFile, DatabaseReader.class);
	}

	public static void destroy(DatabaseReader reader) throws GeodatabaseException {
		DatabaseFactory.get().destroy(reader);
	}
}
