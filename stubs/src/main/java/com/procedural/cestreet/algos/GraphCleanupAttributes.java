/* Stand-in for CityEngine's com.procedural.cestreet.algos.GraphCleanupAttributes (host API, not published): the
 * settings of the Cleanup Graph tool, distances in metres. Of the tool, this stand-in rebuilds node merging only (see
 * CEAbstractLayerImporterWithCleanup.graphCleanup). */
package com.procedural.cestreet.algos;

public class GraphCleanupAttributes {
	public static final float DEFAULT_SNAPPING_H_DIST = 5f;
	public static final float DEFAULT_MERGING_V_DIST = 5f;

	public boolean intersectSegments;
	public boolean snapNodesToSegments;
	public float snappingHDist;
	public float snappingVDist;
	public boolean mergeNodes;
	public float mergingVDist;
	public float mergingHDist;
	public boolean resolveConflictShapes;

	public GraphCleanupAttributes(boolean intersectSegments, boolean snapNodesToSegments, float snappingHDist, float snappingVDist,
			boolean mergeNodes, float mergingVDist, float mergingHDist, boolean resolveConflictShapes) {
		this.intersectSegments = intersectSegments;
		this.snapNodesToSegments = snapNodesToSegments;
		this.snappingHDist = snappingHDist;
		this.snappingVDist = snappingVDist;
		this.mergeNodes = mergeNodes;
		this.mergingVDist = mergingVDist;
		this.mergingHDist = mergingHDist;
		this.resolveConflictShapes = resolveConflictShapes;
	}
}
