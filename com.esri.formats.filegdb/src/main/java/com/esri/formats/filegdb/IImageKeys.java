/*
 * Icon paths within the plugin, used for image registry lookups.
 */
package com.esri.formats.filegdb;

public interface IImageKeys {

	public String LAYERS = "/icons/layers.png";
	public String WARNING = "/icons/warning.png";
}
