package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IRow;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.lang.cga.CGABackendInfo;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.corebounce.collections.Tuple2;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;

public class FieldHandler {
	private static final Log LOG = Activator.getDefault().log;

	protected static final String RELATED_DATASET_ATTRIBUTE_PREFIX_DELIMITER = "_";

	/**
	 * Builds the attribute name of a related field as "destinationDatasetName" + delimiter + "field".
	 */
	public static String relatedFieldToAttributeName(RelationshipClassInfo relInfo, String relFieldName) {
		// With destination name Owners and field NAME the result is Owners_NAME, which
		// attributeNameToRelatedField splits back.
		StringBuilder builder = new StringBuilder();

		builder.append(DatasetReader.getName(relInfo.getDestinationDatasetPath()));
		builder.append(RELATED_DATASET_ATTRIBUTE_PREFIX_DELIMITER);
		builder.append(relFieldName);
		return builder.toString();
	}

	/**
	 * Splits an attribute name at the first delimiter into the related dataset path and the field name.
	 * 
	 * @param attributeName
	 * @return the related dataset path (null if not related) and the field name
	 */
	public static Tuple2<String, String> attributeNameToRelatedField(String attributeName) {
		// check for related
		final int index = attributeName.indexOf(RELATED_DATASET_ATTRIBUTE_PREFIX_DELIMITER);

		// still could be not related :-)
		if (index > -1) {
			// the part before the delimiter is the related dataset name
			String datasetPath = DatasetReader.createPath(attributeName.substring(0, index));
			// Any first underscore counts: Owners_NAME gives the path for Owners and NAME, and
			// LAND_USE likewise gives LAND and USE.
			String related = attributeName.substring(index + RELATED_DATASET_ATTRIBUTE_PREFIX_DELIMITER.length());
			return new Tuple2<String, String>(datasetPath, related);
		}
		// No delimiter means no related dataset, so the path is null and the name is kept whole.
		return new Tuple2<String, String>(null, attributeName);
	}

	/**
	 * Booleans have no field type here, so cgaToGDB stores them as small integers 1 and 0.
	 */
	protected static final Short SHORT_FALSE = 0;
	protected static final Short SHORT_TRUE = 1;

	protected static Object getGDBValue(IRow row, String fieldName, IFieldInfo.FieldType fieldType) throws GeodatabaseException {
		// Checked first, so the typed getters below are never called on a null field.
		if (row.isNull(fieldName))
			return null;
		switch (fieldType) {
		case esriFieldTypeOID:
			// The OID comes from the row itself, not from fieldName.
			return row.getOID();
		case esriFieldTypeSmallInteger:
			return row.getShort(fieldName);
		case esriFieldTypeInteger:
			return row.getInteger(fieldName);
		case esriFieldTypeSingle:
			return row.getFloat(fieldName);
		case esriFieldTypeDouble:
			return row.getDouble(fieldName);
		case esriFieldTypeString:
			return row.getString(fieldName);
		case esriFieldTypeDate:
			// Dates leave as GMT text, which gdbToCGA passes on as a string and cgaToGDB parses
			// back.
			return TextUtilities.toGMTString(row.getDate(fieldName).getTime());
		default:
			// Any other field type reads as null, the same as a null field.
			return null;
		}
	}

	/** time zone used for exported dates */
	private static TimeZone UTC = TimeZone.getTimeZone("UTC");

	protected static void putGDBValue(IRow row, String fieldName, IFieldInfo.FieldType fieldType, Object value) throws GeodatabaseException {
		// Null is written as a field null whatever the field type.
		if (value == null) {
			row.setNull(fieldName);
		} else {
			switch (fieldType) {
			case esriFieldTypeSmallInteger:
				assert (value instanceof Short);
				row.setShort(fieldName, (Short) value);
				break;
			case esriFieldTypeInteger:
				assert (value instanceof Integer);
				row.setInteger(fieldName, (Integer) value);
				break;
			case esriFieldTypeSingle:
				assert (value instanceof Float);
				row.setFloat(fieldName, (Float) value);
				break;
			case esriFieldTypeDouble:
				assert (value instanceof Double);
				row.setDouble(fieldName, (Double) value);
				break;
			case esriFieldTypeString:
				assert (value instanceof String);
				// Strings go through ensureStringAttributeLength before they are written.
				String stringValue = AbstractSchemaGenerator.ensureStringAttributeLength((String) value);
				row.setString(fieldName, stringValue);
				break;
			case esriFieldTypeDate:
				// Expects the UTC GregorianCalendar that cgaToGDB builds for date fields.
				assert (value instanceof GregorianCalendar);
				row.setDate(fieldName, (GregorianCalendar) value);
				break;
			default:
				// Unknown types are logged and not written; no exception is thrown.
				LOG.severe("Cannot write unknown gdb value: " + value);
			}
		}
	}

	protected static Object gdbToCGA(IFieldInfo.FieldType fieldType, Object value) {
		if (value == null) {
			switch (fieldType) {
			case esriFieldTypeOID:
			case esriFieldTypeSmallInteger:
			case esriFieldTypeInteger:
			case esriFieldTypeSingle:
			case esriFieldTypeDouble:
				// These NaN and marker values are the ones cgaToGDB turns back into null.
				return Double.NaN;
			case esriFieldTypeString:
			case esriFieldTypeDate:
				return "\ue000";
			default:
				assert (false);
			}
		} else {
			switch (fieldType) {
			case esriFieldTypeSmallInteger:
				assert (value instanceof Short);
				// For example Short 7 becomes 7.0; every numeric type reaches CGA as a double.
				return ((Short) value).doubleValue();
			case esriFieldTypeInteger:
			case esriFieldTypeOID:
				assert (value instanceof Integer);
				return ((Integer) value).doubleValue();
			case esriFieldTypeSingle:
				assert (value instanceof Float);
				return ((Float) value).doubleValue();
			case esriFieldTypeDouble:
				assert (value instanceof Double);
				return (Double) value;
			case esriFieldTypeString:
			case esriFieldTypeDate:
				// Date values arrive here as the GMT strings produced by getGDBValue.
				assert (value instanceof String);
				return (String) value;
			default:
				assert (false);
			}
		}
		// Reached only by the assert(false) branches when assertions are disabled.
		return null;
	}

	public static Object cgaToGDB(FieldMetadata metadata, Object value, CGABackendInfo.SimpleType type) {
		assert (value != null);

		final Class<?> valueClass = value.getClass();

		// Arrays convert element by element with the same metadata, and the result is always an
		// Object[], even for primitive input arrays.
		if (valueClass.isArray()) {
			final int length = Array.getLength(value);
			final Object[] array = new Object[length];

			for (int i = 0; i < length; ++i)
				array[i] = cgaToGDB(metadata, ArrayUtilities.get(value, i), type);

			return array;
		}

		// With metadata the value is narrowed to the field's declared type; without it, only the
		// null markers and booleans are translated.
		if (metadata != null) {
			if (value instanceof Double) {
				final Double dbl = (Double) value;

				if (dbl.isNaN()) {
					return null;
				}

				switch (metadata.getType()) {
				case esriFieldTypeSmallInteger:
					// Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2; the cast wraps
					// out-of-range values, so 40000.0 gives -25536.
					return (short) Math.round(dbl);
				case esriFieldTypeInteger:
				case esriFieldTypeOID:
					return (int) Math.round(dbl);
				case esriFieldTypeSingle:
					// Narrowing to float drops precision, so 0.1 is stored as the nearest float.
					return (float) (double) dbl;
				case esriFieldTypeDouble:
					return dbl;
				default:
					// A Double aimed at a string or date field is rejected here.
					throw new IllegalArgumentException("Object attribute value is not compatible with field type");
				}
			} else if (value instanceof String) {
				final String str = (String) value;

				if ("\ue000".equals(str)) {
					return null;
				}

				switch (metadata.getType()) {
				case esriFieldTypeString:
					return str;
				case esriFieldTypeDate:
					Date date = null;
					try {
						// A parse failure falls back to Date(0) with a warning instead of failing
						// the export.
						date = TextUtilities.fromGMTString(str);
					} catch (ParseException e) {
						date = new Date(0);
						LOG.warning("Using fallback date value: " + date, e);
					}
					// The calendar uses UTC so the stored date matches the GMT text it came from.
					GregorianCalendar calendar = new GregorianCalendar(UTC);
					calendar.setTime(date);
					return calendar;
				default:
					throw new IllegalArgumentException("Object attribute value is not compatible with field type");
				}
			} else if (value instanceof Boolean) {
				// Booleans become Short 1 or 0 whatever the field's declared type.
				return ((Boolean) value).booleanValue() ? SHORT_TRUE : SHORT_FALSE;
			} else {
				throw new IllegalArgumentException("Unsupported cga value type for FileGDB export: " + value);
			}
		} else {
			if (value instanceof Double) {
				final Double dbl = (Double) value;
				// NaN maps to null; any other Double passes through unchanged.
				return dbl.isNaN() ? null : dbl;
			} else if (value instanceof String) {
				return "\ue000".equals(value) ? null : value;
			} else if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue() ? SHORT_TRUE : SHORT_FALSE;
			} else {
				throw new IllegalArgumentException("Unsupported cga value type for FileGDB export: " + value);
			}
		}
	}

}
