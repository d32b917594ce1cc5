/*
 * Builds a pyramid of tile levels whose resolutions halve at each step, lays a grid of 256-pixel
 * tiles over a georeferenced terrain frame, and resamples that frame into one output frame per
 * tile. TilingScheme forwards to a Terrain built from a LayerInfo. Terrain creates its levels on
 * first use, derives the column and row Ranges for each level from its position, size and tile
 * origin, and makes Tiles whose projected corners step TILE_SIZE * resolution from that origin.
 * getSampledFrame chooses a sampler by channel count: single-channel frames become float height
 * tiles, and multi-channel frames become RGBA8 tiles.
 */
package com.esri.formats.tpk;

import com.esri.formats.tpk.metadata.MetadataWriter;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Stream;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Vector2D;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.RGBA8Frame;

public class TilingScheme {
	private final static int TILE_SIZE = 256;
	private static final int DPI = 96;
	
	private final Terrain terrain;
	
	TilingScheme(Terrain terrain) {
		this.terrain = terrain;
	}

	public static int getTileSize() {
		return TILE_SIZE;
	}

	public static int getResolution() {
		return DPI;
	}

	public Vector2D getPosition() {
		return terrain.getPosition();
	}

	public Vector2D getOrigin() {
		return terrain.getOrigin();
	}

	public Vector2D getSize() {
		return terrain.getSize();
	}

	public int getTileCount() {
		return terrain.getTileCount();
	}

	public Level[] getLevels() {
		return terrain.getLevels();
	}

	public Terrain getTerrain() {
		return terrain;
	}
	
	/**
	 * Resize the terrain frame to the requested resolution and take into account the specified origin.
	 */
	public Frame getSampledFrame(double resolution, Vector2D origin) {
		// A new sampler is created on each call, so every call returns a newly allocated frame;
		// origin is the tile's upper-left corner, with y decreasing downward.
		return terrain.getTileSampler().getFrame(origin, resolution);
	}

	public static class LayerInfo {
		public final String label;
		public final Vector2D pcsPosition;
		public final Vector2D pcsSize;
		public final Frame frame;
		public final MetadataWriter.Format format;
		public final double fromMeter;
		
		public LayerInfo(String label, Vector2D pcsPosition, Vector2D pcsSize, Frame frame, double fromMeter) {
			this.label = label;
			this.pcsPosition = pcsPosition;
			this.pcsSize = pcsSize;
			this.frame = frame;
			// Float frames carry height values and are tagged LERC; any other frame is tagged PNG.
			this.format = (frame instanceof FloatFrame) ?	MetadataWriter.Format.LERC : MetadataWriter.Format.PNG;
			this.fromMeter = fromMeter;
		}
	}

	public static class Level {
		private static final double INCH_2_METER = 0.0254;

		public final int id;
		public final double resolution;
		
		Level(int id, double resolution) {
			this.id = id;
			this.resolution = resolution;
		}
		
		/**
		 * Converts ground resolution to a map scale at 96 DPI: with toMeter 1, meterPerPixel =
		 * 0.0254 / 96 ≈ 0.000264583, so resolution 1 gives a scale of about 3779.5.
		 */
		public final double getScale() {
			CoordSys webmercator = CoordSysFactory.getWebmercatorNullable();
			// Falls back to a unit factor of 1 when no Web Mercator system is available.
			double toMeter = (webmercator != null) ? webmercator.getToMeter() : 1;
			double meterPerPixel = (INCH_2_METER / toMeter) / DPI;
			return resolution / meterPerPixel;
		}

	    @Override
	    public String toString() {
	        return "level id: " + id + ", resolution: " + resolution;
	    }
	}

	static class Terrain {
		/**
		 * Scratch buffer shared by all Terrain instances; each RGBA sample overwrites it before
		 * its values are copied into a new color.
		 */
		private static float[] tmpColor = new float[3];
		
		/**
		 * Stays null until getLevels first builds it, then is reused.
		 */
		private Level[] levels; 
		private final double fromMeter;
		private final Vector2D pcsSize;
		private final Vector2D position;
		/**
		 * (0, height) offset that computeTexturePosition adds so that the top edge at position.y
		 * maps to texture y 1 and the bottom edge maps to 0.
		 */
		private final Vector2D pcsYSize;
		private final Vector2D tileOrigin;
		private final Frame frame;
		
		public Terrain(LayerInfo info) {
			// The tile origin is the layer position, so tile column and row 0 start at the layer's
			// upper-left corner.
			this(info.pcsSize, info.pcsPosition, info.pcsPosition, info.frame, info.fromMeter);
		}

		/**
		 * Class that holds the terrain measures.
		 */
		Terrain(Vector2D pcsSize, Vector2D position, Vector2D tileOrigin, Frame frame, double fromMeter) {
			this.pcsSize = pcsSize;
			this.position = position;
			this.tileOrigin = tileOrigin;
			this.frame = frame;
			this.pcsYSize = new Vector2D(0, pcsSize.y());
			this.fromMeter = fromMeter;
		}

		public ArrayList<Tile> getTiles(Level level) {
			ArrayList<Tile> list = new ArrayList<Tile>();
			Range[] tileRanges = getTileRanges(level.resolution);
			
			list.ensureCapacity(list.size() + (tileRanges[0].length * tileRanges[1].length));
			// Column-major order: all rows of column 0 come first, then column 1, and so on.
			for (Integer column : tileRanges[0]) {
				for (Integer row : tileRanges[1]) {
					list.add(new Tile(tileOrigin, level, row, column));
				}
			}
			
			return list;
		}
		
		public int getTileCount() {
			return Stream.of(getLevels())
			.mapToInt(level -> {
				Range[] tileRanges = getTileRanges(level.resolution);
				return tileRanges[0].length * tileRanges[1].length; 	
			}).sum();
		}

		public Level[] getLevels() {
			if(this.levels == null) {
				this.levels = createLevels();
			}
			return levels;
		}

		/**
		 * Levels are stored finest first, with ids running from maxLevel down to 0.
		 */
		private Level[] createLevels() {
			// maxLevel is the number of halvings of the root resolution needed to reach the
			// terrain resolution. For example, a ratio of 10 (ignoring RESOLUTION_CLOSE) gives
			// log2 ≈ 3.32, which rounds up to 4, so there are five levels. The (1 +
			// RESOLUTION_CLOSE) factor shrinks the ratio, so a level only slightly coarser than
			// the terrain counts as finest without adding another.
			int maxLevel = (int) Math.ceil(Math.log(getResolution(0) / (getResolution() * (1 + AgolConstants.RESOLUTION_CLOSE))) / Math.log(2));
			ArrayList<Level> list = new ArrayList<Level>(maxLevel + 1);
			for (int i = maxLevel; i >= 0; --i) {
				list.add(new Level(i, getResolution(i)));
			}
			return list.stream().toArray(size -> new Level[size]);
		}

		private static double getResolution(int level) {
			// Level n has resolution ROOT_RESOLUTION / 2^n, so level 2 is a quarter of the root.
			return AgolConstants.ROOT_RESOLUTION / Math.pow(2, level);
		}
		
		public Range[] getTileRanges(double resolution) {
			Range[] ranges = new Range[2];
			ranges[0] = getTileRange(position.x(), pcsSize.x(), tileOrigin.x(), resolution);
			// y is negated so that row indices grow downward from the origin while projected y
			// decreases.
			ranges[1] = getTileRange(-position.y(), pcsSize.y(), -tileOrigin.y(), resolution);
			return ranges;
		}
		
		private static Range getTileRange(double position, double size, double origin, double resolution) {
			double relative = position - origin;
			// The first index is floored and the last is ceiled minus one, so partial tiles count.
			// For example, with relative 0, size 1000 and resolution 1, the range is
			// 0..ceil(3.9)-1 = 0..3, four tiles. A size of 512 gives 0..1, with no extra empty
			// tile.
			int first = (int) Math.floor((relative / resolution) / TILE_SIZE);
			int last = (int) Math.ceil(((relative + size) / resolution) / TILE_SIZE) - 1;
			return new Range(first, last);
		}

		public TerrainSampler<?> getTileSampler() {
			// Frames with more than one channel are sampled as color. Any other frame goes to the
			// float sampler, which assumes a FloatFrame.
			if(frame.channelCount > 1) {
				return new RGBATerrainSampler();
			} else {
				return new FloatTerrainSampler();
			}
		}
		
		double getResolution() {
			// Projected units per source pixel, taken from the x axis only.
			return pcsSize.x() / frame.dimI;
		}
		
		public Vector2D getPosition() {
			// Returns a new vector rather than the field, so callers cannot move the terrain.
			return new Vector2D(position);
		}
		
		public Vector2D getOrigin() {
			return new Vector2D(tileOrigin);
		}
		
		public Vector2D getSize() {
			return new Vector2D(pcsSize);
		}
		
		private class FloatTerrainSampler extends TerrainSampler<Float> {
	
			private final FloatFrame resultFrame;
	
			public FloatTerrainSampler() {
				assert (frame instanceof FloatFrame);
				// Uses 257 samples per side because samples sit on pixel corners, so sample 256
				// lands on the next tile's origin and neighbouring height tiles share their border
				// values.
				this.resultFrame = new FloatFrame(getFrameSize(), getFrameSize(), 1);
			}
	
			@Override
			protected Float sampleFrame(Vector2D location) {
				// Channel 0 brightness is scaled by fromMeter.
				float value = (float)(frame.getBrightnessBilinear(location.x(), location.y(), 0) * fromMeter);
				
				float alpha = 1;
				if(frame.hasAlpha()) {
					alpha = frame.getAlphaBilinear(location.x(), location.y());
				}
				// Only samples with alpha above 0.99 keep their value; partly transparent ones
				// become NaN.
				return(alpha > 0.99) ? value : noDataValue().floatValue();
			}
			
			@Override
			protected Float noDataValue() {
				return Float.NaN;
			}
	
			@Override
			protected void setValue(int x, int y, Float value) {
				resultFrame.setBrightness(x, y, 0, value);
			}
	
			@Override
			protected FloatFrame getFrame() {
				return resultFrame;
			}
	
			@Override
			protected Vector2D computePcsLocation(Vector2D origin, double resolution, int row, int column) {
				// Samples at pixel corners with no half-pixel offset, matching the 257-sample
				// grid.
				return new Vector2D(origin.x() + column * resolution, origin.y() - row * resolution);
			}
			
			protected int getFrameSize() {
				return 257;
			}
		}
	
		private class RGBATerrainSampler extends TerrainSampler<C3DColor> {
	
			private final Frame resultFrame;
	
			public RGBATerrainSampler() {
				this.resultFrame = new RGBA8Frame(getFrameSize(), getFrameSize(), 1);
			}
	
			@Override
			protected C3DColor sampleFrame(Vector2D location) {
				frame.getRGBBilinear(location.x(), location.y(), 0, tmpColor);
				float alpha = 1;
				if(frame.hasAlpha()) {
					alpha = frame.getAlphaBilinear(location.x(), location.y());
				}
				
				return new C3DColor(tmpColor[0], tmpColor[1], tmpColor[2], alpha);
			}
	
			@Override
			protected C3DColor noDataValue() {
				return C3DColor.TRANSPARENT;
			}
	
			@Override
			protected void setValue(int x, int y, C3DColor value) {
				resultFrame.setARGB(x, y, 0, value.toInt());
			}
	
			@Override
			protected Frame getFrame() {
				return resultFrame;
			}
	
			
			@Override
			protected int getFrameSize() {
				return TILE_SIZE;
			}
	
			@Override
			protected Vector2D computePcsLocation(Vector2D origin, double resolution, int row, int column) {
				// Samples at pixel centres: column 0 reads origin.x + 0.5 * resolution.
				return new Vector2D(origin.x() + (column + 0.5) * resolution, origin.y() - (row + 0.5) * resolution);
			}
		}
		
		public abstract class TerrainSampler<T>  {
			/**
			 * Fills this sampler's single result frame and returns it; a second call would
			 * overwrite the same frame.
			 */
			public Frame getFrame(Vector2D origin, double resolution) {
				sampleAndStoreTerrain(origin, resolution);
				return getFrame(); 
			}
			
			protected abstract Frame getFrame();
			
			private void sampleAndStoreTerrain(Vector2D origin, double resolution) {
				int frameSize = getFrameSize();
				for (int column = 0; column < frameSize; ++column) {
					for (int row = 0; row < frameSize; ++row) {
						findCoordinateAndStorePixel(origin, resolution, row, column);
					}
				}
			}
			
			protected abstract int getFrameSize();
	
			private void findCoordinateAndStorePixel(Vector2D origin, double resolution, int row, int column) {
				Vector2D pcsLocation = computePcsLocation(origin, resolution, row, column);
				Vector2D texturePosition = computeTexturePosition(pcsLocation);
				// Flips vertically: row 0, the highest projected y, is stored at frame y =
				// frameSize - 1, and the last row is stored at 0.
				sampleAndStore(texturePosition, column, getFrameSize() - row - 1);
			}
			
			protected abstract Vector2D computePcsLocation(Vector2D origin, double resolution, int row, int column);
			
			private Vector2D computeTexturePosition(Vector2D point) {
				// Maps projected coordinates to the unit square. For example, with position (100,
				// 500) and size (200, 300), point (100, 500) maps to (0, 1) and point (300, 200)
				// maps to (1, 0).
				return point.sub(position).addEq(pcsYSize).divEq(pcsSize);
			}
			
			private final void sampleAndStore(Vector2D texturePosition, int x, int y) {
				// Locations outside the unit square get the no-data value (NaN or transparent)
				// instead of being sampled.
				T value = isValidSampleLocation(texturePosition)
				? sampleFrame(texturePosition)
				: noDataValue();
				setValue(x, y, value);
			}
	
			protected abstract T sampleFrame(Vector2D location);
	
			protected abstract T noDataValue();
			
			protected abstract void setValue(int x, int y, T value);
			
			/**
			 * Does the texture position fall within the frame?
			 */
			private boolean isValidSampleLocation(Vector2D location) {
				// Both bounds are inclusive, so points exactly on the frame edge are sampled.
				if(location.x() >= 0 && location.x() <= 1 && location.y() >= 0 && location.y() <= 1) {
					return true;
				}
				return false;
			}
		}
	}

	/**
	 * Inclusive integer interval: Range(0, 3) has length 4 and iterates 0, 1, 2, 3. When maximum
	 * is below minimum, iteration yields nothing.
	 */
	protected static class Range implements Iterable<Integer> {
	    
		public final int minimum;
	    public final int maximum;
	    public final int length;
	    
	    public Range(int minimum, int maximum) {
	        this.minimum = minimum;
	        this.maximum = maximum;
	        this.length = maximum - minimum + 1;
	    }
	    
	    @Override
	    public Iterator<Integer> iterator() {
	        return new Iterator<Integer>() {
	            // Starts one below minimum so that the first next() returns minimum.
	            int current = minimum - 1;
	            
	            @Override
	            public boolean hasNext() {
	                if(current < maximum)
	                    return true;
	                else
	                    return false;
	            }
	            
	            @Override
	            public Integer next() {
	                return ++current;
	            }
	            
	            @Override
	            public void remove() {
	                throw new UnsupportedOperationException("Remove on Range is not possible");
	            }
	        };
	    }
	    
	    @Override
	    public String toString() {
	        return "minimum: " + minimum + ", maximum: " + maximum;
	    }
	}

	public static class Tile {
		
		private final Level level;
		private final int column;
		private final int row;
		private final Vector2D pcsPosition;

	    Tile(Vector2D origin, Level level, int row, int column) {
	        this.level = level;
	        this.row = row;
	        this.column = column;
	        // Upper-left corner of the tile in projected units. For example, column 2 at
	        // resolution 0.5 gives origin.x + 2 * 256 * 0.5 = origin.x + 256, and rows move y
	        // downward.
	        this.pcsPosition =  new Vector2D(origin.x() + column * TILE_SIZE * level.resolution, origin.y() - row * TILE_SIZE * level.resolution);
	    }	    

		public int getLevel() {
	        return level.id;
	    }
	    
	    public int getRow() {
	        return row;
	    }
	    
	    public int getColumn() {
	        return column;
	    }
	    
	    public Vector2D getPosition() {
	    	return pcsPosition;
	    }
	    
	    @Override
	    public String toString() {
	        return "level id: " + level.id + ", column: " + column + ", row: " + row;
	    }

	}
}
