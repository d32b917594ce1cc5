/* Stand-in for CityEngine's com.procedural.cemodel.CEGeometry (host API, not published): the geometry of shapes; only
 * its material is used. */
package com.procedural.cemodel;

public final class CEGeometry {
	private CEGeometry() {
	}

	/** The material of faces: a texture, given by its path in the project (e.g. data/x.jpg), or none (null). */
	public static class Material {
		public final String texture;

		public Material(String texture) {
			this.texture = texture;
		}
	}
}
