package com.esri.formats.tpk;

/**
 * SWT Image keys for this plugin.
 * 
 * @see SWTUtilities keys and map entries should be long enough to label the
 *      image content.
 */
public interface IImageKeys {

	/**
	 * Tile package image.
	 */
	public static final String TPK = "/icons/tpk64x64.png";

}
