/* Stand-in for CityEngine's org.corebounce.adapters.ICoordsFormatter (host API, not published): how coordinates are shown. */
package org.corebounce.adapters;

public interface ICoordsFormatter {
	/** Axis conventions: CityEngine's own (y up) or that of GIS data (z up). */
	enum Orientation {
		RIGHT_HAND_YUP, RIGHT_HAND_ZUP
	}
}
