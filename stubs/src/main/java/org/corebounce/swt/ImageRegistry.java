/* Stand-in for CityEngine's org.corebounce.swt.ImageRegistry (host API, not published): images of the plug-ins.
 * Every plug-in keeps its icons as class path resources (e.g. /icons/x.png) and all share one class path here. */
package org.corebounce.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageRegistry {
	private static final Map<String, Image> IMAGES = new HashMap<>();

	/** @return the descriptor of the plug-in's image at the given path */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		return ImageDescriptor.createFromURL(ImageRegistry.class.getResource(path));
	}

	/** @return the plug-in's image at the given path, made once and shared: the caller must not dispose it */
	public static synchronized Image getPluginImage(String pluginId, String path) {
		return IMAGES.computeIfAbsent(path, p -> getPluginImageDescriptor(pluginId, p).createImage());
	}
}
