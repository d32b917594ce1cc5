package example;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;

/**
 * TO BE REPLACED by the shape layers of the FileGDB import (issue 4): a minimal shape layer of boxes so that the
 * mobile scene package jobs have shapes to export until the import makes them from a .gdb.
 */
class DemoShapes extends CELayer {
	private final List<Box> boxes = new ArrayList<>();

	/** A layer of count boxes of 20 m, in a row eastwards from (x, y, north) in world coordinates. */
	DemoShapes(CEModel model, String label, double x, double y, double north, int count) {
		super(model, label);
		double[] o = new double[3];
		model.getOrigin().getOffset(o);
		for (int i = 0; i < count; i++)
			boxes.add(new Box(x + 50 * i - o[0], y - o[1], -north - o[2], 20));
	}

	@Override
	public List<?> getLayerObjects(boolean includeHidden) {
		return boxes;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		boxes.forEach(b -> box.add(b.getBoundingBox()));
		return box;
	}

	private class Box extends AbstractDerivableSource implements IDerivable {
		private final double[] vertices = new double[24];

		/** A cube of the given size from (x, y, z) in render coordinates eastwards, upwards and northwards. */
		Box(double x, double y, double z, double size) {
			for (int i = 0; i < 8; i++) {
				vertices[i * 3] = x + (i & 1) * size;
				vertices[i * 3 + 1] = y + (i >> 2) * size;
				vertices[i * 3 + 2] = z - (i >> 1 & 1) * size;
			}
		}

		@Override
		public CELayer getLayer() {
			return DemoShapes.this;
		}

		@Override
		public IDerivable[] getDerivables(boolean create) {
			return new IDerivable[] { this };
		}

		@Override
		public Object getDerivableSource() {
			return this;
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			C3DBoundingBox box = new C3DBoundingBox();
			box.add(vertices);
			return box;
		}

		@Override
		public double[] getVertices() {
			return vertices;
		}

		@Override
		public int[] getFaceCounts() {
			return new int[] { 4, 4, 4, 4, 4, 4 };
		}

		@Override
		public int[] getFaceIndices() {
			return new int[] { 0, 1, 3, 2, 4, 6, 7, 5, 0, 4, 5, 1, 2, 3, 7, 6, 0, 2, 6, 4, 1, 5, 7, 3 };
		}
	}
}
