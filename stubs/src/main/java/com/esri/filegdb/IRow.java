/* Stand-in for the FileGDB API's com.esri.filegdb.IRow (Esri's API, not published): one row of a table, values by field name. */
package com.esri.filegdb;

import java.util.GregorianCalendar;
import java.util.List;

public interface IRow {

	List<IFieldDef> getFields() throws GeodatabaseException;

	boolean isNull(String field) throws GeodatabaseException;

	int getOID() throws GeodatabaseException;

	short getShort(String field) throws GeodatabaseException;

	int getInteger(String field) throws GeodatabaseException;

	float getFloat(String field) throws GeodatabaseException;

	double getDouble(String field) throws GeodatabaseException;

	String getString(String field) throws GeodatabaseException;

	GregorianCalendar getDate(String field) throws GeodatabaseException;

	/** The shape; point shapes are {@link IPointShapeBuffer}s, polylines and polygons {@link IMultiPartShapeBuffer}s. */
	IShapeBuffer getGeometry() throws GeodatabaseException;

	void setNull(String field) throws GeodatabaseException;

	void setShort(String field, short value) throws GeodatabaseException;

	void setInteger(String field, int value) throws GeodatabaseException;

	void setFloat(String field, float value) throws GeodatabaseException;

	void setDouble(String field, double value) throws GeodatabaseException;

	void setString(String field, String value) throws GeodatabaseException;

	void setDate(String field, GregorianCalendar value) throws GeodatabaseException;

	void setGeometry(IShapeBuffer shape) throws GeodatabaseException;

	/** A new, zeroed polyline or polygon shape buffer of the given size, to fill and pass to {@link #setGeometry}. */
	IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType type, int numParts, int numPoints, int numCurves)
			throws GeodatabaseException;

	void close();
}
