/* Part of the stand-in for the FileGDB API (Esri's API, not published): shape buffer classes over Esri shape buffer bytes (see Driver). */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IPointShapeBuffer;
import com.esri.filegdb.IShapeBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** A shape buffer: little-endian bytes, an int shape type (general types with flags in the high bits), then the shape. */
class ShapeBuffer implements IShapeBuffer {

	static final int HAS_ZS = 0x80000000, HAS_MS = 0x40000000, HAS_TEXTURES = 0x04000000, HAS_MATERIALS = 0x01000000;

	/** Codes of the shape types, in the order of {@link ShapeType}. */
	private static final int[] CODES = { 0, 1, 21, 11, 9, 8, 28, 18, 20, 3, 23, 13, 10, 5, 25, 15, 19, 31, 32, 50, 51, 52, 53, 54 };

	static final int NULL = 0, POINT = 1, MULTIPOINT = 2, MULTIPART = 3, MULTIPATCH = 4;

	final ByteBuffer buf;

	ShapeBuffer(byte[] bytes) {
		buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The shape buffer class for the bytes' shape type. */
	static IShapeBuffer wrap(byte[] bytes) {
		ShapeBuffer shape = new ShapeBuffer(bytes);
		return switch (kind(shape.getShapeType())) {
		case POINT -> new Point(bytes);
		case MULTIPART -> new MultiPart(bytes);
		default -> shape;
		};
	}

	static int kind(ShapeType type) {
		String name = type.name();
		return type == ShapeType.shapeNull ? NULL
				: name.contains("Point") ? POINT
						: name.contains("Multipoint") ? MULTIPOINT : name.contains("MultiPatch") ? MULTIPATCH : MULTIPART;
	}

	@Override
	public ShapeType getShapeType() {
		int code = buf.getInt(0) & 0xff;
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] == code)
				return ShapeType.values()[i];
		return ShapeType.shapeNull;
	}

	private boolean general(ShapeType type) {
		return type.name().contains("General");
	}

	@Override
	public boolean hasZs(ShapeType type) {
		String name = type.name();
		return general(type) ? (buf.getInt(0) & HAS_ZS) != 0 : name.endsWith("Z") || name.endsWith("ZM") || kind(type) == MULTIPATCH;
	}

	boolean hasMs(ShapeType type) {
		return general(type) ? (buf.getInt(0) & HAS_MS) != 0 : type.name().endsWith("M");
	}

	@Override
	public byte[] shapeBuffer() {
		return buf.array();
	}

	/** Offset of the Z range (followed by the Zs) of multipoints, multiparts and multipatches. */
	int zAt() {
		ShapeType type = getShapeType();
		if (kind(type) == MULTIPOINT)
			return 40 + 16 * buf.getInt(36);
		return 44 + (kind(type) == MULTIPATCH ? 8 : 4) * buf.getInt(36) + 16 * buf.getInt(40);
	}

	/** xMin, yMin, xMax, yMax, zMin, zMax (NaN without Zs), or null for a null shape. */
	double[] extent() {
		ShapeType type = getShapeType();
		double z0 = Double.NaN, z1 = Double.NaN;
		if (kind(type) == NULL)
			return null;
		if (kind(type) == POINT) {
			if (hasZs(type))
				z0 = z1 = buf.getDouble(20);
			return new double[] { buf.getDouble(4), buf.getDouble(12), buf.getDouble(4), buf.getDouble(12), z0, z1 };
		}
		if (hasZs(type)) {
			z0 = buf.getDouble(zAt());
			z1 = buf.getDouble(zAt() + 8);
		}
		return new double[] { buf.getDouble(4), buf.getDouble(12), buf.getDouble(20), buf.getDouble(28), z0, z1 };
	}

	double[] doubles(int at, int count) {
		double[] result = new double[count];
		for (int i = 0; i < count; i++)
			result[i] = buf.getDouble(at + 8 * i);
		return result;
	}

	int[] ints(int at, int count) {
		int[] result = new int[count];
		for (int i = 0; i < count; i++)
			result[i] = buf.getInt(at + 4 * i);
		return result;
	}

	/** Point: type, x, y, then z if it has Zs (and m if it has Ms). */
	static final class Point extends ShapeBuffer implements IPointShapeBuffer {

		Point(byte[] bytes) {
			super(bytes);
		}

		@Override
		public double[] getPoint() {
			return doubles(4, 2);
		}

		@Override
		public double getZ() {
			return hasZs(getShapeType()) ? buf.getDouble(20) : 0;
		}
	}

	/**
	 * Polyline, polygon and multipatch: type, box (xMin, yMin, xMax, yMax), numParts, numPoints, parts, part types
	 * (multipatches only), points (x, y), Z range and Zs if it has Zs, M range and Ms if it has Ms.
	 */
	static class MultiPart extends ShapeBuffer implements IMultiPartShapeBuffer {

		MultiPart(byte[] bytes) {
			super(bytes);
		}

		/** A zeroed buffer of the type and size. */
		static MultiPart create(ShapeType type, int numParts, int numPoints) throws GeodatabaseException {
			if (kind(type) != MULTIPART && kind(type) != MULTIPATCH)
				throw new GeodatabaseException("Not a multipart shape type: " + type);
			ShapeBuffer probe = new ShapeBuffer(new byte[4]);
			probe.buf.putInt(0, CODES[type.ordinal()]);
			int zm = (probe.hasZs(type) ? 16 + 8 * numPoints : 0) + (probe.hasMs(type) ? 16 + 8 * numPoints : 0);
			int size = 44 + (kind(type) == MULTIPATCH ? 8 : 4) * numParts + 16 * numPoints + zm;
			MultiPart shape = new MultiPart(new byte[size]);
			shape.buf.putInt(0, CODES[type.ordinal()]).putInt(36, numParts).putInt(40, numPoints);
			return shape;
		}

		int numParts() {
			return buf.getInt(36);
		}

		int numPoints() {
			return buf.getInt(40);
		}

		int pointsAt() {
			return 44 + (kind(getShapeType()) == MULTIPATCH ? 8 : 4) * numParts();
		}

		@Override
		public double[] getPoints() {
			return doubles(pointsAt(), 2 * numPoints());
		}

		@Override
		public int[] getParts() {
			return ints(44, numParts());
		}

		@Override
		public double[] getZs() {
			return hasZs(getShapeType()) ? doubles(zAt() + 16, numPoints()) : null;
		}

		@Override
		public void setPoints(double[] xy) {
			for (int i = 0; i < xy.length; i++)
				buf.putDouble(pointsAt() + 8 * i, xy[i]);
		}

		@Override
		public void setParts(int[] parts) {
			for (int i = 0; i < parts.length; i++)
				buf.putInt(44 + 4 * i, parts[i]);
		}

		@Override
		public void setZs(double[] zs) {
			for (int i = 0; i < zs.length; i++)
				buf.putDouble(zAt() + 16 + 8 * i, zs[i]);
		}

		@Override
		public void calculateExtent() {
			double[] xy = getPoints(), zs = getZs();
			double[] box = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
			for (int i = 0; i < xy.length; i++) {
				box[i % 2] = Math.min(box[i % 2], xy[i]);
				box[2 + i % 2] = Math.max(box[2 + i % 2], xy[i]);
			}
			for (int i = 0; i < 4; i++)
				buf.putDouble(4 + 8 * i, box[i]);
			if (zs != null)
				buf.putDouble(zAt(), Arrays.stream(zs).min().orElse(0)).putDouble(zAt() + 8, Arrays.stream(zs).max().orElse(0));
		}
	}
}
