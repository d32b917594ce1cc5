/* Stand-in for the FileGDB API's com.esri.filegdb.util.TableDefinition (Esri's API, not published): writes the definition XML of new feature classes and fields. */
package com.esri.filegdb.util;

import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ISpatialReferenceInfo;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A feature class with an OBJECTID and a SHAPE field (with Zs) in the spatial reference. */
public class TableDefinition {

	public static final String OBJECTID = "OBJECTID";

	private static final String SHAPE = "SHAPE";

	private final String path;

	private final IShapeBuffer.GeometryType geometryType;

	private final ISpatialReferenceInfo spatialReference;

	public TableDefinition(String path, IShapeBuffer.GeometryType geometryType, ISpatialReferenceInfo spatialReference) {
		this.path = path;
		this.geometryType = geometryType;
		this.spatialReference = spatialReference;
	}

	/** The DEFeatureClassInfo XML. */
	@Override
	public String toString() {
		Element root = root("esri:DataElement", "esri:DEFeatureClassInfo");
		Xml.add(root, "CatalogPath", path);
		Xml.add(root, "Name", DatasetReader.getName(path));
		Xml.add(root, "DatasetType", "esriDTFeatureClass");
		Xml.add(root, "HasOID", "true");
		Xml.add(root, "OIDFieldName", OBJECTID);
		Element fields = Xml.addTyped(Xml.addTyped(root, "Fields", "esri:Fields"), "FieldArray", "esri:ArrayOfField");
		field(fields, OBJECTID, OBJECTID, IFieldInfo.FieldType.esriFieldTypeOID, 4, null, false);
		Element shape = field(fields, SHAPE, SHAPE, IFieldInfo.FieldType.esriFieldTypeGeometry, 0, null, true);
		Element geometryDef = Xml.addTyped(shape, "GeometryDef", "esri:GeometryDef");
		Xml.add(geometryDef, "GeometryType", geometryType.toEsriName());
		Xml.add(geometryDef, "HasM", "false");
		Xml.add(geometryDef, "HasZ", "true");
		spatialReference(geometryDef);
		Xml.add(root, "AliasName", DatasetReader.getName(path));
		Xml.add(root, "FeatureType", "esriFTSimple");
		Xml.add(root, "ShapeType", geometryType.toEsriName());
		Xml.add(root, "ShapeFieldName", SHAPE);
		Xml.add(root, "HasM", "false");
		Xml.add(root, "HasZ", "true");
		spatialReference(root);
		return write(root);
	}

	private void spatialReference(Element parent) {
		String wkt = spatialReference.getSRText();
		Element element = Xml.addTyped(parent, "SpatialReference", wkt.isEmpty() ? "esri:UnknownCoordinateSystem"
				: wkt.startsWith("GEOGCS") ? "esri:GeographicCoordinateSystem" : "esri:ProjectedCoordinateSystem");
		if (!wkt.isEmpty())
			Xml.add(element, "WKT", wkt);
		if (spatialReference.getAuthSRID() > 0)
			Xml.add(element, "WKID", String.valueOf(spatialReference.getAuthSRID()));
	}

	/** The XML of a field for {@link com.esri.filegdb.ITable#addField}. */
	public static String createFieldDefinition(String name, String alias, IFieldInfo.FieldType type, int length, Domain domain,
			boolean nullable) {
		return write(fill(root("esri:Field", "esri:Field"), name, alias, type, length, domain, nullable));
	}

	private static Element root(String tag, String xsiType) {
		Document document = Xml.newDocument();
		Element root = Xml.declare((Element) document.appendChild(document.createElement(tag)));
		root.setAttribute("xsi:type", xsiType);
		return root;
	}

	private static Element field(Element parent, String name, String alias, IFieldInfo.FieldType type, int length, Domain domain,
			boolean nullable) {
		return fill(Xml.addTyped(parent, "Field", "esri:Field"), name, alias, type, length, domain, nullable);
	}

	private static Element fill(Element field, String name, String alias, IFieldInfo.FieldType type, int length, Domain domain,
			boolean nullable) {
		Xml.add(field, "Name", name);
		Xml.add(field, "Type", type.name());
		Xml.add(field, "IsNullable", String.valueOf(nullable));
		Xml.add(field, "Length", String.valueOf(length));
		Xml.add(field, "AliasName", alias == null ? name : alias);
		if (domain != null)
			domain.toDOM(field);
		return field;
	}

	private static String write(Element element) {
		try {
			return Xml.write(element, true);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
