/*
 * Checks the tiling rules for tile packages: the AGOL level list and tile ranges for a terrain,
 * and how CompactTileStorage groups tiles into bundles and lays out their index. It also checks
 * how the colour and height resizers merge four child tiles into one parent. Storage writes go to
 * an in-memory writer that records each layer file by path, so the bundle bytes can be read back
 * directly.
 */
package com.esri.formats.tpk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.formats.tpk.resizer.ColorAverageResizer;
import com.esri.formats.tpk.resizer.FloatLowerAverageResizer;
import com.esri.formats.tpk.tilestorage.CompactTileStorage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Vector2D;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.RGBA8Frame;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class TilingRulesTest {
	/**
	 * 8192 is 2^13, giving the resolution of level 13; TILE13 is the ground width of one 256-pixel
	 * tile at that level.
	 */
	private static final double LEVEL13 = AgolConstants.ROOT_RESOLUTION / 8192;
	private static final double TILE13 = 256 * LEVEL13;

	@Test
	void agolLevelsAndTileRanges() {
		// 2 km at 20 m per pixel, 100 m into tile column 3 and tile row 2 of level 13
		Vector2D position = new Vector2D(AgolConstants.AGOL_POSITION.x() + 3 * TILE13 + 100,
				AgolConstants.AGOL_POSITION.y() - 2 * TILE13 - 100);
		TilingScheme.LayerInfo info = new TilingScheme.LayerInfo("L", position, new Vector2D(2000, 2000),
				new FloatFrame(100, 100, 1), 1);
		TilingScheme scheme = new AgolTilingScheme(info);
		TilingScheme.Level[] levels = scheme.getLevels();
		// There are fourteen levels, from 13 down to 0, with the finest first.
		assertEquals(14, levels.length);
		assertEquals(13, levels[0].id);
		assertEquals(LEVEL13, levels[0].resolution, 1e-9);
		assertEquals(0, levels[13].id);
		TilingScheme.Range[] ranges = scheme.getTerrain().getTileRanges(LEVEL13);
		// The 2 km terrain, 100 m in from a tile corner, fits in column 3 and row 2 only.
		assertEquals(3, ranges[0].minimum);
		assertEquals(3, ranges[0].maximum);
		assertEquals(2, ranges[1].minimum);
		assertEquals(2, ranges[1].maximum);
		// One tile on each of the 14 levels.
		assertEquals(14, scheme.getTileCount());
		assertTrue(AgolTilingScheme.contains(info));
		// A terrain that starts west of the AGOL origin is not contained.
		TilingScheme.LayerInfo west = new TilingScheme.LayerInfo("W", new Vector2D(AgolConstants.AGOL_POSITION.x() - 100,
				0), new Vector2D(2000, 2000), new FloatFrame(100, 100, 1), 1);
		assertFalse(AgolTilingScheme.contains(west));
	}

	@Test
	void bundlesGroupTilesBy128AndIndexThemColumnByColumn() throws Exception {
		Map<String, byte[]> written = new TreeMap<>();
		// Only layer data is kept, under '/'-separated paths, so the names match on any platform.
		CompactTileStorage storage = new CompactTileStorage(new ITilePackageWriter() {
			public void writeMetaData(byte[] data, File path) {
			}

			public void createLayer(String name) {
			}

			public void writeLayerData(byte[] data, File path) {
				written.put(path.getPath().replace('\\', '/'), data);
			}

			public void close() {
			}

			public File getOutputFile() {
				return null;
			}
		});
		// Level id 3 gives the L03 folder.
		TilingScheme.Level level = new TilingScheme.Level(3, 1);
		// Tile arguments are row, then column. Row 1 falls in the first bundle; row 130 falls in
		// the bundle for rows 128 to 255, named R0080 because 128 is 80 in hex.
		storage.store(new TilingScheme.Tile(new Vector2D(0, 0), level, 1, 2), new RGBA8Frame(256, 256));
		storage.store(new TilingScheme.Tile(new Vector2D(0, 0), level, 130, 5), new RGBA8Frame(256, 256));
		storage.finish(new NullProgressMonitor());
		assertEquals(2, storage.getCountBundles());
		assertArrayEquals(new String[] { "_alllayers/L03/R0000C0000.bundle", "_alllayers/L03/R0000C0000.bundlx",
				"_alllayers/L03/R0080C0000.bundle", "_alllayers/L03/R0080C0000.bundlx" }, written.keySet().toArray());
		byte[] bundlx = written.get("_alllayers/L03/R0080C0000.bundlx");
		// The index is a 16-byte header, 5 bytes for each of the 128 x 128 slots, and a 16-byte
		// trailer: 81952 bytes.
		assertEquals(16 + 5 * 128 * 128 + 16, bundlx.length);
		ByteBuffer index = ByteBuffer.wrap(bundlx).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer bundle = ByteBuffer.wrap(written.get("_alllayers/L03/R0080C0000.bundle")).order(ByteOrder.LITTLE_ENDIAN);
		// Row 130 is row 2 within its bundle, and slots run column by column, so column 5 puts it
		// at slot 5 * 128 + 2 = 642.
		int offset = index.getInt(16 + 5 * (5 * 128 + 2));
		// The only tile in this bundle is stored last, so its length prefix equals the number of
		// bytes after it.
		assertEquals(bundle.capacity() - offset - 4, bundle.getInt(offset));
		// The next slot down the column is empty and points to a zero length.
		int empty = index.getInt(16 + 5 * (5 * 128 + 3));
		assertEquals(0, bundle.getInt(empty));
	}

	@Test
	void resizersAverageFourChildTilesIntoOne() {
		TilingScheme.Tile parent = new TilingScheme.Tile(new Vector2D(0, 0), new TilingScheme.Level(1, 2), 0, 0);
		TilingScheme.Level childLevel = new TilingScheme.Level(2, 1);
		// Each adapter reads a pixel from a child frame, or returns its empty value where no child
		// tile was added.
		TileGenerator.MultiTileAdapter<Frame, C3DColor> colours = new TileGenerator.MultiTileAdapter<>() {
			protected C3DColor frameValue(Frame f, int x, int y) {
				byte[] rgb = new byte[3];
				f.getRGB(x, y, 0, rgb);
				// Bytes are masked to 0..255, and the alpha is scaled from 0..1 to 0..255.
				return new C3DColor(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff, Math.round(f.getAlphaComponent(x, y) * 255));
			}

			protected C3DColor emptyValue() {
				return C3DColor.TRANSPARENT;
			}
		};
		TileGenerator.MultiTileAdapter<FloatFrame, Float> heights = new TileGenerator.MultiTileAdapter<>() {
			protected Float frameValue(FloatFrame f, int x, int y) {
				return f.getBrightness(x, y, 0);
			}

			protected Float emptyValue() {
				return Float.NaN;
			}
		};
		// Before any child is added, every pixel is empty, so the height average is NaN.
		assertTrue(Float.isNaN(new FloatLowerAverageResizer().createFrameFromTiles(parent, heights).getBrightness(10, 10, 0)));
		// children: opaque red alternating with transparent pixels; heights 10 and 20 alternating
		for (int row = 0; row < 2; row++)
			for (int column = 0; column < 2; column++) {
				Frame colour = new RGBA8Frame(256, 256);
				FloatFrame height = new FloatFrame(256, 256);
				for (int y = 0; y < 256; y++)
					for (int x = 0; x < 256; x++) {
						colour.setARGB(x, y, 0, (x + y) % 2 == 0 ? 0xffff0000 : 0);
						height.setBrightness(x, y, 0, (x + y) % 2 == 0 ? 10 : 20);
					}
				TilingScheme.Tile child = new TilingScheme.Tile(new Vector2D(0, 0), childLevel, row, column);
				colours.addTile(child, colour);
				heights.addTile(child, height);
			}
		Frame averaged = new ColorAverageResizer().createFrameFromTiles(parent, colours);
		byte[] rgb = new byte[3];
		averaged.getRGB(10, 10, 0, rgb);
		// Half the pixels are transparent, yet the colour stays full red and only the alpha
		// halves, so transparent pixels do not darken the average.
		assertArrayEquals(new byte[] { (byte) 255, 0, 0 }, rgb);
		assertEquals(0.5, averaged.getAlphaComponent(10, 10), 0.01);
		// the mean of the 3 x 3 neighbourhood (five 10s, four 20s) blended with its lowest value
		FloatFrame lowered = new FloatLowerAverageResizer().createFrameFromTiles(parent, heights);
		// 130 / 9 is about 14.44, so the expected height is about 12.22.
		assertEquals((10 + 130f / 9) / 2, lowered.getBrightness(10, 10, 0), 1e-4);
	}
}
