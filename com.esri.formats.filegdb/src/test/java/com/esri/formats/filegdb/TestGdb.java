package com.esri.formats.filegdb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.corebounce.util.TextUtilities;

/** Writes a geodatabase in the text format of the FileGDB API stand-in (see com.esri.filegdbapi.Driver). */
final class TestGdb {
	private static final String NS = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:esri=\"http://www.esri.com/schemas/ArcGIS/10.1\"";

	final File dir;

	TestGdb(File dir) throws IOException {
		this.dir = dir;
		// Marks the folder as a geodatabase in this text format.
		write("gdb.txt", "FileGDB text format 1\n");
	}

	/** A table at the root, a feature class if geometry (e.g. Polygon) is given; fields "NAME Type, ..."; rows tab-separated. */
	TestGdb table(String name, String geometry, String fields, String... rows) throws IOException {
		StringBuilder xml = new StringBuilder("<esri:DataElement " + NS + " xsi:type=\"esri:DE" + (geometry == null ? "TableInfo" : "FeatureClassInfo")
				+ "\"><CatalogPath>\\" + name + "</CatalogPath><Name>" + name + "</Name><Fields><FieldArray>");
		StringBuilder header = new StringBuilder();
		// Fields are split on commas with optional whitespace; each must be "NAME Type" with
		// exactly one space.
		for (String field : fields.split(",\\s*")) {
			String[] nameType = field.split(" ");
			xml.append("<Field><Name>" + nameType[0] + "</Name><Type>esriFieldType" + nameType[1] + "</Type></Field>");
			header.append(header.length() == 0 ? "" : "\t").append(nameType[0]);
		}
		xml.append("</FieldArray></Fields>").append(geometry == null ? "" : "<ShapeType>esriGeometry" + geometry + "</ShapeType>");
		write("datasets/" + name + "/definition.xml", xml + "</esri:DataElement>");
		// The header row has the field names joined by tabs, and the rows follow as given.
		write("datasets/" + name + "/rows.txt", header + "\n" + String.join("\n", rows) + "\n");
		return this;
	}

	/** A relationship class from origin (key field) to destination (foreignKey field); cardinality e.g. OneToMany. */
	TestGdb relationship(String name, String cardinality, String origin, String key, String destination, String foreignKey) throws IOException {
		write("datasets/" + name + "/definition.xml", "<esri:DataElement " + NS + " xsi:type=\"esri:DERelationshipClassInfo\"><CatalogPath>\\" + name
				+ "</CatalogPath><Name>" + name + "</Name><Cardinality>esriRelCardinality" + cardinality + "</Cardinality><OriginClassNames><Name>" + origin
				+ "</Name></OriginClassNames><DestinationClassNames><Name>" + destination + "</Name></DestinationClassNames><OriginClassKeys>"
				+ "<RelationshipClassKey><ObjectKeyName>" + key + "</ObjectKeyName><KeyRole>esriRelKeyRoleOriginPrimary</KeyRole></RelationshipClassKey>"
				+ "<RelationshipClassKey><ObjectKeyName>" + foreignKey + "</ObjectKeyName><KeyRole>esriRelKeyRoleOriginForeign</KeyRole></RelationshipClassKey>"
				+ "</OriginClassKeys></esri:DataElement>");
		return this;
	}

	/** The hex shape buffer of a polygon (type 5) of rings given as x, y pairs, each closed here. */
	static String polygon(double[]... rings) {
		int points = 0;
		// Each ring gets one extra point to close it.
		for (double[] r : rings)
			points += r.length / 2 + 1;
		// 44 bytes = type 4 + box 32 + part count 4 + point count 4; then 4 bytes per ring start
		// and 16 per point. For example, one 4-point ring gives 5 points, so 44 + 4 + 80 = 128
		// bytes.
		ByteBuffer b = box(buffer(44 + 4 * rings.length + 16 * points).putInt(5), 2, rings).putInt(rings.length).putInt(points);
		// Start indices advance by the ring size including its closing point, e.g. 0, 5 for two
		// 4-point rings.
		for (int i = 0, first = 0; i < rings.length; first += rings[i++].length / 2 + 1)
			b.putInt(first);
		for (double[] r : rings) {
			for (double v : r)
				b.putDouble(v);
			b.putDouble(r[0]).putDouble(r[1]);
		}
		return TextUtilities.toHex(b.array());
	}

	/** A multipatch shape buffer (type 32) of parts given as x, y, z triples, with their part types. */
	static byte[] multipatch(int[] types, double[]... parts) {
		int points = 0;
		for (double[] p : parts)
			points += p.length / 3;
		// 8 bytes per part are its start and its type; 24 bytes per point are x, y and z; 16 more
		// bytes hold the z range.
		ByteBuffer b = box(buffer(44 + 8 * parts.length + 24 * points + 16).putInt(32), 3, parts).putInt(parts.length).putInt(points);
		for (int i = 0, first = 0; i < parts.length; first += parts[i++].length / 3)
			b.putInt(first);
		// types needs one entry per part, or the buffer is left short or overflows.
		for (int t : types)
			b.putInt(t);
		for (double[] p : parts)
			for (int i = 0; i < p.length; i += 3)
				b.putDouble(p[i]).putDouble(p[i + 1]);
		// The z range is written as 0, 0, not as the actual minimum and maximum.
		b.putDouble(0).putDouble(0);
		for (double[] p : parts)
			for (int i = 2; i < p.length; i += 3)
				b.putDouble(p[i]);
		return b.array();
	}

	/** Puts the x, y extent of the points (tuples of the given size). */
	private static ByteBuffer box(ByteBuffer b, int tuple, double[]... parts) {
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] p : parts)
			for (int i = 0; i < p.length; i += tuple)
				for (int c = 0; c < 4; c++)
					box[c] = c < 2 ? Math.min(box[c], p[i + c]) : Math.max(box[c], p[i + c - 2]);
		for (double v : box)
			b.putDouble(v);
		return b;
	}

	private static ByteBuffer buffer(int size) {
		// Shape buffers are little-endian.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void write(String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
