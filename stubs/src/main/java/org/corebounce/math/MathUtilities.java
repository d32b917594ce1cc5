/* Stand-in for CityEngine's org.corebounce.math.MathUtilities (the host's API, not published). */
package org.corebounce.math;

public final class MathUtilities {
	private MathUtilities() {
	}

	public static float clamp(float min, float max, float value) {
		return Math.max(min, Math.min(max, value));
	}
}
