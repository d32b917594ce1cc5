/* Stand-in for CityEngine's org.corebounce.video.FloatFrame (the host's API, not published): one float value per pixel,
 * e.g. elevations; NaN marks no data. */
package org.corebounce.video;

public class FloatFrame extends Frame {
	public FloatFrame(int dimI, int dimJ, int dimK) {
		super(dimI, dimJ, dimK, 1, Float.BYTES, null);
	}

	public FloatFrame(int dimI, int dimJ) {
		this(dimI, dimJ, 1);
	}

	@Override
	public Frame alloc() {
		return new FloatFrame(dimI, dimJ, dimK);
	}

	public float getBrightness(int i, int j, int k) {
		return pixels.getFloat(index(i, j, k));
	}

	public void setBrightness(int i, int j, int k, float value) {
		pixels.putFloat(index(i, j, k), value);
	}

	@Override
	float get(int i, int j, int k, int c) {
		return getBrightness(i, j, k);
	}

	@Override
	void set(int i, int j, int k, int c, float value) {
		setBrightness(i, j, k, value);
	}
}
