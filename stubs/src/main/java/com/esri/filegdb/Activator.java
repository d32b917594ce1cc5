/* Stand-in for the FileGDB API plug-in's com.esri.filegdb.Activator (Esri's API, not published): holds the plug-in's log. */
package com.esri.filegdb;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

	private static Activator plugin;

	public final Log log = Log.get(this);

	public static synchronized Activator getDefault() {
		if (plugin == null)
			plugin = new Activator();
		return plugin;
	}
}
