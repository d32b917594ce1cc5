/*
 * Checks how FileGDBImportUtils turns shape buffers into scene geometry. Polygon rows of a TestGdb
 * table go through createMultiPartShapeLayer, and multipatch buffers from TestGdb.multipatch go
 * through createCEGeometry. Results are judged by the vertex count of each face, the hole links,
 * and the signed area of each face seen from above, which areas computes. The BeforeEach step
 * makes the scene the current model before each test.
 */
package com.esri.formats.filegdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdbapi.MultiPatchShapeBufferJ;
import com.esri.formats.filegdb.FileGDBImportUtils.ProtoLayer;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSysFactory;

import java.io.File;

import org.corebounce.io.XFile;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.GeometryUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileGDBImportUtilsTest {
	/** Clockwise (an outer ring in Esri's winding) and counter-clockwise (a hole) squares, x, y pairs. */
	private static final double[] OUTER = { 0, 0, 0, 20, 20, 20, 20, 0 }, HOLE = { 5, 5, 15, 5, 15, 15, 5, 15 };
	/**
	 * A second square with its own hole lies beside the first, so each hole has to be matched with
	 * the outer ring that contains it.
	 */
	private static final double[] OUTER_B = { 30, 0, 30, 10, 40, 10, 40, 0 }, HOLE_B = { 33, 3, 37, 3, 37, 7, 33, 7 };

	@TempDir
	File tmp;
	private final CEModel model = new CEModel("Test", null);

	@BeforeEach
	void openScene() {
		CEModelProvider.getDefault().setCurrentModel(model);
	}

	@Test
	void polygonRingsBecomeUpwardFacesWithTheirHolesAndSkipDegenerateParts() throws Exception {
		new TestGdb(new File(tmp, "t.gdb")).table("Polys", "Polygon", "OBJECTID OID, SHAPE Geometry", //
				"1\t" + TestGdb.polygon(OUTER, HOLE), //
				"2\t" + TestGdb.polygon(HOLE), // counter-clockwise only: a hole without outer ring, no shape
				"3\t" + TestGdb.polygon(OUTER, OUTER_B, HOLE_B, HOLE), // each hole inside its outer ring
				"4\t" + TestGdb.polygon(new double[] { 50, 50, 51, 51 }, OUTER, HOLE)); // a part of two edges first
		DatabaseReader db = DatabaseReader.create(XFile.get(new File(tmp, "t.gdb")));
		try {
			IDatasetReader reader = db.getDatasetReader("\\Polys");
			IEnumRows rows = reader.openDataset().search("*", "", true);
			ProtoLayer<CESingleDerivableSource> layer = FileGDBImportUtils.createMultiPartShapeLayer(model, rows,
					new FieldImporter(new FileGDBImportSession(), reader, rows.getFields()), reader, false);
			// Row 2 yields no shape, so the three objects are rows 1, 3 and 4 in row order; the
			// label check on the second object confirms this.
			assertEquals(3, layer.objects.size());
			assertTrue(layer.objects.get(1).toString().startsWith("Shape 3"));
			// areas of the faces seen from above: outer minus hole
			assertArrayEquals(new double[] { 300 }, areas(layer.objects.get(0)), 1e-3);
			// The first outer ring is 20 by 20 minus a 10 by 10 hole, 400 − 100 = 300. The second
			// is 10 by 10 minus its 4 by 4 hole, 100 − 16 = 84. Row 4 loses its two-point part and
			// keeps 300.
			assertArrayEquals(new double[] { 300, 84 }, areas(layer.objects.get(1)), 1e-3);
			assertArrayEquals(new double[] { 300 }, areas(layer.objects.get(2)), 1e-3);
		} finally {
			DatabaseReader.destroy(db);
		}
	}

	@Test
	void multipatchPartTypesBecomeFacesAndHoles() throws Exception {
		// Each part lists x, y, z triples, and the square and the inner ring are closed by
		// repeating their first point.
		double[] square = { 0, 0, 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 0, 0, 0 }, inner = { 2, 2, 0, 8, 2, 0, 8, 8, 0, 2, 8, 0, 2, 2, 0 };
		double[] strip = { 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1 }, fan = { 0, 0, 2, 1, 0, 2, 1, 1, 2, 0, 1, 2, 0, 2, 2 };
		double[] triangles = { 0, 0, 3, 1, 0, 3, 0, 1, 3, 1, 1, 3, 2, 1, 3, 1, 2, 3 }, degenerate = { 0, 0, 4, 1, 1, 4 };
		// This one-element array receives the number of degenerate parts skipped: 1, for the
		// two-point part.
		int[] degenerateParts = { 0 };
		// first ring, ring (a hole of it), triangle strip, triangle fan, triangles, a part of two points
		C3DGeometryData<CEGeometry.Material> mesh = geometry(new int[] { 4, 5, 0, 1, 6, 6 }, degenerateParts, square, inner, strip, fan, triangles,
				degenerate);
		// dicts[0] holds the vertex count of each face: 4 and 4 for the square and its hole. The
		// 4-point strip gives 2 triangles, the 5-point fan gives 3 and the 6 triangle points give
		// 2, nine faces in all.
		assertArrayEquals(new int[] { 4, 4, 3, 3, 3, 3, 3, 3, 3 }, mesh.dicts[0]);
		// dicts[2] is {0, 1, -1} whenever the inner ring is a hole of the square, both here and in
		// the two-part mesh below.
		assertArrayEquals(new int[] { 0, 1, -1 }, mesh.dicts[2]);
		assertEquals(1, degenerateParts[0]);
		assertTrue(IC3DGeometryContainerUtils.checkHoleWindings(mesh));
		// outer ring and inner ring: the hole is cut out of the upward face
		mesh = geometry(new int[] { 2, 3 }, degenerateParts, square, inner);
		assertArrayEquals(new int[] { 0, 1, -1 }, mesh.dicts[2]);
		// The 10 by 10 square minus the 6 by 6 inner ring leaves 100 − 36 = 64. The area is
		// positive, so the face points up.
		assertArrayEquals(new double[] { 64 }, areas(new CESingleDerivableSource(model, "m", mesh)), 1e-3);
	}

	private C3DGeometryData<CEGeometry.Material> geometry(int[] types, int[] degenerateParts, double[]... parts) throws Exception {
		// Wraps the bytes from TestGdb.multipatch in a shape buffer and converts them relative to
		// the model's origin, with the null projection.
		return FileGDBImportUtils.createCEGeometry(new MultiPatchShapeBufferJ(TestGdb.multipatch(types, parts)), model.getOrigin(),
				CoordSysFactory.getNullProjection(), false, null, degenerateParts);
	}

	/** The area of each face, positive if it faces up. */
	private static double[] areas(CESingleDerivableSource shape) {
		// Faces are consecutive runs in the index list, and k advances by each face's count. Each
		// face is copied into a flat float array of x, y, z so that area3D can give its signed
		// area.
		double[] v = shape.getVertices(), areas = new double[shape.getFaceCounts().length];
		int[] counts = shape.getFaceCounts(), indices = shape.getFaceIndices();
		// For counts {4, 3}, face 0 reads indices 0 to 3, and face 1 starts at k = 4.
		for (int f = 0, k = 0; f < counts.length; k += counts[f++]) {
			float[] face = new float[3 * counts[f]];
			for (int i = 0; i < face.length; i++)
				face[i] = (float) v[3 * indices[k + i / 3] + i % 3];
			areas[f] = GeometryUtilities.area3D(face);
		}
		return areas;
	}
}
