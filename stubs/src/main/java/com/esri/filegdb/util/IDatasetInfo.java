/* Stand-in for the FileGDB API's com.esri.filegdb.util.IDatasetInfo (Esri's API, not published): a dataset known by its catalog path. */
package com.esri.filegdb.util;

public interface IDatasetInfo {

	/** The catalog path, e.g. \FeatureDataset\FeatureClass. */
	String getPath();
}
