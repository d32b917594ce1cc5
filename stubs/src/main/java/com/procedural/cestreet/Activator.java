/* Stand-in for CityEngine's com.procedural.cestreet.Activator (host plug-in, not published): its id and log. */
package com.procedural.cestreet;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;

public class Activator {
	public static final String ID = IDUtilities.id(Activator.class);

	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(this);

	public static Activator getDefault() {
		return DEFAULT;
	}
}
