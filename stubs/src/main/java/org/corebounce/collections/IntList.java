/* Stand-in for CityEngine's org.corebounce.collections.IntList (host API, not published): a growable int array. */
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] data = new int[16];
	private int size;

	public void add(int v) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public void addAll(int[] values) {
		for (int v : values)
			add(v);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** @return an int[] of the elements */
	public Object toSimpleArray() {
		return Arrays.copyOf(data, size);
	}
}
