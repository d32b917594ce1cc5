/* Part of the stand-in for the FileGDB API (Esri's API, not published): a geodatabase in the text format the Driver describes. */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.ITable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Geodatabase implements IGeodatabase {

	static final String MARKER = "gdb.txt", FORMAT = "FileGDB text format 1", DEFINITION = "definition.xml";

	/** Dataset types by the xsi:type of their definition. */
	private static final Map<String, DatasetType> TYPES = Map.of("DEFeatureDataset", DatasetType.FEATURE_DATASET,
			"DEFeatureClassInfo", DatasetType.FEATURE_CLASS, "DETableInfo", DatasetType.TABLE, "DERelationshipClassInfo",
			DatasetType.REL_CLASS);

	final File root;

	final boolean writable;

	final List<Table> openTables = new ArrayList<>();

	Geodatabase(File root, boolean writable) throws GeodatabaseException {
		this.root = root;
		this.writable = writable;
		if (!root.isDirectory())
			throw new GeodatabaseException("File geodatabase not found: " + root);
		File marker = new File(root, MARKER);
		if (!marker.isFile() || !read(marker).startsWith(FORMAT))
			throw new GeodatabaseException(root + " is not a geodatabase in the '" + FORMAT
					+ "' format of this FileGDB API stand-in (it has no " + MARKER + "; Esri's binary format is not supported)");
	}

	static String read(File file) throws GeodatabaseException {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot read " + file + ": " + e.getMessage());
		}
	}

	static void write(File file, String text) throws GeodatabaseException {
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot write " + file + ": " + e.getMessage());
		}
	}

	void checkWritable() throws GeodatabaseException {
		if (!writable)
			throw new GeodatabaseException("The geodatabase " + root + " is open for reading only");
	}

	File folder(String path) {
		File folder = new File(root, "datasets");
		for (String name : path.split("\\\\"))
			if (!name.isEmpty())
				folder = new File(folder, name);
		return folder;
	}

	/** All datasets: path to definition. */
	private Map<String, Element> datasets() throws GeodatabaseException {
		Map<String, Element> datasets = new TreeMap<>();
		scan(folder(ROOT), "", datasets);
		return datasets;
	}

	private void scan(File folder, String path, Map<String, Element> datasets) throws GeodatabaseException {
		File[] children = folder.listFiles(File::isDirectory);
		for (File child : children == null ? new File[0] : children) {
			File definition = new File(child, DEFINITION);
			if (definition.isFile())
				datasets.put(path + "\\" + child.getName(), Xml.parse(read(definition)));
			scan(child, path + "\\" + child.getName(), datasets);
		}
	}

	static DatasetType typeOf(String path, Element definition) throws GeodatabaseException {
		DatasetType type = TYPES.get(Xml.type(definition));
		if (type == null)
			throw new GeodatabaseException("Unknown dataset definition type '" + Xml.type(definition) + "' of " + path);
		return type;
	}

	@Override
	public String[] getDatasetTypes() {
		return Arrays.stream(DatasetType.values()).map(DatasetType::toString).toArray(String[]::new);
	}

	@Override
	public String[] getChildDatasets(String parentPath, String datasetType) throws GeodatabaseException {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Element> e : datasets().entrySet()) {
			String parent = e.getKey().substring(0, e.getKey().lastIndexOf('\\'));
			if ((parent.isEmpty() ? ROOT : parent).equals(parentPath) && typeOf(e.getKey(), e.getValue()).toString().equals(datasetType))
				result.add(e.getKey());
		}
		return result.toArray(new String[0]);
	}

	/** The relationship classes whose origin or destination is the dataset (relType and datasetType are not looked at). */
	@Override
	public String[] getRelatedDatasets(String path, String relType, String datasetType) throws GeodatabaseException {
		Map<String, Element> datasets = datasets();
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Element> e : datasets.entrySet())
			if (typeOf(e.getKey(), e.getValue()) == DatasetType.REL_CLASS)
				for (String end : List.of("OriginClassNames", "DestinationClassNames"))
					if (path.equals(resolve(datasets.keySet(), Xml.text(Xml.child(e.getValue(), end), "Name"))))
						result.add(e.getKey());
		return result.toArray(new String[0]);
	}

	/** The path of a dataset given by path or by name. */
	private static String resolve(Iterable<String> paths, String nameOrPath) {
		for (String path : paths)
			if (path.equals(nameOrPath) || path.endsWith("\\" + nameOrPath))
				return path;
		return null;
	}

	@Override
	public String getDatasetDefinition(String path, String datasetType) throws GeodatabaseException {
		File definition = new File(folder(path), DEFINITION);
		if (!definition.isFile())
			throw new GeodatabaseException("Dataset not found: " + path);
		return read(definition);
	}

	@Override
	public String[] getDomains() {
		String[] files = new File(root, "domains").list((dir, name) -> name.endsWith(".xml"));
		return files == null ? new String[0] : Arrays.stream(files).map(f -> f.substring(0, f.length() - 4)).sorted().toArray(String[]::new);
	}

	@Override
	public String getDomainDefinition(String domainName) throws GeodatabaseException {
		File domain = new File(new File(root, "domains"), domainName + ".xml");
		if (!domain.isFile())
			throw new GeodatabaseException("Domain not found: " + domainName);
		return read(domain);
	}

	/** Stores the domains of the fields in the definition that the geodatabase does not have yet. */
	void addDomains(Element definition) throws GeodatabaseException {
		NodeList domains = definition.getElementsByTagName("Domain");
		for (int i = 0; i < domains.getLength(); i++) {
			String name = Xml.text((Element) domains.item(i), "DomainName");
			File file = new File(new File(root, "domains"), name + ".xml");
			if (name != null && !file.exists())
				write(file, Xml.write(domains.item(i)));
		}
	}

	@Override
	public ITable createTable(String definition, String parentPath) throws GeodatabaseException {
		checkWritable();
		Element element = Xml.parse(definition);
		String name = Xml.text(element, "Name");
		if (name == null || name.isEmpty())
			throw new GeodatabaseException("The definition names no dataset");
		if (!ROOT.equals(parentPath) && !new File(folder(parentPath), DEFINITION).isFile())
			throw new GeodatabaseException("Feature dataset not found: " + parentPath);
		String path = (ROOT.equals(parentPath) ? "" : parentPath) + "\\" + name;
		DatasetType type = typeOf(path, element);
		if (folder(path).exists())
			throw new GeodatabaseException("Dataset already exists: " + path);
		write(new File(folder(path), DEFINITION), definition);
		addDomains(element);
		if (type != DatasetType.TABLE && type != DatasetType.FEATURE_CLASS)
			return null;
		Table table = (Table) openTable(path);
		table.save();
		return table;
	}

	@Override
	public ITable openTable(String path) throws GeodatabaseException {
		Element definition = Xml.parse(getDatasetDefinition(path, null));
		DatasetType type = typeOf(path, definition);
		if (type != DatasetType.TABLE && type != DatasetType.FEATURE_CLASS)
			throw new GeodatabaseException("Not a table: " + path);
		Table table = new Table(this, path, definition);
		openTables.add(table);
		return table;
	}

	@Override
	public void closeTable(ITable table) throws GeodatabaseException {
		((Table) table).release();
		openTables.remove(table);
	}
}
