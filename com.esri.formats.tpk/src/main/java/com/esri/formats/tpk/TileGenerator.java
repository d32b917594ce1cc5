package com.esri.formats.tpk;

import com.esri.formats.tpk.resizer.ColorAverageResizer;
import com.esri.formats.tpk.resizer.FloatLowerAverageResizer;
import com.esri.formats.tpk.resizer.Resizer;
import com.esri.formats.tpk.tilestorage.AbstractTileStorage;

import java.io.IOException;
import java.util.HashMap;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.IntPair;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generator for a tile layer. This class creates all tiles for a certain tile
 * scheme.
 * 
 * @param <F>
 *            the frame type to be used
 * @param <T>
 *            the value type to be used
 */
public abstract class TileGenerator<F extends Frame, T> {

	/**
	 * Storage for the result tiles.
	 */
	private AbstractTileStorage storage;

	/**
	 * The tiling scheme the tiles are created for.
	 */
	private TilingScheme scheme;

	/**
	 * The resizer used to generate the lower levels of tiles.
	 */
	private Resizer<F, T> resizer;

	/**
	 * Constructor
	 * 
	 * @param storage
	 *            the storage to write the tiles to
	 * @param tileScheme
	 *            the defining tiling scheme
	 * @param resizer
	 *            the resizer used to generate the lower levels of tiles
	 */
	public TileGenerator(AbstractTileStorage storage, TilingScheme tileScheme,
			Resizer<F, T> resizer) {
		this.storage = storage;
		this.scheme = tileScheme;
		this.resizer = resizer;
	}

	/**
	 * Creates a MultiTileAdapter.
	 * @return a new MultiTileAdapter.
	 */
	protected abstract MultiTileAdapter<F,T> createTileAdapter();

	/**
	 * Perform the computation.
	 * 
	 * @param mon Progress monitor
	 * 
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void run(IProgressMonitor mon) throws IllegalStateException,
			IOException {
		// Resolution values must not decrease along the array. The first level is sampled from the
		// terrain, and each later level is built from the tiles of the one before. The assert only
		// runs with assertions enabled.
		TilingScheme.Level[] levels = this.scheme.getLevels();
		// highest level first
		assert LevelComparator.isLevelDecreasing(levels);
		// Null marks the first level, which has no previous level to resize from.
		MultiTileAdapter<F,T> last = null;
		for (int i = 0; i < levels.length; ++i) {
			// Only the previous level's adapter is kept, so at most two levels of frames are held
			// at once.
			last = processLevel(this.scheme, levels[i], last, mon);
		}
	}

	@SuppressWarnings("unchecked")
	private MultiTileAdapter<F,T> processLevel(TilingScheme scheme,
			TilingScheme.Level layerLevel, MultiTileAdapter<F,T> lastLevel, IProgressMonitor mon)
			throws IllegalStateException, IOException {
		MultiTileAdapter<F,T> current = createTileAdapter();
		TilingScheme.Tile[] tiles = scheme.getTerrain().getTiles(layerLevel).toArray(new TilingScheme.Tile[0]);
		for (TilingScheme.Tile tile : tiles) {
			F tileImage;
			// either fill or resize all further levels
			if (lastLevel == null) {
				// Unchecked cast: the sampled frame must be of this generator's frame type, or a
				// ClassCastException surfaces later.
				tileImage = (F) scheme.getSampledFrame(layerLevel.resolution,
						tile.getPosition());
			} else {
				// Each tile of a later level is built from the tiles of the previous level beneath
				// it.
				tileImage = this.resizer.createFrameFromTiles(tile, lastLevel);
			}
			current.addTile(tile, tileImage);
			// Every tile is stored as soon as it is made, and each tile of each level reports one
			// unit of progress.
			this.storage.store(tile, tileImage);
			SWTUtilities.workedAndRedraw(mon, 1);
		}
		return current;
	}

	/**
	 * A FloatFrame gets the float generator, whose empty value is NaN. Any other frame gets the
	 * color generator, whose empty value is transparent.
	 */
	public static TileGenerator<?,?> getTileGenerator(Frame frame, 
			AbstractTileStorage storage, TilingScheme scheme) {
		if (frame instanceof FloatFrame) {
			return new FloatTileGenerator(storage, scheme, new FloatLowerAverageResizer());
		} else {
			// all other frames are treated as color frames
			return new ColorTileGenerator(storage, scheme, new ColorAverageResizer());
		}
	}
	
	
    /**
     * Level comparator
     * 
     */
    private static class LevelComparator {

        /**
         * Check that any level has a resolution value >= all previous levels.
         * @param levels
         * @return true if this is the case.
         */
        public static boolean isLevelDecreasing(TilingScheme.Level[] levels) {
            for (int i = 1; i < levels.length; ++i) {
                if (compare(levels[i], levels[i - 1]) < 0) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * @param a
         * @param b
         * @return &gt;0 if a's resolution higher than b's, &lt;0 if lower, 0 if equal
         */
        private static int compare(TilingScheme.Level a, TilingScheme.Level b) {
            // The signum is taken before the cast, so a difference of 0.5 gives 1 rather than
            // truncating to 0. A NaN resolution gives 0 and counts as equal.
            return (int) Math.signum(a.resolution - b.resolution);
        }



    }
    
    /**
     * 
     * Adapter class to allow interaction with a number of tiles per level. The
     * tiles have different resolution but are of equal size. The source (higher
     * resolution tiles) is stored as a collection of Frames. Consumers can
     * either push new tiles into the adapter or retrieve values during further
     * processing. (e.g. a higher level tile is generated from the underlying
     * tiles of higher resolution)
     * 
     * @param <F>
     *            content type
     * @param <T>
     *            data type for each point of the frame.
     */
    public static abstract class MultiTileAdapter<F extends Frame, T> {

        /**
         * Unsorted collection of frames and their index.
         */
        private final HashMap<IntPair, F> sourceFrames = new HashMap<IntPair, F>();

        /**
         * The key (row, column) of the last frame that was looked up.
         */
        private IntPair lastLookupKey = null;

        /**
         * The last frame that was used to lookup the value.
         */
        private F lastLookupValue = null;

        /**
         * Retrieves a certain data point from the collection of Frames
         * 
         * @param tile
         *            the current tile to look up the data
         * @param column
         *            the column of the data in the tile
         * @param x
         *            the x offset of the data in the collection of
         *            higher res tiles
         * @param row
         *            the row of the data in the tile
         * @param y
         *            the y offset of the data in the collection of
         *            higher res tiles
         * @return the value at position x,y or the empty value if it is not available
         */
        public T getValue(TilingScheme.Tile tile, int column, int x, int row, int y) {
            // Coordinates span the 2 x 2 block of previous-level tiles: 0 to 2 * size - 1 in each
            // axis. A value below the tile size falls in the first child, and one at or above it
            // falls in the second, at the value mod the tile size.
            int frameX = 2 * column + x;
            int frameY = 2 * row + y;
            F prev = findSrcTileFrame(tile, frameX, frameY);
            if (prev != null) {
                return sampleFrame(prev, frameX, frameY);
            } else {
                // A child tile that was never added, for example outside the terrain, yields the
                // empty value.
                return emptyValue();
            }
        }

        /**
         * Retrieves a certain data point from the collection of Frames
         * 
         * @param tile
         *            the current tile to look up the data
         * @param x
         *            the absolute x position of the data in the collection of
         *            higher res tiles
         * @param y
         *            the absolute y position of the data in the collection of
         *            higher res tiles
         * @return the frame source at x,y
         */
        private F findSrcTileFrame(TilingScheme.Tile tile, int x, int y) {
            // Child columns are 2 * column and 2 * column + 1, chosen by floorDiv. Rows run the
            // other way: y below the tile size maps to row 2 * row + 1, and y = size + 3 maps to
            // row 2 * row at local y 3.
            int prevColumn = tile.getColumn() * 2
                    + Math.floorDiv(x, TilingScheme.getTileSize());
            int prevRow = tile.getRow() * 2
                    - Math.floorDiv(y, TilingScheme.getTileSize()) + 1;
            assert ((x >= 0 && x < TilingScheme.getTileSize()) || tile
                    .getColumn() * 2 != prevColumn);
            assert ((y >= 0 && y < TilingScheme.getTileSize()) || tile
                    .getRow() * 2 + 1 != prevRow);
            // This is a one-entry cache over consecutive lookups in the same child. A cached
            // missing child (null) is returned as well, until addTile clears it.
            if (lastLookupKey != null && lastLookupKey.i1 == prevRow
                    && lastLookupKey.i2 == prevColumn) {
                return lastLookupValue;
            }
            // The key is (row, column), in the same order addTile uses.
            lastLookupKey = new IntPair(prevRow, prevColumn);
            lastLookupValue = sourceFrames.get(lastLookupKey);
            return lastLookupValue;
        }

        /**
         * Samples a value from a frame
         * 
         * @param frame
         *            frame to sample
         * @param x
         * @param y
         * @return the sampled value
         */
        private T sampleFrame(F frame, int x, int y) {
            return frameValue(frame,
                    Math.floorMod(x, TilingScheme.getTileSize()),
                    Math.floorMod(y, TilingScheme.getTileSize()));
        }

        /**
         * Retrieves a single value from a frame.
         * 
         * @param f
         *            frame
         * @param x
         * @param y
         * @return value from f
         */
        protected abstract T frameValue(F f, int x, int y);

        /**
         * @return the empty value.
         */
        protected abstract T emptyValue();

        /**
         * Adds a Frame with tile content to the adapter.
         * 
         * @param tile
         *            the associated tile
         * @param tileFrame
         *            the associated frame
         */
        public void addTile(TilingScheme.Tile tile, F tileFrame) {
            // The new tile may be the child cached as missing, so the cache is cleared.
            lastLookupKey = null; // invalidate cache
            lastLookupValue = null;
            IntPair index = new IntPair(tile.getRow(), tile.getColumn());
            // A frame added again at the same row and column replaces the earlier one.
            sourceFrames.put(index, tileFrame);
        }

    }
    
    private static final class ColorTileGenerator extends TileGenerator<Frame, C3DColor> {

		public static final class ColorMultiTileAdapter extends MultiTileAdapter<Frame, C3DColor> {
			@Override
			protected C3DColor frameValue(Frame f, int x, int y) {
				byte[] components = new byte[3];
				f.getRGB(x, y, 0, components);
				float a = 1.0f;
				if (f.hasAlpha()) {
					a = f.getAlphaComponent(x, y);
				}
				// Alpha in 0..1 is scaled to 0..255 and truncated, so 0.5 gives 127.
				return byteToC3DColor(components, (int)(a * 255));
			}
			
			private C3DColor byteToC3DColor(byte[] components, int a) {
				return new C3DColor(byteToInt(components[0]), byteToInt(components[1]), 
						byteToInt(components[2]), a);
			}

			private int byteToInt(byte b) {
				// Maps the signed byte to 0..255, so -1 becomes 255.
				return Math.floorMod(b, 1 << Byte.SIZE);
			}

			@Override
			protected C3DColor emptyValue() {
				return C3DColor.TRANSPARENT;
			}
		}

		public ColorTileGenerator(AbstractTileStorage storage, TilingScheme tileScheme,
				Resizer<Frame, C3DColor> resizer) {
			super(storage, tileScheme, resizer);
		}

		@Override
		protected MultiTileAdapter<Frame,C3DColor> createTileAdapter() {
			return new ColorMultiTileAdapter();
		}
    }

    private static final class FloatTileGenerator extends TileGenerator<FloatFrame, Float> {

		public static final class FloatMultiTileAdapter extends MultiTileAdapter<FloatFrame, Float> {
			@Override
			protected Float frameValue(FloatFrame f, int x, int y) {
				return f.getBrightness(x, y, 0);
			}

			@Override
			protected Float emptyValue() {
				// NaN keeps a missing sample distinct from a real height of 0.
				return Float.NaN;
			}
		}

		public FloatTileGenerator(AbstractTileStorage storage, TilingScheme tileScheme,
				Resizer<FloatFrame, Float> resizer) {
			super(storage, tileScheme, resizer);
		}

		@Override
		protected MultiTileAdapter<FloatFrame,Float> createTileAdapter() {
			return new FloatMultiTileAdapter();
		}
   }

}
