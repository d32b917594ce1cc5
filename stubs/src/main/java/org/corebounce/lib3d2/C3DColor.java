/* Stand-in for CityEngine's org.corebounce.lib3d2.C3DColor (host API, not published): an RGBA colour, components 0..1. */
package org.corebounce.lib3d2;

public class C3DColor {
	public static final C3DColor TRANSPARENT = new C3DColor(0f, 0f, 0f, 0f);

	private final float r, g, b, a;

	public C3DColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** Components 0..255. */
	public C3DColor(int r, int g, int b, int a) {
		this(r / 255f, g / 255f, b / 255f, a / 255f);
	}

	public C3DColor(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public float getRed() {
		return r;
	}

	public float getGreen() {
		return g;
	}

	public float getBlue() {
		return b;
	}

	public float getAlpha() {
		return a;
	}

	/** @return r, g, b, a as 0..255 */
	public int[] toIntArray() {
		return new int[] { to8(r), to8(g), to8(b), to8(a) };
	}

	/** @return packed ARGB */
	public int toInt() {
		return to8(a) << 24 | to8(r) << 16 | to8(g) << 8 | to8(b);
	}

	private static int to8(float v) {
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}
}
