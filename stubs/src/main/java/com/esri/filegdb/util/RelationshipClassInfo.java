/* Stand-in for the FileGDB API's com.esri.filegdb.util.RelationshipClassInfo (Esri's API, not published): a relationship class between an origin and a destination dataset. */
package com.esri.filegdb.util;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class RelationshipClassInfo extends DatasetReader {

	public enum Cardinality {
		ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
	}

	private String sourceDatasetPath, destinationDatasetPath, primaryKey, foreignKey;

	private Cardinality cardinality = Cardinality.ONE_TO_MANY;

	private RelationshipClassInfo(IGeodatabase database, String path) {
		super(path, IGeodatabase.DatasetType.REL_CLASS, database, new ArrayList<>());
	}

	/** Reads a relationship class definition (DERelationshipClassInfo) of the geodatabase. */
	public static RelationshipClassInfo createFromXML(IGeodatabase database, String definition) throws GeodatabaseException {
		Element root = parse(definition);
		String path = Xml.text(root, "CatalogPath");
		RelationshipClassInfo info = new RelationshipClassInfo(database, path == null ? createPath(Xml.text(root, "Name")) : path);
		info.read(root);
		info.sourceDatasetPath = info.find(IGeodatabase.ROOT, Xml.text(Xml.child(root, "OriginClassNames"), "Name"));
		info.destinationDatasetPath = info.find(IGeodatabase.ROOT, Xml.text(Xml.child(root, "DestinationClassNames"), "Name"));
		for (Element key : Xml.children(Xml.child(root, "OriginClassKeys"), "RelationshipClassKey"))
			if ("esriRelKeyRoleOriginPrimary".equals(Xml.text(key, "KeyRole")))
				info.primaryKey = Xml.text(key, "ObjectKeyName");
			else if ("esriRelKeyRoleOriginForeign".equals(Xml.text(key, "KeyRole")))
				info.foreignKey = Xml.text(key, "ObjectKeyName");
		String cardinality = Xml.text(root, "Cardinality");
		for (Cardinality c : Cardinality.values())
			if (c.name().replace("_", "").equalsIgnoreCase(cardinality == null ? "" : cardinality.replace("esriRelCardinality", "")))
				info.cardinality = c;
		if (info.sourceDatasetPath == null || info.destinationDatasetPath == null || info.primaryKey == null || info.foreignKey == null)
			throw new GeodatabaseException("Incomplete relationship class " + info.path);
		return info;
	}

	/** The path of the dataset given by name or path, searched from the parent down. */
	private String find(String parent, String nameOrPath) throws GeodatabaseException {
		for (String type : database.getDatasetTypes())
			for (String child : database.getChildDatasets(parent, type)) {
				String found = child.equals(nameOrPath) || getName(child).equals(nameOrPath) ? child
						: IGeodatabase.DatasetType.FEATURE_DATASET.toString().equals(type) ? find(child, nameOrPath) : null;
				if (found != null)
					return found;
			}
		return null;
	}

	/** Stores the relationship class in the map under its name, for {@link #createFromModel}. */
	public void addToModel(Map<String, List<?>> target) {
		target.put(getName(), new ArrayList<>(List.of(path, sourceDatasetPath, destinationDatasetPath, primaryKey, foreignKey, cardinality.name())));
	}

	/** The relationship class stored by {@link #addToModel(Map)} under the name. */
	public static RelationshipClassInfo createFromModel(Map<String, List<?>> source, String name) {
		List<?> stored = source.get(name);
		RelationshipClassInfo info = new RelationshipClassInfo(null, (String) stored.get(0));
		info.sourceDatasetPath = (String) stored.get(1);
		info.destinationDatasetPath = (String) stored.get(2);
		info.primaryKey = (String) stored.get(3);
		info.foreignKey = (String) stored.get(4);
		info.cardinality = Cardinality.valueOf((String) stored.get(5));
		return info;
	}

	/** Path of the origin dataset. */
	public String getSourceDatasetPath() {
		return sourceDatasetPath;
	}

	/** Path of the destination dataset. */
	public String getDestinationDatasetPath() {
		return destinationDatasetPath;
	}

	/** The key field of the origin. */
	public String getPrimaryKey() {
		return primaryKey;
	}

	/** The field of the destination that holds the origin's key. */
	public String getForeignKey() {
		return foreignKey;
	}

	public Cardinality getCardinality() {
		return cardinality;
	}
}
