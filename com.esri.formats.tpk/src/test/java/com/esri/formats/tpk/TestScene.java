package com.esri.formats.tpk;

import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSys;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.runtime.Path;

/** A scene opened in a workspace project, with one terrain of 2 km by 2 km made from two small images. */
final class TestScene {
	/**
	 * ARGB colours of the texture's four 8 by 8 quadrants, indexed top-left, top-right,
	 * bottom-left, bottom-right; the export tests look for each of them in the written tiles.
	 */
	static final int[] QUADRANTS = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00 };

	final CEModel model;
	final CEFunctionAttributeLayer terrain;

	TestScene(File dir, CoordSys cs) throws IOException {
		BufferedImage heightmap = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		BufferedImage texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++) {
				// Grey level x * 17 runs from 0 at x = 0 to 255 at x = 15, which gives a
				// west-to-east height ramp.
				heightmap.setRGB(x, y, 0x010101 * (x * 17));
				// (y / 8) * 2 + x / 8 picks the quadrant: pixel (12, 3) gives 0 * 2 + 1 = 1.
				texture.setRGB(x, y, QUADRANTS[(y / 8) * 2 + x / 8]);
			}
		File h = new File(dir, "heightmap.png"), t = new File(dir, "texture.png");
		ImageIO.write(heightmap, "png", h);
		ImageIO.write(texture, "png", t);
		// Project P and its data folder are created before the workspace is set, so they exist as
		// soon as it is.
		new File(dir, "workspace/P/data").mkdirs();
		WorkspaceResources.setWorkspaceFolder(new File(dir, "workspace"));
		model = new CEModel("Scene", cs);
		terrain = new CEFunctionAttributeLayer(model, "Terrain", new HeightmapAttribute(h, 400, 600), t,
				new double[] { 500000, 5200000, 2000, 2000 }, 1);
		model.addLayer(terrain);
		CEModelEditor.open(WorkspaceResources.getWorkspaceRoot().getProject("P").getFile(new Path("scenes/Scene.cej")), model);
	}
}
