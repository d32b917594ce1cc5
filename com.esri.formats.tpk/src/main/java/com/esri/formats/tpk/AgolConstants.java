package com.esri.formats.tpk;

import org.corebounce.math.Vector2D;

/**
 * Operating constants for Tpk building.
 *
 */
public class AgolConstants {


    /**
     * Position of AGOL WebMercator coordinate system
     */
    public static final Vector2D AGOL_POSITION = new Vector2D(-20037508.342787, 20037508.342787);
    // resolution for the toplevel ("zero") level in m/pixel
	public static final double ROOT_RESOLUTION = 156543.03392804097;
	// if resolution is closer than this number to a level resolution, it will be treated as if it resembled that level
	public static final double RESOLUTION_CLOSE = 0.001;

}
