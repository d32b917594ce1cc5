/* Stand-in for the FileGDB API's com.esri.filegdb.util.TableReader (Esri's API, not published): a table of a geodatabase, or a dataset as stored in a scene. */
package com.esri.filegdb.util;

import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.IFieldInfo.FieldType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TableReader extends DatasetReader {

	public TableReader(IGeodatabase database, String path, List<RelationshipClassInfo> relationships) {
		super(database, path, IGeodatabase.DatasetType.TABLE, relationships);
	}

	private TableReader(Object[] dataset) {
		super((String) dataset[0], IGeodatabase.DatasetType.valueOf((String) dataset[2]), null, new ArrayList<>());
		alias = (String) dataset[1];
		geometryType = GeometryType.valueOf((String) dataset[3]);
		rowCount = (Integer) dataset[4];
	}

	/** The dataset that {@link IDatasetReader#addToModel} stored: path, alias, types, row count and fields. */
	public static DatasetReader getFromModel(List<?> records) {
		TableReader reader = new TableReader((Object[]) records.get(0));
		if (records.size() > 1)
			reader.fields = new LinkedHashMap<>();
		for (Object record : records.subList(1, records.size())) {
			Object[] f = (Object[]) record;
			reader.fields.put((String) f[0], new FieldMetadata((String) f[0], (String) f[1], FieldType.valueOf((String) f[2]), (Integer) f[3], null));
		}
		return reader;
	}
}
