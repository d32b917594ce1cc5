package com.esri.formats.tpk;

/**
 * Tiling scheme for AGOL.
 *
 */
public class AgolTilingScheme extends TilingScheme {
	
	/**
	 * Takes size, position, frame and fromMeter from the layer, with AgolConstants.AGOL_POSITION
	 * as the scheme's fixed position.
	 */
	protected static class AgolTerrain extends Terrain {
		public AgolTerrain(LayerInfo layerInfo) {
			super(layerInfo.pcsSize, layerInfo.pcsPosition, AgolConstants.AGOL_POSITION, layerInfo.frame, layerInfo.fromMeter);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param layerInfo
	 *            the defining layer info
	 */
	public AgolTilingScheme(LayerInfo layerInfo) {
		super(new AgolTerrain(layerInfo));
	}
	
	/**
	 * Checks that no tiles have negative numbering.
	 *
	 * @param layerInfo
	 *            the Layer info from which a tiling scheme wanted to be
	 *            calculated.
	 * @return true if the tiling scheme is valid.
	 */
	public static boolean contains(LayerInfo layerInfo) {
		// Only the tile ranges at the terrain's own resolution are checked, not those of other
		// levels.
		AgolTerrain terrain = new AgolTerrain(layerInfo);
		double resolution = terrain.getResolution();
		Range[] ranges = terrain.getTileRanges(resolution);
		for (Range range : ranges) {
			if (range.minimum < 0) {
				return false;
			}
		}
		return true;
	}

}
