/* Stand-in for CityEngine's org.corebounce.caf.ControlDecorations (host API, not published): texts decorating controls. */
package org.corebounce.caf;

public class ControlDecorations {
	/** The text of a button that opens a chooser. */
	public static final String BROWSE = "Browse...";
}
