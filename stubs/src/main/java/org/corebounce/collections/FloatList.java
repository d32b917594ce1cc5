/* Stand-in for CityEngine's org.corebounce.collections.FloatList (host API, not published): a growable float array. */
package org.corebounce.collections;

import java.util.Arrays;

public class FloatList {
	private float[] data = new float[16];
	private int size;

	public void addAll(float[] values) {
		if (size + values.length > data.length)
			data = Arrays.copyOf(data, Math.max(2 * data.length, size + values.length));
		System.arraycopy(values, 0, data, size, values.length);
		size += values.length;
	}

	public int size() {
		return size;
	}

	/** @return a float[] of the elements */
	public Object toSimpleArray() {
		return Arrays.copyOf(data, size);
	}
}
