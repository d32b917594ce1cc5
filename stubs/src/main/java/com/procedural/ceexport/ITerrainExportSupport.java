/* Stand-in for CityEngine's com.procedural.ceexport.ITerrainExportSupport (host API, not published): whether and how an
 * export takes the scene's terrains along. */
package com.procedural.ceexport;

public interface ITerrainExportSupport {
	enum ETerrainMode {
		TERRAIN_NONE
	}

	ETerrainMode getTerrainMode();

	boolean doSimplifyTerrain();
}
