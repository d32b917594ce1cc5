/* Stand-in for CityEngine's org.corebounce.util.ArrayUtilities (host API, not published): array helpers. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ArrayUtilities {
	/** @return the arrays one after the other. */
	public static byte[] cat(byte[]... arrays) {
		int n = 0;
		for (byte[] a : arrays)
			n += a.length;
		byte[] result = new byte[n];
		n = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, result, n, a.length);
			n += a.length;
		}
		return result;
	}

	public static Object[] toObjectArray(int[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i];
		return result;
	}

	public static byte[] toByteArray(int[] values, ByteOrder order) {
		ByteBuffer b = ByteBuffer.allocate(values.length * Integer.BYTES).order(order);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/** @return 0, 1, ..., n-1 */
	public static int[] countUp(int n) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++)
			result[i] = i;
		return result;
	}

	/** @return element i of an array of any component type. */
	public static Object get(Object array, int i) {
		return Array.get(array, i);
	}

	/** Reverses a[start..end). */
	public static void reverseArrayRange(int[] a, int start, int end) {
		for (int i = start, j = end - 1; i < j; i++, j--) {
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	/** Rotates a[start..end) to the left by the given count. */
	public static void rotateArrayRange(int[] a, int start, int end, int by) {
		int n = end - start;
		if (n <= 0)
			return;
		int[] copy = new int[n];
		for (int i = 0; i < n; i++)
			copy[i] = a[start + Math.floorMod(i + by, n)];
		System.arraycopy(copy, 0, a, start, n);
	}
}
