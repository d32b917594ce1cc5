/* Stand-in for the FileGDB API's com.esri.filegdb.util.DatasetReader (Esri's API, not published): reads what a dataset is from its definition and rows. */
package com.esri.filegdb.util;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.ITable;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DatasetReader implements IDatasetReader {

	protected final IGeodatabase database;

	protected final String path;

	protected final IGeodatabase.DatasetType type;

	protected final List<RelationshipClassInfo> relationships;

	protected String alias;

	protected GeometryType geometryType = GeometryType.esriGeometryNull;

	protected Map<String, FieldMetadata> fields;

	protected int rowCount;

	protected double[] extent;

	protected CoordSys coordSys = CoordSysFactory.getNullProjection();

	protected String error;

	/** Reads the dataset; failures are kept, see {@link #hasErrors()}. */
	public DatasetReader(IGeodatabase database, String path, IGeodatabase.DatasetType type, List<RelationshipClassInfo> relationships) {
		this(path, type, database, relationships);
		try {
			read(parse(database.getDatasetDefinition(path, type.toString())));
			if (type == IGeodatabase.DatasetType.TABLE || type == IGeodatabase.DatasetType.FEATURE_CLASS)
				readRows();
		} catch (GeodatabaseException e) {
			error = e.getMessage();
		}
	}

	/** A reader that has not read anything yet. */
	DatasetReader(String path, IGeodatabase.DatasetType type, IGeodatabase database, List<RelationshipClassInfo> relationships) {
		this.database = database;
		this.path = path;
		this.type = type;
		this.relationships = relationships;
		this.alias = getName(path);
	}

	static Element parse(String definition) throws GeodatabaseException {
		try {
			return Xml.parse(definition);
		} catch (SAXException | IOException e) {
			throw new GeodatabaseException("Invalid definition XML: " + e.getMessage());
		}
	}

	/** Reads alias, fields, geometry type and coordinate system from the definition. */
	void read(Element definition) throws GeodatabaseException {
		String alias = Xml.text(definition, "AliasName");
		if (alias != null && !alias.isEmpty())
			this.alias = alias;
		Element fieldArray = Xml.child(Xml.child(definition, "Fields"), "FieldArray");
		if (fieldArray != null) {
			fields = new LinkedHashMap<>();
			for (Element field : Xml.children(fieldArray, "Field")) {
				String name = Xml.text(field, "Name"), fieldAlias = Xml.text(field, "AliasName"), length = Xml.text(field, "Length");
				Element domain = Xml.child(field, "Domain");
				try {
					fields.put(name, new FieldMetadata(name, fieldAlias == null || fieldAlias.isEmpty() ? name : fieldAlias,
							FieldType.valueOf(Xml.text(field, "Type")), length == null ? 0 : Integer.parseInt(length),
							domain == null ? null : new Domain(domain)));
				} catch (RuntimeException e) {
					throw new GeodatabaseException("Invalid definition of field '" + name + "' of " + path);
				}
			}
		}
		String shapeType = Xml.text(definition, "ShapeType");
		for (GeometryType geometry : GeometryType.values())
			if (geometry.toEsriName().equals(shapeType))
				geometryType = geometry;
		Element reference = (Element) definition.getElementsByTagName("SpatialReference").item(0);
		String wkid = Xml.text(reference, "LatestWKID") != null ? Xml.text(reference, "LatestWKID") : Xml.text(reference, "WKID");
		if (wkid != null)
			try {
				coordSys = CoordSysFactory.fromEPSG(Integer.parseInt(wkid));
			} catch (ProjectionException | NumberFormatException e) {
				coordSys = CoordSysFactory.getNullProjection();
			}
	}

	/** Counts the rows and gets the extent of their shapes. */
	private void readRows() throws GeodatabaseException {
		ITable table = openDataset();
		try {
			IEnumRows rows = table.search("*", "", true);
			while (rows.next() != null)
				rowCount++;
			rows.close();
			IEnvelope env = table.getExtent();
			if (!Double.isNaN(env.xMin()))
				extent = new double[] { env.xMin(), env.yMin(), env.zMin(), env.xMax(), env.yMax(), env.zMax() };
		} finally {
			closeDataset(table);
		}
	}

	/** The last part of a catalog path. */
	public static String getName(String path) {
		return path.substring(path.lastIndexOf('\\') + 1);
	}

	/** The catalog path of a dataset named in the geodatabase root. */
	public static String createPath(String name) {
		return IGeodatabase.ROOT + name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return getName(path);
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public IGeodatabase.DatasetType getType() {
		return type;
	}

	@Override
	public GeometryType getGeometryType() {
		return geometryType;
	}

	@Override
	public Map<String, FieldMetadata> getFields() {
		return fields;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		if (extent != null)
			System.arraycopy(extent, 0, box.ext, 0, 6);
		return box;
	}

	@Override
	public CoordSys getCoordSys() {
		return coordSys;
	}

	/** The authority code of the coordinate system, e.g. EPSG:32632. */
	public String getCoordSysAuthority() {
		return coordSys.getCode() == null || coordSys.getCode().isEmpty() ? "" : "EPSG:" + coordSys.getCode();
	}

	public String getCoordSysDescription() {
		return coordSys.getPeTitle();
	}

	@Override
	public List<RelationshipClassInfo> getRelationships() {
		return relationships;
	}

	@Override
	public boolean hasErrors() {
		return error != null;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public ITable openDataset() throws GeodatabaseException {
		if (database == null)
			throw new GeodatabaseException("The dataset " + path + " is not in an open geodatabase");
		return database.openTable(path);
	}

	public void closeDataset(ITable table) throws GeodatabaseException {
		database.closeTable(table);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void addToModel(List<?> target) {
		List<Object[]> records = (List<Object[]>) target;
		records.add(new Object[] { path, alias, type.name(), geometryType.name(), rowCount });
		if (fields != null)
			for (FieldMetadata f : fields.values())
				records.add(new Object[] { f.getName(), f.getAlias(), f.getType().name(), f.getLength() });
	}

	@Override
	public String toString() {
		return path + (error == null ? "" : " (" + error + ")");
	}
}
