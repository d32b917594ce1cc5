/*
 * Runs the scripted mobile scene package export on a UTM zone 32N scene (EPSG 32632) with one
 * terrain and two shape layers. It then opens the written .mspk and checks its entries, the web
 * scene JSON inside it and one nested scene layer package. TestScene builds the scene in the
 * temporary workspace and supplies the unzip, json and at helpers that read the results back. The
 * same settings object is exported twice, LOCAL then GLOBAL, and the second export writes over the
 * first package.
 */
package com.esri.formats.mspk;

import static com.esri.formats.mspk.TestScene.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEModel;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MSPKExportSettingsTest {
	@TempDir
	File dir;

	/** The export as CityEngine's Python runs it: a terrain and two shape layers, LOCAL and GLOBAL. */
	@Test
	void exportsTerrainAndShapeLayers() throws Exception {
		CEModel model = TestScene.open(dir, CoordSysFactory.fromEPSG(32632));
		TestScene.terrain(model, "Terrain");
		TestScene.shapes(model, "Buildings", 2);
		TestScene.shapes(model, "Trees", 1);
		MSPKExportSettings settings = new MSPKExportSettings();
		settings.setPath(new File(dir, "out").getPath());
		settings.setBaseName("city");
		settings.setSceneType("LOCAL");
		settings.export(model.getLayers(), false);

		// The package file takes the base name (city.mspk), while the entries inside take the
		// scene name Test. The terrain yields a _Basemap and an _Elevation tile package, and each
		// shape layer yields one .slpk.
		Map<String, byte[]> zip = TestScene.unzip(new File(dir, "out/city.mspk"));
		assertEquals(Set.of("commondata/Terrain_Basemap.tpk", "commondata/Terrain_Elevation.tpk", "commondata/Buildings.slpk",
				"commondata/Trees.slpk", "p20/Test.mscene", "Test.info", "esriinfo/thumbnail/thumbnail.png",
				"esriinfo/iteminfo.xml", "esriinfo/item.pkinfo"), zip.keySet());
		Object scene = at(TestScene.json(zip.get("p20/Test.mscene")), "scene");
		List<?> layers = (List<?>) at(scene, "operationalLayers");
		// Paths are relative to p20, where the .mscene sits, hence the ../commondata prefix.
		assertEquals(List.of("file:../commondata/Buildings.slpk", "file:../commondata/Trees.slpk"),
				layers.stream().map(l -> at(l, "path")).toList());
		assertEquals("file:../commondata/Terrain_Elevation.tpk", at(scene, "ground", "layers", 0, "path"));
		assertEquals("file:../commondata/Terrain_Basemap.tpk", at(scene, "baseMap", "baseMapLayers", 0, "path"));
		assertEquals(32632.0, at(scene, "spatialReference", "wkid"));
		assertEquals("local", at(scene, "viewingMode"));
		// The extent is the terrain's footprint: its south-west corner (500000, 5200000) plus 1000
		// m in each direction.
		assertEquals(List.of(List.of(500000.0, 5200000.0), List.of(501000.0, 5201000.0)),
				at(TestScene.json(zip.get("p20/Test.mscene")), "item", "extent"));

		Map<String, byte[]> slpk = TestScene.unzip(zip.get("commondata/Buildings.slpk"));
		assertTrue(slpk.keySet().containsAll(List.of("metadata.json", "3dSceneLayer.json", "nodes/root/3dNodeIndexDocument.json",
				"nodes/0/geometries/0", "nodes/1/geometries/0")));
		assertEquals(32632.0, at(TestScene.json(slpk.get("3dSceneLayer.json")), "spatialReference", "wkid"));
		assertEquals(6, ByteBuffer.wrap(slpk.get("nodes/1/geometries/0")).order(ByteOrder.LITTLE_ENDIAN).getInt());

		// GLOBAL reprojects to WGS 84 (4326). Easting 500000 is the central meridian of zone 32,
		// so the first extent corner lands at longitude 9.0, and northing 5200000 lands near
		// latitude 46.95.
		settings.setSceneType("GLOBAL");
		settings.export(model.getLayers(), false);
		Object global = TestScene.json(TestScene.unzip(new File(dir, "out/city.mspk")).get("p20/Test.mscene"));
		assertEquals(4326.0, at(global, "scene", "spatialReference", "wkid"));
		assertEquals(9.0, (Double) at(global, "item", "extent", 0, 0), 0.01);
		assertEquals(46.95, (Double) at(global, "item", "extent", 0, 1), 0.01);
	}
}
