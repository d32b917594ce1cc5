/*
 * Stand-in for the FileGDB API's com.esri.filegdbapi.MultiPatchShapeBufferJ (Esri's API, not published): reads a
 * multipatch shape buffer with its part types, Zs, texture coordinates and materials, laid out as the Driver describes.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.Num;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MultiPatchShapeBufferJ extends ShapeBuffer.MultiPart {

	private int texturesAt = -1, materialsAt = -1;

	private int[] materialOffsets = new int[1];

	/** Reads the multipatch; throws if the bytes are no complete multipatch shape buffer. */
	public MultiPatchShapeBufferJ(byte[] shapeBuffer) throws GeodatabaseException {
		super(shapeBuffer);
		try {
			ShapeType type = getShapeType();
			if (kind(type) != MULTIPATCH)
				throw new GeodatabaseException("Not a multipatch shape buffer: " + type);
			int at = pointsAt() + 16 * numPoints() + (hasZs(type) ? 16 + 8 * numPoints() : 0) + (hasMs(type) ? 16 + 8 * numPoints() : 0);
			if (hasTextures(type)) {
				texturesAt = at;
				at += 4 + 4 * numParts() + 8 * buf.getInt(at);
			}
			if (hasMaterials(type)) {
				materialsAt = at;
				materialOffsets = new int[buf.getInt(at) + 1];
				int offset = 0;
				for (int m = 0; m < materialOffsets.length - 1; m++) {
					materialOffsets[m] = offset;
					int props = buf.getInt(at + 8 + offset);
					offset += 4;
					for (int p = 0; p < props; p++)
						offset += 20 + buf.getInt(at + 8 + offset + 16);
				}
				materialOffsets[materialOffsets.length - 1] = offset;
				if (offset != buf.getInt(at + 4))
					throw new GeodatabaseException("Multipatch material block size mismatch");
				at += 8 + offset;
			}
			if (at > buf.capacity())
				throw new GeodatabaseException("Multipatch shape buffer is truncated");
		} catch (IndexOutOfBoundsException e) {
			throw new GeodatabaseException("Multipatch shape buffer is truncated");
		}
	}

	/** Part descriptors: the part type in bits 0-7, the material index in bits 8 and up. */
	public int[] getPartDescriptors() {
		return ints(44 + 4 * numParts(), numParts());
	}

	public int getMaterialIndex(int part) {
		return getPartDescriptors()[part] >>> 8;
	}

	public boolean hasTextures(ShapeType type) {
		return type == ShapeType.shapeGeneralMultiPatch && (buf.getInt(0) & HAS_TEXTURES) != 0;
	}

	public boolean hasMaterials(ShapeType type) {
		return type == ShapeType.shapeGeneralMultiPatch && (buf.getInt(0) & HAS_MATERIALS) != 0;
	}

	/**
	 * Hands out the number of texture coordinates and of their floats, and fills (where not null) the first texture
	 * coordinate of each part and the coordinates (u, v).
	 */
	public void getTextures(Num count, Num floats, int[] textureParts, float[] textures) {
		int n = texturesAt < 0 ? 0 : buf.getInt(texturesAt);
		count.value = n;
		floats.value = 2L * n;
		if (textureParts != null && n > 0)
			System.arraycopy(ints(texturesAt + 4, numParts()), 0, textureParts, 0, Math.min(numParts(), textureParts.length));
		if (textures != null)
			for (int i = 0; i < Math.min(2 * n, textures.length); i++)
				textures[i] = buf.getFloat(texturesAt + 4 + 4 * numParts() + 4 * i);
	}

	/** Size in bytes of the material records. */
	public int getMaterialBlockSize() {
		return materialOffsets[materialOffsets.length - 1];
	}

	/**
	 * Hands out the number of materials and the size of their records, and fills (where not null) the offset of each
	 * record (plus the end) and the record bytes.
	 */
	public void getMaterials(Num numMaterials, Num size, int[] startOffsets, byte[] materials) {
		numMaterials.value = materialOffsets.length - 1;
		size.value = getMaterialBlockSize();
		if (startOffsets != null)
			System.arraycopy(materialOffsets, 0, startOffsets, 0, Math.min(materialOffsets.length, startOffsets.length));
		if (materials != null && materialsAt >= 0)
			buf.get(materialsAt + 8, materials, 0, Math.min(materials.length, getMaterialBlockSize()));
	}

	public MaterialBlock[] getMaterialBlocks() {
		MaterialBlock[] blocks = new MaterialBlock[materialOffsets.length - 1];
		for (int m = 0; m < blocks.length; m++) {
			blocks[m] = new MaterialBlock();
			int at = materialsAt + 8 + materialOffsets[m];
			for (int p = buf.getInt(at), i = 0; i < p; i++) {
				MaterialProperty prop = new MaterialProperty(buf, at + 4);
				blocks[m].props.add(prop);
				at += 20 + prop.size;
			}
		}
		return blocks;
	}

	/** The properties of one material. */
	public static class MaterialBlock {

		private final List<MaterialProperty> props = new ArrayList<>();

		public List<MaterialProperty> getProps() {
			return props;
		}
	}

	/** A material property: type, width, height, alpha offset, size, then size bytes of data (type 2: a texture). */
	public static class MaterialProperty {

		public final int materialType, width, height, alphaOffset, size;

		/** The data; for textures JPEG bytes, from alphaOffset on (if > 0) the deflated alpha channel. */
		public final ByteBuffer texBuff;

		MaterialProperty(ByteBuffer buf, int at) {
			materialType = buf.getInt(at);
			width = buf.getInt(at + 4);
			height = buf.getInt(at + 8);
			alphaOffset = buf.getInt(at + 12);
			size = buf.getInt(at + 16);
			texBuff = buf.slice(at + 20, size);
		}
	}
}
