/* Part of the stand-in for the FileGDB API (Esri's API, not published): a table or feature class in the text format the Driver describes. */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class Table implements ITable {

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|<=|>=|[=<>]|[^\\s=<>!']+)\\s*");

	final Geodatabase gdb;

	private final String path;

	private final Element definition;

	final List<Field> fields = new ArrayList<>();

	private final List<Object[]> rows = new ArrayList<>();

	private int nextOid = 1;

	private boolean loadOnly, writeLock;

	Table(Geodatabase gdb, String path, Element definition) throws GeodatabaseException {
		this.gdb = gdb;
		this.path = path;
		this.definition = definition;
		for (Element field : Xml.children(Xml.child(Xml.child(definition, "Fields"), "FieldArray"), "Field"))
			fields.add(new Field(field));
		File file = file("rows.txt");
		if (!file.exists())
			return;
		int[] columns = null;
		for (String line : Geodatabase.read(file).split("\r?\n")) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] cells = line.split("\t", -1);
			if (columns == null) {
				columns = new int[cells.length];
				for (int i = 0; i < cells.length; i++)
					columns[i] = index(cells[i]);
				continue;
			}
			Object[] row = new Object[fields.size()];
			for (int i = 0; i < Math.min(cells.length, columns.length); i++)
				row[columns[i]] = fields.get(columns[i]).decode(cells[i]);
			add(row);
		}
	}

	private File file(String name) {
		return new File(gdb.folder(path), name);
	}

	int index(String field) throws GeodatabaseException {
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).name.equalsIgnoreCase(field))
				return i;
		throw new GeodatabaseException("No field '" + field + "' in " + path);
	}

	/** Index of the field of the type, or -1. */
	int index(FieldType type) {
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).type == type)
				return i;
		return -1;
	}

	private void add(Object[] row) {
		int oid = index(FieldType.esriFieldTypeOID);
		if (oid >= 0 && row[oid] != null)
			nextOid = Math.max(nextOid, (Integer) row[oid] + 1);
		rows.add(row);
	}

	private String line(Object[] row) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < row.length; i++)
			line.append(i == 0 ? "" : "\t").append(fields.get(i).encode(row[i]));
		return line.append('\n').toString();
	}

	/** Writes rows.txt anew. */
	void save() throws GeodatabaseException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.size(); i++)
			text.append(i == 0 ? "" : "\t").append(fields.get(i).name);
		text.append('\n');
		rows.forEach(row -> text.append(line(row)));
		Geodatabase.write(file("rows.txt"), text.toString());
	}

	/**
	 * Unlike the FileGDB API, this stub ignores subfields and recycling: each row found carries
	 * every field as a fresh copy. The API would limit a row to the listed subfields and, with
	 * recycling on, reuse one row object.
	 */
	@Override
	public IEnumRows search(String subfields, String whereClause, IEnvelope envelope, boolean recycling) throws GeodatabaseException {
		Predicate<Object[]> where = where(whereClause);
		int shape = index(FieldType.esriFieldTypeGeometry);
		List<Object[]> found = new ArrayList<>();
		for (Object[] row : rows)
			if (where.test(row) && (envelope == null || ((Envelope) envelope).intersects(extent(row, shape))))
				found.add(row.clone());
		Iterator<Object[]> it = found.iterator();
		return new IEnumRows() {
			@Override
			public IRow next() {
				return it.hasNext() ? new Row(Table.this, it.next()) : null;
			}

			@Override
			public List<IFieldDef> getFields() {
				return new ArrayList<>(fields);
			}

			@Override
			public void close() {
				// the rows are in memory: nothing to release
			}
		};
	}

	@Override
	public IEnumRows search(String subfields, String whereClause, boolean recycling) throws GeodatabaseException {
		return search(subfields, whereClause, null, recycling);
	}

	/** The extent of the row's shape, null without a (readable) shape. */
	private static double[] extent(Object[] row, int shape) {
		try {
			return shape < 0 || row[shape] == null ? null : new ShapeBuffer((byte[]) row[shape]).extent();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public IEnvelope getExtent() {
		Envelope env = new Envelope();
		int shape = index(FieldType.esriFieldTypeGeometry);
		for (Object[] row : rows)
			env.add(extent(row, shape));
		return env;
	}

	@Override
	public void addField(String fieldDefinition) throws GeodatabaseException {
		gdb.checkWritable();
		Element field = Xml.parse(fieldDefinition);
		Field added = new Field(field);
		if (index(added.type) >= 0 && (added.type == FieldType.esriFieldTypeOID || added.type == FieldType.esriFieldTypeGeometry)
				|| fields.stream().anyMatch(f -> f.name.equalsIgnoreCase(added.name)))
			throw new GeodatabaseException("Cannot add field '" + added.name + "' to " + path);
		Element array = Xml.child(Xml.child(definition, "Fields"), "FieldArray");
		if (array == null)
			throw new GeodatabaseException("The definition of " + path + " has no Fields/FieldArray");
		Element copy = (Element) array.appendChild(definition.getOwnerDocument().createElement("Field"));
		copy.setAttribute("xsi:type", "esri:Field");
		for (Element e : Xml.children(field, null))
			copy.appendChild(definition.getOwnerDocument().importNode(e, true));
		Geodatabase.write(file(Geodatabase.DEFINITION), Xml.write(definition.getOwnerDocument()));
		gdb.addDomains(field);
		fields.add(added);
		rows.replaceAll(row -> Arrays.copyOf(row, fields.size()));
		save();
	}

	@Override
	public IRow createRowObject() {
		return new Row(this, new Object[fields.size()]);
	}

	@Override
	public void insert(IRow row) throws GeodatabaseException {
		gdb.checkWritable();
		Object[] values = ((Row) row).values.clone();
		int oid = index(FieldType.esriFieldTypeOID);
		if (oid >= 0)
			values[oid] = nextOid;
		add(values);
		if (!file("rows.txt").exists()) {
			save();
			return;
		}
		try {
			Files.writeString(file("rows.txt").toPath(), line(values), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot write the row to " + path + ": " + e.getMessage());
		}
	}

	@Override
	public void loadOnlyMode(boolean on) throws GeodatabaseException {
		loadOnly = on;
		lock();
	}

	@Override
	public void setWriteLock() throws GeodatabaseException {
		writeLock = true;
		lock();
	}

	@Override
	public void freeWriteLock() throws GeodatabaseException {
		writeLock = false;
		lock();
	}

	void release() throws GeodatabaseException {
		loadOnly = writeLock = false;
		lock();
	}

	/** rows.lock exists while load-only mode or the write lock is on. */
	private void lock() throws GeodatabaseException {
		File lock = file("rows.lock");
		try {
			if (loadOnly || writeLock)
				lock.createNewFile();
			else
				Files.deleteIfExists(lock.toPath());
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot change the lock " + lock + ": " + e.getMessage());
		}
	}

	/** The where clause: comparisons (field, operator, number or 'string') joined by AND and OR (AND first). */
	private Predicate<Object[]> where(String clause) throws GeodatabaseException {
		// The FileGDB API accepts a SQL subset that also has LIKE, IN, IS NULL, NOT and
		// parentheses. This stub parses only field-operator-value comparisons joined by AND or OR,
		// rejects anything else as invalid, and lets no comparison match a null value.
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(clause == null ? "" : clause);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (end < (clause == null ? 0 : clause.length()) && !clause.substring(end).isBlank())
			throw new GeodatabaseException("Invalid where clause: " + clause);
		List<Predicate<Object[]>> ors = new ArrayList<>();
		Predicate<Object[]> and = null;
		for (int i = 0; i < tokens.size(); i += 4) {
			if (i + 2 >= tokens.size())
				throw new GeodatabaseException("Invalid where clause: " + clause);
			Predicate<Object[]> comparison = comparison(tokens.get(i), tokens.get(i + 1), tokens.get(i + 2), clause);
			and = and == null ? comparison : and.and(comparison);
			String join = i + 3 < tokens.size() ? tokens.get(i + 3).toUpperCase() : null;
			if (join != null && (i + 4 >= tokens.size() || !join.equals("AND") && !join.equals("OR")))
				throw new GeodatabaseException("Invalid where clause: " + clause);
			if (!"AND".equals(join)) {
				ors.add(and);
				and = null;
			}
		}
		return row -> ors.isEmpty() || ors.stream().anyMatch(p -> p.test(row));
	}

	private Predicate<Object[]> comparison(String field, String op, String value, String clause) throws GeodatabaseException {
		int column = index(field);
		Object literal;
		if (value.startsWith("'"))
			literal = value.substring(1, value.length() - 1).replace("''", "'");
		else
			try {
				literal = Double.valueOf(value);
			} catch (NumberFormatException e) {
				throw new GeodatabaseException("Invalid value '" + value + "' in where clause: " + clause);
			}
		if (!List.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(op))
			throw new GeodatabaseException("Invalid operator '" + op + "' in where clause: " + clause);
		return row -> {
			Object v = row[column];
			if (v == null)
				return false;
			int c = v instanceof Number n && literal instanceof Double d ? Double.compare(n.doubleValue(), d)
					: fields.get(column).encode(v).compareTo(literal.toString());
			return switch (op) {
			case "=" -> c == 0;
			case "<>", "!=" -> c != 0;
			case "<" -> c < 0;
			case "<=" -> c <= 0;
			case ">" -> c > 0;
			default -> c >= 0;
			};
		};
	}

	/** A field of the definition, with its rows.txt notation. */
	static final class Field implements IFieldDef {

		final String name, alias;

		final FieldType type;

		Field(Element field) throws GeodatabaseException {
			name = Xml.text(field, "Name");
			if (name == null || name.isEmpty())
				throw new GeodatabaseException("A field definition has no Name");
			String alias = Xml.text(field, "AliasName");
			this.alias = alias == null || alias.isEmpty() ? name : alias;
			try {
				type = FieldType.valueOf(Xml.text(field, "Type"));
			} catch (RuntimeException e) {
				throw new GeodatabaseException("Invalid field type of field '" + name + "': " + Xml.text(field, "Type"));
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public FieldType getType() {
			return type;
		}

		String encode(Object value) {
			if (value == null)
				return "\\N";
			if (value instanceof byte[] bytes)
				return HexFormat.of().formatHex(bytes);
			if (value instanceof Calendar calendar)
				return calendar.toInstant().toString();
			return value.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
		}

		Object decode(String text) throws GeodatabaseException {
			if (text.equals("\\N") || text.isEmpty() && type != FieldType.esriFieldTypeString)
				return null;
			try {
				return switch (type) {
				case esriFieldTypeSmallInteger -> Short.valueOf(text);
				case esriFieldTypeInteger, esriFieldTypeOID -> Integer.valueOf(text);
				case esriFieldTypeSingle -> Float.valueOf(text);
				case esriFieldTypeDouble -> Double.valueOf(text);
				case esriFieldTypeDate -> calendar(Instant.parse(text));
				case esriFieldTypeGeometry, esriFieldTypeBlob, esriFieldTypeRaster -> HexFormat.of().parseHex(text);
				default -> unescape(text);
				};
			} catch (RuntimeException e) {
				throw new GeodatabaseException("Invalid value of field '" + name + "': " + text);
			}
		}

		/** The value converted to this field's type. */
		Object convert(Object value) {
			if (!(value instanceof Number n))
				return value;
			return switch (type) {
			case esriFieldTypeSmallInteger -> n.shortValue();
			case esriFieldTypeInteger, esriFieldTypeOID -> n.intValue();
			case esriFieldTypeSingle -> n.floatValue();
			case esriFieldTypeDouble -> n.doubleValue();
			default -> value.toString();
			};
		}

		static GregorianCalendar calendar(Instant instant) {
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(instant.toEpochMilli());
			return calendar;
		}

		private static String unescape(String text) {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < text.length()) {
					c = text.charAt(++i);
					c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
				result.append(c);
			}
			return result.toString();
		}
	}

	/** An envelope; NaN where unknown. */
	static final class Envelope implements IEnvelope {

		private final double[] box = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };

		@Override
		public void set(double xMin, double yMin, double xMax, double yMax, double zMin, double zMax) {
			System.arraycopy(new double[] { xMin, yMin, xMax, yMax, zMin, zMax }, 0, box, 0, 6);
		}

		/** Grows to hold the extent (xMin, yMin, xMax, yMax, zMin, zMax); null and NaN values are skipped. */
		void add(double[] extent) {
			for (int i = 0; extent != null && i < 6; i++)
				if (!Double.isNaN(extent[i]))
					box[i] = Double.isNaN(box[i]) ? extent[i] : i < 2 || i == 4 ? Math.min(box[i], extent[i]) : Math.max(box[i], extent[i]);
		}

		boolean intersects(double[] extent) {
			return extent != null && extent[0] <= box[2] && extent[2] >= box[0] && extent[1] <= box[3] && extent[3] >= box[1];
		}

		@Override
		public double xMin() {
			return box[0];
		}

		@Override
		public double yMin() {
			return box[1];
		}

		@Override
		public double xMax() {
			return box[2];
		}

		@Override
		public double yMax() {
			return box[3];
		}

		@Override
		public double zMin() {
			return box[4];
		}

		@Override
		public double zMax() {
			return box[5];
		}
	}
}
