/* Stand-in for CityEngine's com.procedural.ceattribute.CEFunctionAttributeLayer (host API, not published): a map layer
 * such as a terrain: a function attribute (e.g. a heightmap) and a texture image laid over a rectangle of the scene. */
package com.procedural.ceattribute;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;

import java.io.File;
import java.io.IOException;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.video.Frame;

public class CEFunctionAttributeLayer extends CELayer {
	private final PixmapAttribute functionAttribute;
	private final File texture;
	private final C3DBoundingBox boundsWC = new C3DBoundingBox();

	/**
	 * @param extent xMin, yMin (northing), width, height of the rectangle in the scene coordinate system's units
	 * @param toMeter metres per unit of the scene coordinate system
	 */
	public CEFunctionAttributeLayer(CEModel model, String label, PixmapAttribute functionAttribute, File texture,
			double[] extent, double toMeter) {
		super(model, label);
		this.functionAttribute = functionAttribute;
		this.texture = texture;
		double minY = 0, maxY = 0;
		if (functionAttribute instanceof HeightmapAttribute h) {
			minY = h.getElevationMin();
			maxY = h.getElevationMax();
		}
		boundsWC.add(extent[0] * toMeter, minY, -(extent[1] + extent[3]) * toMeter);
		boundsWC.add((extent[0] + extent[2]) * toMeter, maxY, -extent[1] * toMeter);
	}

	public PixmapAttribute getFunctionAttribute() {
		return functionAttribute;
	}

	/** @return the texture image's pixels (bottom row first) */
	public Frame getTextureFrame() throws IOException {
		return PixmapAttribute.read(texture);
	}

	/** @return the layer's extent in world coordinates (x = east, y = up, z = -north, metres) */
	public C3DBoundingBox getBoundsWC() {
		return new C3DBoundingBox(boundsWC);
	}

	/** @return minX, minZ, width (x), depth (z) of world bounds */
	public static double[] bounds2trans(C3DBoundingBox bounds) {
		return new double[] { bounds.ext[0], bounds.ext[2], bounds.ext[3] - bounds.ext[0], bounds.ext[5] - bounds.ext[2] };
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		box.add(getModel().getOrigin().wc2render(new double[] { boundsWC.ext[0], boundsWC.ext[1], boundsWC.ext[2],
				boundsWC.ext[3], boundsWC.ext[4], boundsWC.ext[5] }));
		return box;
	}
}
