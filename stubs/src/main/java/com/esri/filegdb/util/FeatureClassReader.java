/* Stand-in for the FileGDB API's com.esri.filegdb.util.FeatureClassReader (Esri's API, not published): a feature class of a geodatabase. */
package com.esri.filegdb.util;

import com.esri.filegdb.IGeodatabase;

import java.util.List;

public class FeatureClassReader extends DatasetReader {

	public FeatureClassReader(IGeodatabase database, String path, List<RelationshipClassInfo> relationships) {
		super(database, path, IGeodatabase.DatasetType.FEATURE_CLASS, relationships);
	}

	@Override
	public boolean isValid() {
		return !hasErrors() && getRowCount() > 0;
	}
}
