/* Stand-in for the FileGDB API's com.esri.filegdb.util.IDatasetReader (Esri's API, not published): what is known of a dataset of an open geodatabase. */
package com.esri.filegdb.util;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ITable;
import com.procedural.coords.CoordSys;

import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.C3DBoundingBox;

public interface IDatasetReader extends IDatasetInfo {

	/** The last part of the path. */
	String getName();

	IGeodatabase.DatasetType getType();

	/** esriGeometryNull for datasets without shapes. */
	IShapeBuffer.GeometryType getGeometryType();

	/** The fields by name, or null for datasets without fields. */
	Map<String, FieldMetadata> getFields();

	int getRowCount();

	/** Extent of the shapes: minX, minY, minZ, maxX, maxY, maxZ in {@link C3DBoundingBox#ext}, Zs NaN if unknown. */
	C3DBoundingBox getBoundingBox();

	/** The coordinate system of the spatial reference's WKID, else the null projection. */
	CoordSys getCoordSys();

	/** The relationship classes whose origin this dataset is. */
	List<RelationshipClassInfo> getRelationships();

	/** Whether reading the dataset failed. */
	boolean hasErrors();

	/** Whether the dataset holds features to import: a feature class that was read without errors and has rows. */
	boolean isValid();

	ITable openDataset() throws GeodatabaseException;

	/** Adds records (Object[]) describing the dataset to the list, for {@link TableReader#getFromModel}. */
	void addToModel(List<?> target);
}
