/* Stand-in for CityEngine's com.procedural.ceattribute.HeightmapAttribute (host API, not published): a terrain's
 * heightmap image whose brightness 0..1 maps to elevations from min to max (metres). */
package com.procedural.ceattribute;

import java.io.File;
import java.io.IOException;

import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;

public class HeightmapAttribute extends PixmapAttribute {
	private final float elevationMin;
	private final float elevationMax;

	public HeightmapAttribute(File file, float elevationMin, float elevationMax) {
		super(file);
		this.elevationMin = elevationMin;
		this.elevationMax = elevationMax;
	}

	public float getElevationMin() {
		return elevationMin;
	}

	public float getElevationMax() {
		return elevationMax;
	}

	/** @param bilinear whether samples between heightmap pixels are interpolated */
	public TerrainSampler createTerrainSampler(boolean bilinear) throws IOException {
		return new TerrainSampler(getPixmapFrame(), bilinear);
	}

	/** Samples the terrain's elevations. */
	public class TerrainSampler {
		private final Frame heightmap;
		private final boolean bilinear;

		TerrainSampler(Frame heightmap, boolean bilinear) {
			this.heightmap = heightmap;
			this.bilinear = bilinear;
		}

		/** Fills each pixel of the frame with the elevation at its centre, the frame covering the whole terrain. */
		public void fillFloatFrame(FloatFrame frame) {
			for (int j = 0; j < frame.dimJ; j++)
				for (int i = 0; i < frame.dimI; i++) {
					double u = (i + 0.5) / frame.dimI, v = (j + 0.5) / frame.dimJ;
					if (!bilinear) {
						u = (Math.floor(u * heightmap.dimI) + 0.5) / heightmap.dimI;
						v = (Math.floor(v * heightmap.dimJ) + 0.5) / heightmap.dimJ;
					}
					float b = heightmap.getBrightnessBilinear(u, v, 0);
					frame.setBrightness(i, j, 0, elevationMin + b * (elevationMax - elevationMin));
				}
		}
	}
}
