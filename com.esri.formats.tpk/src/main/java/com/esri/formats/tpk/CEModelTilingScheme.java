package com.esri.formats.tpk;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

/**
 * Tiling scheme with coordinate system of the current model.
 *
 */
public class CEModelTilingScheme extends TilingScheme {

	protected static class CEModelTerrain extends Terrain {
		public CEModelTerrain(LayerInfo layerInfo) {
			// The origin is read from the current model once, at construction, so the scheme does
			// not follow a later change of model.
			super(layerInfo.pcsSize, layerInfo.pcsPosition, getModelTileOrigin(), layerInfo.frame, layerInfo.fromMeter);
		}
		
		/**
		 * @return the CEModel coordinate that represents the origin of the TPK coordinate system.
		 */
		private static Vector2D getModelTileOrigin() {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			C3DBoundingBox frame = model.getBoundingBox();
			Vector3D modelOrigin = model.getOrigin().render2wc(Vector3Df.ZERO);
	        // The tile origin takes the box's minimum X and the negated minimum Z, each shifted by
	        // the model origin in world coordinates.
	        return new Vector2D(frame.getMinX() + modelOrigin.x(), -frame.getMinZ() + modelOrigin.z());
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param layerInfo
	 *            the defining layer info
	 */
	public CEModelTilingScheme(LayerInfo layerInfo) {
		super(new CEModelTerrain(layerInfo));
	}

}
