/* Stand-in for the FileGDB API plug-in's com.esri.filegdbapi.Activator (Esri's API, not published): the plug-in instance. */
package com.esri.filegdbapi;

import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

	private static Activator plugin;

	public static synchronized Activator getDefault() {
		if (plugin == null)
			plugin = new Activator();
		return plugin;
	}
}
