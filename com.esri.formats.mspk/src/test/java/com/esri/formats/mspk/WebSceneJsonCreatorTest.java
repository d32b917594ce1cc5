package com.esri.formats.mspk;

import static com.esri.formats.mspk.TestScene.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.formats.mspk.SceneLayoutConversion.IWebSceneLayer;
import com.esri.formats.mspk.SceneLayoutConversion.IWebSceneLayer.Type;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.procedural.coords.CoordSysFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Feeds WebSceneJsonCreator a hand-built layer tree and a predicate over written package paths,
 * then parses the generated JSON to check which layers are kept and where ground and basemap
 * point.
 */
class WebSceneJsonCreatorTest {
	/**
	 * The components are named getName and getType, so their record accessors implement
	 * IWebSceneLayer's methods of those names; the id, title and storage path all reuse the name.
	 */
	record Layer(String getName, Type getType, List<IWebSceneLayer> kids) implements IWebSceneLayer {
		public String getId() {
			return getName;
		}

		public String getTitle() {
			return getName;
		}

		public Optional<List<IWebSceneLayer>> getChildren() {
			// Leaf layers pass null, which gives an empty Optional rather than an empty list.
			return Optional.ofNullable(kids);
		}

		public Optional<String> getStoragePath() {
			return Optional.of(getName);
		}
	}

	/** Operational layers: scene layers whose SLPK was written and all groups; terrains only as ground and basemap. */
	@Test
	void filtersLayers() throws Exception {
		List<IWebSceneLayer> layers = List.of(new Layer("T_Basemap", Type.BASEMAP_SERVICE, null),
				new Layer("T_Elevation", Type.ELEVATION_SERVICE, null), new Layer("Written", Type.SCENE_SERVICE, null),
				new Layer("Failed", Type.SCENE_SERVICE, null), new Layer("Group", Type.GROUP_LAYER,
						List.of(new Layer("Inner", Type.SCENE_SERVICE, null), new Layer("Lost", Type.SCENE_SERVICE, null))),
				new Layer("Empty", Type.GROUP_LAYER, List.of()));
		// Failed and Lost are missing from this set, so the creator drops them, while the Empty
		// group is kept even though it has no children.
		Set<String> written = Set.of("commondata/Written.slpk", "commondata/Inner.slpk", "commondata/T_Basemap.tpk");
		WebSceneJsonCreator creator = new WebSceneJsonCreator("My Scene", new double[] { 1, 2, 3, 4 },
				CoordSysFactory.fromEPSG(32632), SceneType.LOCAL, layers, written::contains);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		creator.generateSchema(out);
		Object scene = at(TestScene.json(out.toByteArray()), "scene");
		// The space in the title becomes an underscore in the .mscene file name under p20.
		assertEquals(new java.io.File("p20", "My_Scene.mscene"), creator.getFile());
		assertEquals(List.of("Written", "Group", "Empty"), ((List<?>) at(scene, "operationalLayers")).stream().map(l -> at(l, "title")).toList());
		assertEquals(List.of("Inner"), ((List<?>) at(scene, "operationalLayers", 1, "layers")).stream().map(l -> at(l, "title")).toList());
		assertEquals("GroupLayer", at(scene, "operationalLayers", 2, "layerType"));
		assertEquals("file:../commondata/T_Elevation.tpk", at(scene, "ground", "layers", 0, "path"));
		// T_Elevation is still used as ground even though its package is not in the written set.
		assertEquals("file:../commondata/T_Basemap.tpk", at(scene, "baseMap", "baseMapLayers", 0, "path"));
	}
}
