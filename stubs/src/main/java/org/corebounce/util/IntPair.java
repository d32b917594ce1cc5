/* Stand-in for CityEngine's org.corebounce.util.IntPair (host API, not published): a pair of ints usable as a map key. */
package org.corebounce.util;

public class IntPair {
	public final int i1;
	public final int i2;

	public IntPair(int i1, int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntPair p && p.i1 == i1 && p.i2 == i2;
	}

	@Override
	public int hashCode() {
		return 31 * i1 + i2;
	}
}
