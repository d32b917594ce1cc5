/* Stand-in for CityEngine's org.corebounce.rcp.Log (host API, not published): a plug-in's log, written through java.util.logging. */
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	private Log(String name) {
		logger = Logger.getLogger(name);
	}

	/** @return the log of the given plug-in (or any object or class), named after its class. */
	public static Log get(Object plugin) {
		return new Log(plugin instanceof Class<?> c ? c.getName() : plugin.getClass().getName());
	}

	public void severe(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public void severe(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}

	/** The host would also show a dialog; here it is only logged. */
	public void severeDialog(String msg, Throwable t) {
		severe(msg, t);
	}

	public void severeNoDialog(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void severeNoDialog(String msg, Throwable t) {
		severe(msg, t);
	}

	public void warning(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void warning(Throwable t) {
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warning(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public void info(String msg, Throwable t) {
		logger.log(Level.INFO, msg, t);
	}
}
