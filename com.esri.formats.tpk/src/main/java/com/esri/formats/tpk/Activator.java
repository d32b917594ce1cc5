package com.esri.formats.tpk;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * Activator and main access point for settings and logging.
 *
 */
public class Activator extends Plugin {

	/**
	 * Constant for the eclipse plug-in id.
	 */
	public static final String ID = IDUtilities.id(Activator.class);

	/**
	 * Log instance.
	 */
	public Log log = Log.get(this);

	/**
	 * Singleton instance.
	 */
	private static Activator plugin;

	/**
	 * Sets the plugin instance.
	 *
	 * @param plugin
	 */
	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Constructor, registers this instance as the singleton.
	 */
	public Activator() {
		setPlugin(this);
	}

	/**
	 * @return the singleton.
	 */
	public static Activator getDefault() {
		// Falls back to a self-made instance when the framework has not constructed one yet. A
		// later framework-created instance replaces it through the constructor.
		if (plugin == null) {
			System.err
					.println(Activator.class.getName()
							+ ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

}
