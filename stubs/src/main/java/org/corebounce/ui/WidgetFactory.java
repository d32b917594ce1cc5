/* Stand-in for CityEngine's org.corebounce.ui.WidgetFactory (host API, not published): only its Location, the
 * anchor point of a rectangle, is used. */
package org.corebounce.ui;

public class WidgetFactory {
	/** Where the (x, y) of a rectangle {x, y, width, height} lies in it; the name is the short compass name. */
	public enum Location {
		NONE("", 0, 0), NORTH_WEST("nw", 0, 1), NORTH("n", 0.5, 1), NORTH_EAST("ne", 1, 1), EAST("e", 1, 0.5),
		SOUTH_EAST("se", 1, 0), SOUTH("s", 0.5, 0), SOUTH_WEST("sw", 0, 0), WEST("w", 0, 0.5), CENTER("c", 0.5, 0.5);

		private final String name;
		/** The anchor's position in the rectangle: 0 = west/south, 1 = east/north. */
		private final double fx, fy;

		Location(String name, double fx, double fy) {
			this.name = name;
			this.fx = fx;
			this.fy = fy;
		}

		public String getName() {
			return name;
		}

		/** @return the location with that ordinal (as stored in an envelope array), null if there is none */
		public static Location getLocation(double ordinal) {
			int i = (int) ordinal;
			return i >= 0 && i < values().length ? values()[i] : null;
		}

		/** @return the location with that short name (case ignored), null if there is none */
		public static Location getLocation(String name) {
			for (Location l : values())
				if (l.name.equalsIgnoreCase(name))
					return l;
			return null;
		}

		/**
		 * @param env {x, y, width, height, location ordinal}, (x, y) lying at the location
		 * @return {xMin, yMin, xMax, yMax}
		 */
		public static double[] toMinMax(double[] env) {
			Location l = getLocation(env[4]);
			double xMin = env[0] - l.fx * env[2], yMin = env[1] - l.fy * env[3];
			return new double[] { xMin, yMin, xMin + env[2], yMin + env[3] };
		}
	}
}
