/*
 * Eclipse plugin activator, kept as a static singleton, that exposes this plugin's Log;
 * constructing it also makes sure the File GDB API plugin's activator exists.
 */
package com.esri.formats.filegdb;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * Plugin lifecycle handling class.
 */
public class Activator extends Plugin {

	public static final String ID = IDUtilities.id(Activator.class);

	private static Activator plugin;

	public Log log = Log.get(this);

	public Activator() {
		setPlugin(this);
		// Make sure the File GDB API plugin has been initialized.
		com.esri.filegdbapi.Activator.getDefault();
		getDefault();
	}

	private static void setPlugin(final Activator plugin) {
		Activator.plugin = plugin;
	}

	public static Activator getDefault() {
		// If called before the platform has created the activator, prints a warning and builds one
		// itself.
		if (plugin == null) {
			System.err
					.println(Activator.class.getName()
							+ ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

}
