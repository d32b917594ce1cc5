/*
 * Plugin activator that keeps the instance the framework constructs in a static field for
 * getDefault to return. If getDefault is asked too early, it prints a warning and creates a
 * fallback instance.
 */
package com.esri.formats.mspk;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

    public static final String ID = IDUtilities.id(Activator.class);
    
    private static Activator plugin;

    public Log log = Log.get(this);
    
    public Activator() {
        plugin = this;
    }

    public static Activator getDefault() {
        if (plugin == null) {
            System.err.println(Activator.class.getName()
                    + ".getDefault called before plugin initialization.");
            plugin = new Activator();
        }
        return plugin;
    }

}
