/* Stand-in for the procedural runtime's I3S encoder com.esri.prt.codecs.I3SEncoder (CityEngine's engine, not
 * published): writes the initial shapes of the derivables, with no rules applied, as one scene layer package
 * <baseName>.slpk: a stored zip after the public I3S 1.6 layout with metadata.json, 3dSceneLayer.json, a root node and
 * one node per shape whose geometry (nodes/<i>/geometries/0) is the shape's faces split into triangle fans, in the
 * default geometry schema (vertexCount, featureCount, Float32 positions relative to the node centre, UInt64 feature id,
 * UInt32 face range). GLOBAL writes WGS84 longitude, latitude and height; LOCAL the scene coordinate system.
 * The options outputPath and writeLog are taken but unused: the output goes through the job's streams, no log is kept. */
package com.esri.prt.codecs;

import com.esri.cgac.AbstractCodecInfo.ContentType;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IPRTDelegate.OpenMode;
import com.esri.prt.export.AbstractEncoderExtension;
import com.procedural.cemodel.CEModel;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;
import com.procedural.cga.CEModelGenerateContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.runtime.IProgressMonitor;

public class I3SEncoder extends AbstractEncoderExtension {
	private static final Map<String, Object> GEOMETRY_SCHEMA = obj("geometryType", "triangles", "topology", "PerAttributeArray",
			"header", List.of(obj("property", "vertexCount", "type", "UInt32"), obj("property", "featureCount", "type", "UInt32")),
			"ordering", List.of("position"), "vertexAttributes", obj("position", obj("valueType", "Float32", "valuesPerElement", 3)),
			"featureAttributeOrder", List.of("id", "faceRange"), "featureAttributes",
			obj("id", obj("valueType", "UInt64", "valuesPerElement", 1),
					"faceRange", obj("valueType", "UInt32", "valuesPerElement", 2)));

	@Override
	public Map<String, Object> getDefaultOptions() {
		return obj("baseName", "i3s", "sceneType", "Global", "outputPath", "", "writeLog", false);
	}

	@Override
	public void encode(GenerateJob job, CEModelGenerateContext context, EncoderOptions options, IProgressMonitor monitor)
			throws IOException, CEClientException {
		CEModel model = context.getModel();
		CoordSys cs = model.getSceneCS();
		boolean global = "Global".equals(options.get("sceneType"));
		if (cs == null || !global && !"Local".equals(options.get("sceneType")))
			throw new CEClientException("I3S needs a scene coordinate system and a sceneType of Global or Local", null);
		String wkid = global ? "4326" : cs.getCode();
		double[] origin = new double[3];
		model.getOrigin().getOffset(origin);
		List<IDerivable> shapes = context.getDerivables();
		monitor.beginTask("I3S", shapes.size());
		List<Object> children = new ArrayList<>();
		C3DBoundingBox all = new C3DBoundingBox(), allProjected = new C3DBoundingBox();
		try (ZipOutputStream slpk = new ZipOutputStream(
				job.createStream(getId(), ContentType.BINARY, options.get("baseName") + ".slpk", OpenMode.CREATE))) {
			for (int i = 0; i < shapes.size(); i++) {
				double[] xyz = corners(shapes.get(i));
				C3DBoundingBox projected = new C3DBoundingBox();
				for (int v = 0; v < xyz.length; v += 3) {
					xyz[v] = (xyz[v] + origin[0]) / cs.getToMeter();
					double north = -(xyz[v + 2] + origin[2]) / cs.getToMeter();
					xyz[v + 2] = xyz[v + 1] + origin[1];
					xyz[v + 1] = north;
					projected.add(xyz[v], xyz[v + 1], xyz[v + 2]);
				}
				if (global)
					lonLat(cs, xyz);
				C3DBoundingBox box = new C3DBoundingBox();
				box.add(xyz);
				all.add(box);
				allProjected.add(projected);
				double[] mbs = mbs(box, projected, cs.getToMeter());
				children.add(obj("id", "" + i, "href", "../" + i, "mbs", mbs));
				entry(slpk, "nodes/" + i + "/3dNodeIndexDocument.json", obj("id", "" + i, "level", 1, "mbs", mbs, "parentNode",
						obj("id", "root", "href", "../root"), "geometryData", List.of(obj("href", "./geometries/0"))));
				entry(slpk, "nodes/" + i + "/geometries/0", geometry(xyz, mbs, i));
				monitor.worked(1);
			}
			double[] mbs = mbs(all, allProjected, cs.getToMeter());
			entry(slpk, "nodes/root/3dNodeIndexDocument.json", obj("id", "root", "level", 0, "mbs", mbs, "children", children));
			String crs = "http://www.opengis.net/def/crs/EPSG/0/" + wkid;
			entry(slpk, "3dSceneLayer.json", obj("id", 0, "name", options.get("baseName"), "layerType", "3DObject",
					"spatialReference", obj("wkid", Integer.parseInt(wkid), "latestWkid", Integer.parseInt(wkid)),
					"store", obj("profile", "meshpyramids", "version", "1.6", "rootNode", "./nodes/root", "extent",
							new double[] { all.ext[0], all.ext[1], all.ext[3], all.ext[4] }, "indexCRS", crs,
							"vertexCRS", crs, "lodType", "MeshPyramid", "defaultGeometrySchema", GEOMETRY_SCHEMA)));
			entry(slpk, "metadata.json", obj("folderPattern", "BASIC", "ArchiveCompressionType", "STORE",
					"ResourceCompressionType", "NONE", "I3SVersion", "1.6", "nodeCount", shapes.size() + 1));
		}
	}

	/** @return the render coordinates of the triangle corners of the shape's faces, split into fans */
	private static double[] corners(IDerivable shape) {
		double[] v = shape.getVertices();
		int[] counts = shape.getFaceCounts(), indices = shape.getFaceIndices();
		List<Integer> corners = new ArrayList<>();
		for (int f = 0, start = 0; f < counts.length; start += counts[f++])
			for (int k = 1; k + 1 < counts[f]; k++)
				corners.addAll(List.of(indices[start], indices[start + k], indices[start + k + 1]));
		double[] xyz = new double[corners.size() * 3];
		for (int c = 0; c < corners.size(); c++)
			System.arraycopy(v, corners.get(c) * 3, xyz, c * 3, 3);
		return xyz;
	}

	private static void lonLat(CoordSys cs, double[] xyz) throws CEClientException {
		double[] xs = new double[xyz.length / 3], ys = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xyz[i * 3];
			ys[i] = xyz[i * 3 + 1];
		}
		try {
			cs.unproject2DLonLatDeg(xs, ys);
		} catch (ProjectionException e) {
			throw new CEClientException("Cannot project the shapes to WGS84", e);
		}
		for (int i = 0; i < xs.length; i++) {
			xyz[i * 3] = xs[i];
			xyz[i * 3 + 1] = ys[i];
		}
	}

	/** @return the centre of box and the radius in metres of the box measured in the planar system of the given unit */
	private static double[] mbs(C3DBoundingBox box, C3DBoundingBox planar, double toMeter) {
		double[] e = planar.getExtent();
		double[] x = box.ext;
		return new double[] { (x[0] + x[3]) / 2, (x[1] + x[4]) / 2, (x[2] + x[5]) / 2,
				Math.hypot(Math.hypot(e[0] * toMeter, e[1] * toMeter), e[2]) / 2 };
	}

	private static byte[] geometry(double[] xyz, double[] mbs, long id) {
		int vertices = xyz.length / 3, features = vertices > 0 ? 1 : 0;
		ByteBuffer b = ByteBuffer.allocate(8 + xyz.length * 4 + features * 16).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(vertices).putInt(features);
		for (int i = 0; i < xyz.length; i++)
			b.putFloat((float) (xyz[i] - mbs[i % 3]));
		if (features > 0)
			b.putLong(id).putInt(0).putInt(vertices / 3 - 1);
		return b.array();
	}

	private static void entry(ZipOutputStream zip, String name, Object content) throws IOException {
		byte[] data = content instanceof byte[] bytes ? bytes : json(content).getBytes(StandardCharsets.UTF_8);
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static String json(Object v) {
		if (v instanceof Map<?, ?> m)
			return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		if (v instanceof List<?> l)
			return l.stream().map(I3SEncoder::json).collect(Collectors.joining(",", "[", "]"));
		if (v instanceof double[] d)
			return json(Arrays.stream(d).boxed().toList());
		if (v instanceof String s)
			return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		return String.valueOf(v);
	}
}
