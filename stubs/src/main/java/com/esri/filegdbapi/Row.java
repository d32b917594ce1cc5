/* Part of the stand-in for the FileGDB API (Esri's API, not published): a row of a Table, its values in field order. */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

final class Row implements IRow {

	private final Table table;

	final Object[] values;

	Row(Table table, Object[] values) {
		this.table = table;
		this.values = values;
	}

	private Object get(String field) throws GeodatabaseException {
		return values[table.index(field)];
	}

	private Object value(String field, Class<?> type) throws GeodatabaseException {
		Object value = get(field);
		if (!type.isInstance(value))
			throw new GeodatabaseException("Field '" + field + "' holds no " + type.getSimpleName() + " but " + value);
		return value;
	}

	private void set(String field, Object value) throws GeodatabaseException {
		int index = table.index(field);
		values[index] = table.fields.get(index).convert(value);
	}

	@Override
	public List<IFieldDef> getFields() {
		return new ArrayList<>(table.fields);
	}

	@Override
	public boolean isNull(String field) throws GeodatabaseException {
		return get(field) == null;
	}

	@Override
	public int getOID() throws GeodatabaseException {
		int oid = table.index(FieldType.esriFieldTypeOID);
		if (oid < 0 || values[oid] == null)
			throw new GeodatabaseException("The row has no object id");
		return (Integer) values[oid];
	}

	@Override
	public short getShort(String field) throws GeodatabaseException {
		return ((Number) value(field, Number.class)).shortValue();
	}

	@Override
	public int getInteger(String field) throws GeodatabaseException {
		return ((Number) value(field, Number.class)).intValue();
	}

	@Override
	public float getFloat(String field) throws GeodatabaseException {
		return ((Number) value(field, Number.class)).floatValue();
	}

	@Override
	public double getDouble(String field) throws GeodatabaseException {
		return ((Number) value(field, Number.class)).doubleValue();
	}

	@Override
	public String getString(String field) throws GeodatabaseException {
		return (String) value(field, String.class);
	}

	@Override
	public GregorianCalendar getDate(String field) throws GeodatabaseException {
		return (GregorianCalendar) ((GregorianCalendar) value(field, GregorianCalendar.class)).clone();
	}

	/** The shape; a null shape buffer if the row has none. */
	@Override
	public IShapeBuffer getGeometry() throws GeodatabaseException {
		int shape = table.index(FieldType.esriFieldTypeGeometry);
		if (shape < 0)
			throw new GeodatabaseException("The row has no shape field");
		return ShapeBuffer.wrap(values[shape] == null ? new byte[4] : ((byte[]) values[shape]).clone());
	}

	@Override
	public void setNull(String field) throws GeodatabaseException {
		set(field, null);
	}

	@Override
	public void setShort(String field, short value) throws GeodatabaseException {
		set(field, value);
	}

	@Override
	public void setInteger(String field, int value) throws GeodatabaseException {
		set(field, value);
	}

	@Override
	public void setFloat(String field, float value) throws GeodatabaseException {
		set(field, value);
	}

	@Override
	public void setDouble(String field, double value) throws GeodatabaseException {
		set(field, value);
	}

	@Override
	public void setString(String field, String value) throws GeodatabaseException {
		set(field, value);
	}

	@Override
	public void setDate(String field, GregorianCalendar value) throws GeodatabaseException {
		set(field, value == null ? null : Table.Field.calendar(value.toInstant()));
	}

	@Override
	public void setGeometry(IShapeBuffer shape) throws GeodatabaseException {
		int index = table.index(FieldType.esriFieldTypeGeometry);
		if (index < 0)
			throw new GeodatabaseException("The row has no shape field");
		values[index] = shape == null ? null : shape.shapeBuffer().clone();
	}

	@Override
	public IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType type, int numParts, int numPoints, int numCurves)
			throws GeodatabaseException {
		return ShapeBuffer.MultiPart.create(type, numParts, numPoints);
	}

	@Override
	public void close() {
		// the row holds no resources
	}
}
