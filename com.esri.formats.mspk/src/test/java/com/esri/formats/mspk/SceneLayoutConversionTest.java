package com.esri.formats.mspk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.formats.mspk.SceneLayoutConversion.ExportSource;
import com.esri.formats.mspk.SceneLayoutConversion.IWebSceneLayer;
import com.procedural.cemodel.CELayerGroup;
import com.procedural.cemodel.CEModel;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneLayoutConversionTest {
	@TempDir
	File dir;
	CEModel model;
	CEMeshLayer inGroup, inSubgroup, atRoot, hidden;
	CELayerGroup blocks;

	/** City[Buildings, Blocks[Tall Trees!]], Terrain, Buildings (again), Lamps! (hidden, far east). */
	@BeforeEach
	void scene() throws Exception {
		model = TestScene.open(dir, CoordSysFactory.fromEPSG(32632));
		inGroup = TestScene.shapes(model, "Buildings", 1);
		inSubgroup = TestScene.shapes(model, "Tall Trees!", 2);
		TestScene.terrain(model, "Terrain");
		atRoot = TestScene.shapes(model, "Buildings", 1);
		hidden = TestScene.shapes(model, "Lamps!", 1);
		// The hidden layer is placed far east. The expected extent ending at x 501000 instead of
		// 600000 shows that hidden layers do not count.
		hidden.modify(List.of(TestScene.square(model, 600000, -5200000)), null, false);
		hidden.setVisible(false);
		CELayerGroup city = new CELayerGroup("City");
		blocks = new CELayerGroup("Blocks");
		city.add(inGroup);
		city.add(blocks);
		blocks.add(inSubgroup);
		CEModel.getCEModelTreeAdapter(model).getRoot().add(city);
	}

	@Test
	void completeSceneKeepsGroupsAndTerrainsAndSkipsHiddenLayers() {
		SceneLayoutConversion layout = new SceneLayoutConversion(ExportSource.COMPLETE_SCENE, StructuredSelection.EMPTY);
		// A repeated name gets a suffix ("Buildings_1"). "Tall Trees!" loses its space and "!".
		// One terrain becomes a basemap entry and an elevation entry. The hidden "Lamps!" is
		// absent.
		assertEquals("City[Buildings:SCENE_SERVICE, Blocks[TallTrees:SCENE_SERVICE]], Terrain_Basemap:BASEMAP_SERVICE, "
				+ "Terrain_Elevation:ELEVATION_SERVICE, Buildings_1:SCENE_SERVICE", describe(layout.getHierarchy()));
		assertEquals(1, layout.getTerrains().size());
		// Both Buildings layers and Tall Trees count as model layers. The terrain is counted
		// separately.
		assertEquals(3, layout.getModelLayers().size());
		assertArrayEquals(new double[] { 500000, -5201000, 501000, -5200000 }, layout.getExtent());
	}

	@Test
	void selectionTakesOnlyTheSelectedObjects() {
		// One object of the root Buildings layer plus the Blocks group. Blocks stays wrapped in
		// its City parent, and no terrain is exported.
		StructuredSelection selection = new StructuredSelection(List.of(atRoot.getLayerObjects(false).get(0), blocks));
		SceneLayoutConversion layout = new SceneLayoutConversion(ExportSource.SELECTION, selection);
		assertEquals("Buildings:SCENE_SERVICE, City[Blocks[TallTrees:SCENE_SERVICE]]", describe(layout.getHierarchy()));
		assertTrue(layout.getTerrains().isEmpty());
		assertTrue(SceneLayoutConversion.isSelectionExportable(selection));
		// A hidden layer and a non-layer object do not make a selection exportable.
		assertFalse(SceneLayoutConversion.isSelectionExportable(new StructuredSelection(List.of(hidden, "text"))));
	}

	private static String describe(List<IWebSceneLayer> layers) {
		// Renders the hierarchy as "name:TYPE" for leaves and "name[children]" for groups, joined
		// with ", ".
		return layers.stream().map(l -> l.getChildren().map(c -> l.getName() + "[" + describe(c) + "]")
				.orElse(l.getName() + ":" + l.getType())).collect(Collectors.joining(", "));
	}
}
