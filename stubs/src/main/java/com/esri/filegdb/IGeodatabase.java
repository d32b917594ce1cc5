/* Stand-in for the FileGDB API's com.esri.filegdb.IGeodatabase (Esri's API, not published): an open geodatabase. */
package com.esri.filegdb;

public interface IGeodatabase {

	/** Catalog path of the geodatabase root; dataset paths read like \FeatureDataset\FeatureClass. */
	String ROOT = "\\";

	/** Dataset types, named as the geodatabase names them. */
	enum DatasetType {
		FEATURE_DATASET("Feature Dataset"), FEATURE_CLASS("Feature Class"), TABLE("Table"), REL_CLASS("Relationship Class");

		private final String name;

		DatasetType(String name) {
			this.name = name;
		}

		/** The type of the given name, or null if unknown. */
		public static DatasetType fromString(String name) {
			for (DatasetType type : values())
				if (type.name.equals(name))
					return type;
			return null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Names of all dataset types. */
	String[] getDatasetTypes() throws GeodatabaseException;

	/** Paths of the datasets of the given type directly inside the parent (ROOT or a feature dataset). */
	String[] getChildDatasets(String parentPath, String datasetType) throws GeodatabaseException;

	/** Paths of the datasets of the given type related to the dataset: the relationship classes it takes part in. */
	String[] getRelatedDatasets(String path, String relType, String datasetType) throws GeodatabaseException;

	/** The definition XML of the dataset. */
	String getDatasetDefinition(String path, String datasetType) throws GeodatabaseException;

	/** Names of all attribute domains. */
	String[] getDomains() throws GeodatabaseException;

	/** The definition XML of the domain. */
	String getDomainDefinition(String domainName) throws GeodatabaseException;

	/**
	 * Creates the dataset that the definition XML describes inside the parent (ROOT or a feature dataset) and returns it
	 * opened if it is a table or feature class, else null. Domains of its fields are added to the geodatabase.
	 */
	ITable createTable(String definition, String parentPath) throws GeodatabaseException;

	/** Opens the table or feature class at the path (used by the dataset readers). */
	ITable openTable(String path) throws GeodatabaseException;

	void closeTable(ITable table) throws GeodatabaseException;
}
