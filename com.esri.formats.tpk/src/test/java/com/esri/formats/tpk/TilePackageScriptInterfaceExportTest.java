/*
 * Runs the scripted tile package export on TestScene's terrain, inspects the written basemap and
 * elevation packages, and checks the order in which invalid settings are refused. The packages are
 * read into name-sorted maps. finestTile then uses the bundle index to fetch one tile, which the
 * basemap check decodes as an image and the elevation check reads as a Lerc2 buffer.
 */
package com.esri.formats.tpk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.CoordSysFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.eclipse.core.commands.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TilePackageScriptInterfaceExportTest {
	@TempDir
	File dir;

	@Test
	void exportsBasemapAndElevationPackages() throws Exception {
		TestScene scene = new TestScene(dir, CoordSysFactory.fromEPSG(32632));
		// Each scene type writes into its own folder, so the two runs do not overwrite each other.
		for (String sceneType : new String[] { "GLOBAL", "LOCAL" }) {
			File out = new File(dir, sceneType);
			out.mkdirs();
			TilePackageScriptInterfaceExport settings = new TilePackageScriptInterfaceExport();
			settings.setPath(out.getPath());
			settings.setBaseName("City");
			settings.setSceneType(sceneType);
			settings.export(List.of(scene.terrain), false);

			Map<String, byte[]> basemap = read(new File(out, "City_Basemap.tpk"));
			Map<String, byte[]> elevation = read(new File(out, "City_Elevation.tpk"));
			for (String name : new String[] { "v101/Terrain/conf.xml", "v101/Terrain/conf.cdi", "v101/Terrain/conf.properties",
					"esriinfo/item.pkinfo", "esriinfo/thumbnail/thumbnail.png", "v101/Terrain.lyr" }) {
				// The entry name is passed as the failure message to show which entry is missing.
				assertTrue(basemap.containsKey(name) && elevation.containsKey(name), name);
			}
			assertTrue(basemap.containsKey("servicedescriptions/mapserver/mapserver.json"));
			assertTrue(elevation.containsKey("servicedescriptions/imageserver/imageserver.json"));
			// GLOBAL tiles are expected to use Web Mercator (3857), while LOCAL tiles keep the
			// scene's 32632.
			assertTrue(new String(basemap.get("v101/Terrain/conf.xml")).contains(sceneType.equals("GLOBAL") ? "3857" : "32632"));

			Set<Integer> colours = new HashSet<>();
			BufferedImage tile = ImageIO.read(new ByteArrayInputStream(finestTile(basemap, ".bundle")));
			for (int y = 0; y < tile.getHeight(); y++)
				for (int x = 0; x < tile.getWidth(); x++)
					if (tile.getRGB(x, y) >>> 24 == 0xff)
						colours.add(tile.getRGB(x, y));
			// The finest tile must still show every quadrant colour of the texture.
			assertTrue(colours.containsAll(List.of(0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00)), colours.toString());

			ByteBuffer lerc = ByteBuffer.wrap(finestTile(elevation, ".bundle")).order(ByteOrder.LITTLE_ENDIAN);
			// The first six bytes hold the Lerc2 signature.
			assertEquals("Lerc2 ", new String(lerc.array(), 0, 6));
			// The doubles at these little-endian header offsets are read as the tile's minimum and
			// maximum height.
			double min = lerc.getDouble(46), max = lerc.getDouble(54);
			// Heights must stay near the 400 and 600 given to the heightmap, and a spread of more
			// than 150 m shows that the ramp survived tiling.
			assertTrue(min >= 399.7 && max <= 599.9 && max - min > 150, min + ".." + max);
		}
	}

	@Test
	void refusesInvalidSettings() throws Exception {
		TestScene scene = new TestScene(dir, CoordSysFactory.fromEPSG(32632));
		TilePackageScriptInterfaceExport settings = new TilePackageScriptInterfaceExport();
		List<Object> terrains = List.of(scene.terrain);
		// The refusals come in this order, each reached only once the settings before it are
		// valid: folder set, folder absolute, base name, overwrite, the scene's coordinate system,
		// and finally an open scene.
		assertRefused("Folder has not been set.", settings, terrains);
		settings.setPath("relative");
		assertRefused("Folder needs to be an absolute path.", settings, terrains);
		settings.setPath(dir.getPath());
		assertRefused("Base name has not been set.", settings, terrains);
		settings.setBaseName("City");
		// A single existing elevation package is enough to trip the overwrite check.
		new File(dir, "City_Elevation.tpk").createNewFile();
		settings.setOverwrite(false);
		assertRefused("Current folder and base name would overwrite but overwriting is disabled.", settings, terrains);
		// A new TestScene replaces the current scene, first with the null projection and then with
		// no coordinate system.
		new TestScene(dir, CoordSysFactory.getNullProjection());
		assertRefused("The current Scene Coordinate System is not valid for a TilePackage Export.", settings, terrains);
		new TestScene(dir, null);
		assertRefused("A coordinate system needs to be set to export a TPK.", settings, terrains);
		CEModelProvider.getDefault().setCurrentModel(null);
		assertRefused("A scene needs to be open to export a TPK.", settings, terrains);
		assertThrows(IllegalArgumentException.class, () -> settings.setSceneType("MARS"));
		assertThrows(IllegalArgumentException.class, () -> settings.setMaps("TOPO"));
		// None of the refused exports wrote a basemap package.
		assertFalse(new File(dir, "City_Basemap.tpk").exists());
	}

	private static void assertRefused(String message, TilePackageScriptInterfaceExport settings, List<Object> objects) {
		assertEquals(message, assertThrows(ExecutionException.class, () -> settings.export(objects, false)).getMessage());
	}

	private static Map<String, byte[]> read(File tpk) throws Exception {
		Map<String, byte[]> entries = new TreeMap<>();
		try (ZipFile zip = new ZipFile(tpk)) {
			zip.stream().forEach(e -> {
				try {
					// The stream lambda cannot throw checked exceptions, so read failures are
					// wrapped.
					entries.put(e.getName(), zip.getInputStream(e).readAllBytes());
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
		}
		return entries;
	}

	/** The first tile of the finest level: the bundlx holds 5-byte offsets into the bundle, where a tile's length precedes it. */
	static byte[] finestTile(Map<String, byte[]> entries, String ext) {
		// Entries sort by name, so the last matching bundle is the one in the highest-numbered
		// level folder.
		String bundle = entries.keySet().stream().filter(n -> n.endsWith(ext)).reduce((a, b) -> b).orElseThrow();
		ByteBuffer index = ByteBuffer.wrap(entries.get(bundle.replace(".bundle", ".bundlx"))).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer data = ByteBuffer.wrap(entries.get(bundle)).order(ByteOrder.LITTLE_ENDIAN);
		// Slots are scanned in index order and the first non-empty tile is returned; an empty slot
		// points to a zero length.
		for (int i = 0; i < 128 * 128; i++) {
			// The low four bytes are read as an unsigned int and the fifth byte is added above
			// them, so bytes 10 00 00 00 01 give 16 + 2^32 = 4294967312.
			long offset = index.getInt(16 + 5 * i) & 0xffffffffL | (long) (index.get(20 + 5 * i) & 0xff) << 32;
			int length = data.getInt((int) offset);
			if (length > 0) {
				byte[] tile = new byte[length];
				// The tile's bytes follow its 4-byte length.
				data.get((int) offset + 4, tile);
				return tile;
			}
		}
		throw new AssertionError("no tile in " + bundle);
	}
}
