/* Stand-in for CityEngine's org.corebounce.caf.Flags (host API, not published): how a value is edited. */
package org.corebounce.caf;

public class Flags {
	public enum Flag {
		/** A path naming a folder. */
		FS_DIRECTORY,
		/** A double[] {x, y, width, height, location ordinal} (see org.corebounce.ui.WidgetFactory.Location). */
		RECTANGLE
	}
}
