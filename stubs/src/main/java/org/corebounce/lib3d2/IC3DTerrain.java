/* Stand-in for CityEngine's org.corebounce.lib3d2.IC3DTerrain (host API, not published): a terrain of a scene. */
package org.corebounce.lib3d2;

public interface IC3DTerrain {
	/** @return the terrain's extent in render coordinates */
	C3DBoundingBox getBoundingBox();
}
