package com.esri.formats.mspk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSys;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.corebounce.io.WorkspaceResources;

/** A scene in a workspace project, terrains from a generated heightmap, shape layers of squares, and reading back zips
 * and JSON. */
final class TestScene {
	/** Opens the scene /proj/scenes/Test.cej of a workspace in the folder. */
	static CEModel open(File workspace, CoordSys cs) throws IOException {
		// The workspace folder must be set first, because the workspace path
		// "/proj/scenes/Test.cej" passed to toIFile below is resolved against it.
		WorkspaceResources.setWorkspaceFolder(workspace);
		File scene = new File(workspace, "proj/scenes/Test.cej");
		scene.getParentFile().mkdirs();
		// The scene file and proj/data are created on disk, so the workspace path opened below and
		// later outputs under /proj/data refer to existing folders.
		scene.createNewFile();
		new File(workspace, "proj/data").mkdirs();
		CEModel model = new CEModel("Test", cs);
		CEModelEditor.open(WorkspaceResources.toIFile("/proj/scenes/Test.cej", true), model);
		return model;
	}

	/** Adds a 1 km terrain with its south-west corner at (500000, 5200000). */
	static CEFunctionAttributeLayer terrain(CEModel model, String label) throws IOException {
		File png = File.createTempFile("heightmap", ".png");
		png.deleteOnExit();
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Only the sample at (3, 3) is raised to 200. Every other pixel of the 8 x 8 grey image
		// stays 0.
		image.getRaster().setSample(3, 3, 0, 200);
		ImageIO.write(image, "png", png);
		CEFunctionAttributeLayer terrain = new CEFunctionAttributeLayer(model, label, new HeightmapAttribute(png, 400, 500), png,
				new double[] { 500000, 5200000, 1000, 1000 }, 1);
		model.addLayer(terrain);
		return terrain;
	}

	/** Adds a layer of 10 m squares at elevation 450, the first at easting 500100 + 100 * index, northing 5200100. */
	static CEMeshLayer shapes(CEModel model, String label, int count) {
		CEMeshLayer layer = new CEMeshLayer(label);
		List<CESingleDerivableSource> squares = new ArrayList<>();
		// The easting index counts the layers already in the model plus i. With one terrain added
		// first, the first square lands at 500100 + 100 * (1 + 0) = 500200. The northing is passed
		// negated as z.
		for (int i = 0; i < count; i++)
			squares.add(square(model, 500100 + 100 * (model.getLayers().size() + i), -5200100));
		layer.modify(squares, null, false);
		model.addLayer(layer);
		return layer;
	}

	/** @return a 10 m square at elevation 450 with its corner at x, z */
	static CESingleDerivableSource square(CEModel model, float x, float z) {
		// The four corners are at height 450, stepping +x and then -z. Since z is the negated
		// northing, z - 10 lies 10 m further north.
		return new CESingleDerivableSource(model, "Square", new float[] { x, 450, z, x + 10, 450, z, x + 10, 450, z - 10, x, 450, z - 10 });
	}

	/** @return the entries of the zip by name, in the zip's order */
	static Map<String, byte[]> unzip(InputStream in) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			// readAllBytes stops at the end of the current entry, because ZipInputStream reports
			// end of stream there. A repeated name overwrites the earlier bytes but keeps the
			// earlier position in the LinkedHashMap.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				entries.put(e.getName(), zip.readAllBytes());
		}
		return entries;
	}

	/**
	 * The file stream is closed through unzip(InputStream), since closing the ZipInputStream
	 * closes the stream it wraps.
	 */
	static Map<String, byte[]> unzip(File file) throws IOException {
		return unzip(new FileInputStream(file));
	}

	static Map<String, byte[]> unzip(byte[] data) throws IOException {
		return unzip(new ByteArrayInputStream(data));
	}

	/** @return the JSON as maps, lists, strings, doubles and booleans */
	static Object json(byte[] data) throws IOException {
		try (JsonParser p = new JsonFactory().createParser(data)) {
			// Moves onto the first token, because value reads the current token. On empty input
			// there is no token, and the switch on null throws NullPointerException.
			p.nextToken();
			return value(p);
		}
	}

	/**
	 * Starts on the first token of a value and returns on its last token, so the caller's
	 * nextToken moves past it. Integers come back as doubles, so 1 compares as 1.0. A JSON null
	 * maps to null.
	 */
	private static Object value(JsonParser p) throws IOException {
		switch (p.currentToken()) {
		case START_OBJECT -> {
			Map<String, Object> map = new LinkedHashMap<>();
			while (p.nextToken() != JsonToken.END_OBJECT) {
				// On a field name, currentName is the key, and the following nextToken moves onto
				// its value.
				String key = p.currentName();
				p.nextToken();
				map.put(key, value(p));
			}
			return map;
		}
		case START_ARRAY -> {
			List<Object> list = new ArrayList<>();
			while (p.nextToken() != JsonToken.END_ARRAY)
				list.add(value(p));
			return list;
		}
		case VALUE_STRING -> {
			return p.getText();
		}
		case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> {
			return p.getDoubleValue();
		}
		case VALUE_TRUE, VALUE_FALSE -> {
			return p.getBooleanValue();
		}
		default -> {
			return null;
		}
		}
	}

	/** @return the value at the path of keys (strings) and indices (integers) */
	@SuppressWarnings("unchecked")
	static Object at(Object json, Object... path) {
		// An Integer indexes a list and any other key looks up a map. A missing key yields null,
		// and any further step on that null throws NullPointerException.
		for (Object key : path)
			json = key instanceof Integer i ? ((List<Object>) json).get(i) : ((Map<String, Object>) json).get(key);
		return json;
	}
}
