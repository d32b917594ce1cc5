package com.esri.formats.tpk.tilestorage;

import com.esri.formats.tpk.ITilePackageWriter;
import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.metadata.TpkSchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stores tiles as compact-cache tile packages. <br>
 * All frames are kept in memory until {@link #finish(IProgressMonitor)} writes the bundles.
 */
public class CompactTileStorage extends AbstractTileStorage {

  /**
   * The amount of rows and columns in a bundle.
   */
  public static final int PACKET_SIZE = 128;

  // -------------------------------------------------------------------------
  // instance members
  // -------------------------------------------------------------------------

  /**
   * All bundles in this storage.
   */
  private final ArrayList<Bundle> bundles = new ArrayList<>();

  /**
   * Writer for the target package.
   */
  private final ITilePackageWriter packageWriter;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------

  /**
   * @param packageWriter receiving all package files.
   */
  public CompactTileStorage(ITilePackageWriter packageWriter) {
    super();
    this.packageWriter = packageWriter;
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------

  @Override
  public TpkSchemaGenerator.TileStorageFormat getStorageFormat() {
    return TpkSchemaGenerator.TileStorageFormat.Compact;
  }

  @Override
  public void store(TilingScheme.Tile tile, Frame frame) throws IllegalStateException, IOException {
    // Each tile goes to the one bundle keyed by its level and its 128-tile row and column block.
    // Frames stay there in memory until finish.
    Bundle storageBundle = findBundle(tile);
    storageBundle.addTileAndFrame(tile, frame);
  }

  @Override
  public void finish(IProgressMonitor monitor) throws IllegalStateException, IOException {
    // Bundles are written in creation order. The monitor gets one unit per bundle, so
    // getCountBundles() is the number of units this loop reports. A bundle is only created
    // together with its first tile, so none is empty here.
    for (Bundle bundle : bundles) {
      bundle.writeToPackage(this.packageWriter);
      SWTUtilities.workedAndRedraw(monitor, 1);
    }
  }

  /**
   * @return amount of bundles currently in this storage.
   */
  public int getCountBundles() {
    return bundles.size();
  }

  // -------------------------------------------------------------------------
  // private methods
  // -------------------------------------------------------------------------

  /**
   * Finds a bundle in the storage, which is compatible to this tile. If none exists, a new one is
   * created on the fly and added to this storage.
   * @param tile that shall be compatible to the bundle.
   * @return the compatible bundle.
   */
  private Bundle findBundle(TilingScheme.Tile tile) {
    // Linear scan over all bundles on every store. At most one bundle covers a given tile, because
    // a new one is added only when no existing one does.
    for (Bundle bundle : bundles) {
      if (bundle.coversTile(tile)) {
        return bundle;
      }
    }

    Bundle result = new Bundle(tile);
    bundles.add(result);
    return result;
  }

  // -------------------------------------------------------------------------
  // inner class: Bundle
  // -------------------------------------------------------------------------

  /**
   * A bundle may contain {@value #PACKET_SIZE} x {@value #PACKET_SIZE} {@link Frame}s.
   */
  private static class Bundle {

    /**
     * The file path is the level folder, then row and column hex ids with these prefixes and
     * widths, then the extension. The .bundle and .bundlx files share that base name.
     */
    private static final char PADDING_CHAR = '0';
    private static final String LEVEL_PREFIX = "L";
    private static final int LEVEL_NUMBER_LENGTH = 2;
    private static final String ROW_PREFIX = "R";
    private static final int ROW_NUMBER_LENGTH = 4;
    private static final String COLUMN_PREFIX = "C";
    private static final int COLUMN_NUMBER_LENGTH = 4;
    private static final String BUNDLE_EXT = ".bundle";
    private static final String BUNDLX_EXT = ".bundlx";

    /**
     * Level and up-left tile position of this bundle in the bundle grid.
     */
    private int level;
    private int tilePositionColumn;
    private int tilePositionRow;

    /**
     * List of all tiles displayed in this bundle.
     */
    private ArrayList<TilingScheme.Tile> tiles;
    /**
     * List of all frames displayed in this bundle.
     */
    private ArrayList<Frame> frames;

    /**
     * @param firstTile used to define this bundle.
     */
    public Bundle(TilingScheme.Tile firstTile) {
      super();

      this.tiles = new ArrayList<>();
      this.frames = new ArrayList<>();

      // Row and column are rounded down to the bundle's upper-left corner. For example, row 300
      // becomes 256 and column 127 becomes 0.
      this.level = firstTile.getLevel();
      tilePositionRow = bundlePosition(firstTile.getRow());
      tilePositionColumn = bundlePosition(firstTile.getColumn());
      assert coversTile(firstTile);
    }

    /**
     * @param tile
     * @return true when bundle can hold tile.
     */
    public boolean coversTile(TilingScheme.Tile tile) {
      return (tile.getLevel() == level)
              && (bundlePosition(tile.getRow()) == tilePositionRow)
              && (bundlePosition(tile.getColumn()) == tilePositionColumn);
    }

    /**
     * Add a tile. No checks are performed whatsoever!
     * @param frame to display
     * @param tile to display the frame in.
     */
    public void addTileAndFrame(TilingScheme.Tile tile, Frame frame) {
      // tiles and frames are parallel lists: index i of one belongs to index i of the other, and
      // BundleData pairs tiles[i] with offsets[i] on that basis. Storing the same tile twice keeps
      // both frames in the .bundle, but the .bundlx links only the later one.
      this.tiles.add(tile);
      this.frames.add(frame);
    }

    public int getStartRow() {
      return tilePositionRow;
    }

    public int getStartColumn() {
      return tilePositionColumn;
    }

    private static int bundlePosition(int tilePositionOnAxis) {
      // Integer division truncates, so a non-negative position maps to the multiple of 128 at or
      // below it: 0..127 gives 0, 128..255 gives 128.
      return PACKET_SIZE * (tilePositionOnAxis / PACKET_SIZE);
    }

    public void writeToPackage(ITilePackageWriter packageWriter) throws IllegalStateException, IOException {
      // Both files come from one BundleData, so the .bundlx links point at the offsets of this
      // same .bundle.
      BundleData data = new BundleData(tiles, frames, this);
      packageWriter.writeLayerData(data.getBundleData(), getBundlePath());
      packageWriter.writeLayerData(data.getBundlxData(), getBundlxPath());
    }

    private File getBundlePath() {
      return getPath(BUNDLE_EXT);
    }

    private File getBundlxPath() {
      return getPath(BUNDLX_EXT);
    }

    private File getPath(String ext) {
      return getPath(level, tilePositionRow, tilePositionColumn, ext);
    }

    private File getPath(int level, int row, int column, String ext) {
      return new File(getLevelPath(level), getTilePath(row, column) + ext);
    }

    private String getTilePath(int row, int column) {
      final String rowDir = idToHexString(row, ROW_PREFIX, ROW_NUMBER_LENGTH);
      final String columnDir = idToHexString(column, COLUMN_PREFIX, COLUMN_NUMBER_LENGTH);
      return rowDir + columnDir;
    }

    private File getLevelPath(int level) {
      return new File(TILE_ROOT_FOLDER, idToString(level, LEVEL_PREFIX, LEVEL_NUMBER_LENGTH));
    }

    private static String idToString(int id, String prefix, int length) {
      return AbstractTileStorage.idToString(id, prefix, length, PADDING_CHAR);
    }

    private static String idToHexString(int id, String prefix, int length) {
      return AbstractTileStorage.idToHexString(id, prefix, length, PADDING_CHAR);
    }

    // -------------------------------------------------------------------------
    // inner class: BundleData
    // -------------------------------------------------------------------------

    /**
     * Represents the binary data to write into bundle package files.
     */
    private static class BundleData {

      private static final int BITS_PER_BYTE = 8;
      private static final int BYTE_SIZE_OF_INT = Integer.SIZE / BITS_PER_BYTE;
      private static final int BYTE_SIZE_OF_LONG = Long.SIZE / BITS_PER_BYTE;
      /**
       * 16384 cells per bundle. Both the .bundle zero area and the .bundlx link table have one
       * slot per cell.
       */
      private static final int MAX_RECORD_COUNT = CompactTileStorage.PACKET_SIZE
              * CompactTileStorage.PACKET_SIZE;
      /**
       * Links are 5-byte little-endian values, so a .bundle offset can reach at most 2^40 - 1.
       */
      private static final int LINK_BYTE_SIZE = 5;

      /*---------------*/

      private DotBundle dotBundle;
      private DotBundlx dotBundlx;

      /*-----------*/

      private BundleData(ArrayList<TilingScheme.Tile> tileList,
                         ArrayList<Frame> frameList,
                         Bundle ofBundle) {
        super();

        // createContent needs at least one frame for offsets[0]. A Bundle always has one, because
        // it is created with its first tile.
        assert tileList.size() > 0;
        TilingScheme.Tile[] tiles = tileList.stream().toArray(TilingScheme.Tile[]::new);
        Frame[] frames = frameList.stream().toArray(Frame[]::new);

        // DotBundle must be built first: its getOffsets() runs the whole data build, and DotBundlx
        // needs those offsets.
        dotBundle = new DotBundle(frames, ofBundle);
        dotBundlx = new DotBundlx(tiles, dotBundle.getOffsets(), ofBundle);
      }

      /*-------*/

      public byte[] getBundleData() {
        return dotBundle.getData();
      }

      public byte[] getBundlxData() {
        return dotBundlx.getData();
      }

      /*-------*/

      private static class DotBundle {

        /**
         * An integer size, where the offset between two rows including padding bytes is stored.
         */
        private static final long OFFSET_ROW_COL_SIZE = 40L;

        /**
         * Must stay a compile-time constant. DotBundlx's static initializer reads it while
         * DotBundle's static initializer is still running, and a non-constant value could then be
         * seen as 0.
         */
        private static final int ROW_COL_SIZE = 16;

        /**
         * Reprsents the header for the bundle file. (See specification for explanation of this
         * terms.)
         */
        private static final Number[] HEADER_TEMPLATE = new Number[]{
                DotBundlx.getBundlxHeaderEntries(),
                MAX_RECORD_COUNT,
                0,
                LINK_BYTE_SIZE,
                0L,
                0L,
                OFFSET_ROW_COL_SIZE,
                // rows are stored separated.
                ROW_COL_SIZE,
                0,
                0,
                0,
                0};

        /**
         * Byte-partition in bundle file, where the max image size is noted.
         */
        private static final int OFFSET_LARGEST_BITMAP =
                byteSize(HEADER_TEMPLATE, 2);

        /**
         * Byte-partition in bundle file, where the total image size is noted.
         */
        private static final int OFFSET_BITMAP_SIZE_COUNT =
                byteSize(HEADER_TEMPLATE, 4);

        /**
         * Offsets are the summed sizes of the template entries before the given index, 4 bytes for
         * an Integer box and 8 for a Long. That puts the largest-bitmap slot at 8, the bitmap-size
         * count at 16, the file size at 24 and the row/column range at 44. Changing a literal from
         * 0 to 0L shifts everything after it.
         */
        private static final int OFFSET_FILE_SIZE =
                byteSize(HEADER_TEMPLATE, 5);

        private static final int OFFSET_ROW_COL =
                byteSize(HEADER_TEMPLATE, 8);

        static {
          assert OFFSET_ROW_COL == 44L;
        }

        /**
         * Byte size of the header. Intended to be fixed length !
         */
        private static final int HEADER_SIZE = byteSize(HEADER_TEMPLATE);

        /**
         * Data section when there is no tile available
         */
        private static final int ZERO_AREA_SIZE = HEADER_SIZE
                + (MAX_RECORD_COUNT * BYTE_SIZE_OF_INT);

        /*-------*/

        private static int byteSize(Number[] a) {
          return byteSize(a, a.length);
        }

        private static int byteSize(Number[] a, int length) {
          // Any Number other than Integer or Long adds nothing, and length is clamped to the
          // array. The whole template gives 60 bytes, so ZERO_AREA_SIZE is 60 + 16384 * 4 = 65596.
          int r = 0;
          for (int i = 0; i < length && i < a.length; i++) {
            Number n = a[i];
            if (n instanceof Integer) {
              r += BYTE_SIZE_OF_INT;
            }
            if (n instanceof Long) {
              r += BYTE_SIZE_OF_LONG;
            }
          }
          return r;
        }

        /*-------*/

        /**
         * Byte-representation of content to write into bundle package
         */
        private byte[] data;
        /**
         * The offsets of tile starts within .{@link #data}. Index of tile is the same as in
         * {@link #tileFrames}
         */
        private int[] offsets;

        /**
         * For header: max size of one {@link Frame} (before length bytes were prepended)
         */
        private int maxFrameSize = 0;

        /*-----*/

        private Bundle theBundle;
        private Frame[] tileFrames;

        /*-----------*/

        public DotBundle(Frame[] frames, Bundle ofBundle) {
          super();
          this.tileFrames = frames;
          this.theBundle = ofBundle;
        }

        /*-------*/

        public byte[] getData() {
          // Lazy and one-shot: createData fills data and offsets together, so whichever getter
          // runs first builds both.
          if (data == null) {
            createData();
          }

          return this.data;
        }

        public int[] getOffsets() {
          if (offsets == null) {
            createData();
          }

          return this.offsets;
        }

        /**
         * @return byte size of the header, which is used to offset all linked tiles by.
         */
        public static int getHeaderSize() {
          return HEADER_SIZE;
        }

        private void createData() {
          // Content comes first because the header needs maxFrameSize and the content length, and
          // both are known only after every frame is encoded.
          byte[] content = createContent();
          byte[] header = createHeader(content);

          this.data = ArrayUtilities.cat(header, content);
        }

        private byte[] createContent() {
          offsets = new int[tileFrames.length];
          // Offsets count from the start of the whole file, whose header part is ZERO_AREA_SIZE
          // bytes, and each points at a tile's 4-byte length prefix. With a first frame of 1000
          // bytes, offsets[1] = 65596 + 1004 = 66600.
          offsets[0] = ZERO_AREA_SIZE;

          byte[] content = new byte[0];
          for (int i = 0; i < tileFrames.length; i++) {
            byte[] tileData = createTileData(tileFrames[i]);
            content = ArrayUtilities.cat(content, tileData);

            if (i + 1 < tileFrames.length) {
              offsets[i + 1] = offsets[i] + tileData.length;
            }
          }
          return content;
        }

        private byte[] createTileData(Frame frame) {
          byte[] frameData = sinkFrame(frame);
          return prependLength(frameData);
        }

        private byte[] prependLength(byte[] frameData) {
          // Records the size without the prefix; the header stores this value as the largest
          // bitmap.
          this.maxFrameSize = Math.max(this.maxFrameSize, frameData.length);

          // A 4-byte little-endian length, then the frame bytes.
          byte[] data = new byte[frameData.length + BYTE_SIZE_OF_INT];
          byte[] len = ArrayUtilities.toByteArray(new int[]{frameData.length},
                                                  ByteOrder.LITTLE_ENDIAN);
          System.arraycopy(len, 0, data, 0, len.length);
          System.arraycopy(frameData, 0, data, len.length, frameData.length);

          return data;
        }

        private byte[] createHeader(byte[] content) {
          // Sized to ZERO_AREA_SIZE: the 60-byte header followed by 16384 zero ints. The .bundlx
          // links of empty cells point into these zeros, which read as length 0.
          byte[] header = new byte[ZERO_AREA_SIZE];

          writeTemplate(header);
          writeHeaderData(header, content);

          return header;
        }

        /**
         * Writes all needed info (given by the template) to the header. The remaining part of the
         * {@code header} is left untouched.
         */
        private void writeTemplate(byte[] header) {
          int offset = 0;
          for (Number n : HEADER_TEMPLATE) {
            offset = toByteArray(n, header, offset);
          }
        }

        private void writeHeaderData(byte[] header, byte[] content) {
          // Each of these writes 4 bytes. The Long slots at 16 and 24 keep their upper 4 bytes at
          // the template's 0.
          toByteArray(maxFrameSize, header, OFFSET_LARGEST_BITMAP);
          // 4 bytes per stored frame.
          toByteArray((BYTE_SIZE_OF_INT) * this.tileFrames.length,
                      header,
                      OFFSET_BITMAP_SIZE_COUNT);
          // Total file size: the header with its zero area, plus all length-prefixed tiles.
          toByteArray(content.length + ZERO_AREA_SIZE, header, OFFSET_FILE_SIZE);

          // The four ints from byte 44 to 60 fill the rest of the header: first row, last row,
          // first column and last column of the block, for example 256, 383, 0, 127.
          int offset = OFFSET_ROW_COL;

          offset =
                  toByteArray(theBundle.getStartRow(),
                              header,
                              offset);
          offset = toByteArray(theBundle.getStartRow() + CompactTileStorage.PACKET_SIZE - 1,
                               header,
                               offset);
          offset = toByteArray(theBundle.getStartColumn(),
                               header,
                               offset);
          offset = toByteArray(theBundle.getStartColumn() + CompactTileStorage.PACKET_SIZE - 1,
                               header,
                               offset);
        }

      }

      /*---------------*/

      private static class DotBundlx {

        private static final int BUNDLX_MAX_PAGE_SIZE = 1024;
        private static final int BUNDLX_HEADER_ENTRIES = 3;
        /**
         * Four ints, 16 bytes, ahead of the link table.
         */
        private static final Number[] BUNDLX_HEADER_VALUES = new Number[]{BUNDLX_HEADER_ENTRIES,
                DotBundle.ROW_COL_SIZE,
                MAX_RECORD_COUNT,
                LINK_BYTE_SIZE};

        private static final int BUNDLX_HEADER_SIZE =
                BUNDLX_HEADER_VALUES.length * BYTE_SIZE_OF_INT;

        /**
         * The footer ints are 0, 16, 16, 0.
         */
        private static final int[] BUNDLX_FOOTER_VALUES = new int[4];

        static {
          // rows are stored separated.
          BUNDLX_FOOTER_VALUES[1] = DotBundle.ROW_COL_SIZE;
          BUNDLX_FOOTER_VALUES[2] = DotBundle.ROW_COL_SIZE;
        }

        private static final int BUNDLX_FOOTER_SIZE =
                BUNDLX_FOOTER_VALUES.length * BYTE_SIZE_OF_INT;

        /**
         * Byte-representation of content to write into bundle package
         */
        private byte[] data;

        private int[] offsets;
        private Bundle bundle;

        private TilingScheme.Tile[] tiles;

        public DotBundlx(TilingScheme.Tile[] tiles, int[] offsets, Bundle bundle) {
          super();
          this.tiles = tiles;
          this.offsets = offsets;
          this.bundle = bundle;
        }

        /*----------*/

        public byte[] getData() {
          if (data == null) {
            assembleData();
          }
          return this.data;
        }

        /*----------*/

        public static int getBundlxHeaderEntries() {
          return BUNDLX_HEADER_ENTRIES;
        }

        /*----------*/

        private void assembleData() {
          initializeData();
          setLinks();
        }

        private void initializeData() {
          // 16 + 5 * 16384 + 16 = 81952 bytes.
          int resultLength = BUNDLX_HEADER_SIZE
                  + (LINK_BYTE_SIZE * MAX_RECORD_COUNT)
                  + BUNDLX_FOOTER_SIZE;
          this.data = new byte[resultLength];

          // Order matters: every cell first gets a link into the zero area, then setLinks
          // overwrites the cells that have tiles.
          writeHeader();
          writeDummyLinks();
          writeFooter();
        }

        private void writeHeader() {
          int position = 0;
          for (Number n : BUNDLX_HEADER_VALUES) {
            toByteArray(n, this.data, BYTE_SIZE_OF_INT * position++);
          }
        }

        private void writeDummyLinks() {
          // Iterates column by column, matching setValue's layout, so cell (row, column) links to
          // 60 + 4 * (column * 128 + row), its own zero int in the .bundle. For example, row 0,
          // column 1 gets 572.
          long offset = DotBundle.getHeaderSize();
          for (int column = 0; column < PACKET_SIZE; column++) {
            for (int row = 0; row < PACKET_SIZE; row++) {
              setValue(row, column, offset);
              offset += BYTE_SIZE_OF_INT;
            }
          }
        }

        private void writeFooter() {
          // Writes over the last 16 bytes of the array.
          int offset = this.data.length - (BYTE_SIZE_OF_INT * BUNDLX_FOOTER_VALUES.length);
          for (int n : BUNDLX_FOOTER_VALUES) {
            offset = toByteArray(n, this.data, offset);
          }
        }

        private void setLinks() {
          assert offsets.length == tiles.length;

          for (int i = 0; i < tiles.length; i++) {
            TilingScheme.Tile t = tiles[i];
            // Tile coordinates relative to the bundle's corner, 0..127 on each axis for tiles this
            // bundle covers.
            setValue(t.getRow() - bundle.getStartRow(),
                     t.getColumn() - bundle.getStartColumn(),
                     offsets[i]);
          }

        }

        private void setValue(int row, int column, long offset) {
          assert row >= 0 && row < PACKET_SIZE;
          assert column >= 0 && column < PACKET_SIZE;

          // links are stored column by column
          int byteOffset = BUNDLX_HEADER_SIZE
                  + (column * PACKET_SIZE * LINK_BYTE_SIZE)
                  + (row * LINK_BYTE_SIZE);
          // Row 1, column 2 lands at 16 + 2 * 128 * 5 + 1 * 5 = 1301.
          setValue(byteOffset, offset);
        }

        private void setValue(int offset, long l) {
          // Keeps only the low 5 bytes of l.
          toByteArray(l, this.data, offset, LINK_BYTE_SIZE);
        }

      }

      /*-------*/

      private static int toByteArray(Number n, byte[] buffer, int offset) {
        // Only Long and Integer are written, at 8 and 4 bytes, matching byteSize; any other Number
        // throws.
        if (n instanceof Long) {
          return toByteArray((long) n, buffer, offset);
        }

        if (n instanceof Integer) {
          return toByteArray((int) n, buffer, offset);
        }

        throw new IllegalArgumentException("Cannot write anything but long and int to byte arrays.");
      }

      private static int toByteArray(int value, byte[] buffer, int offset) {
        return toByteArray(value, buffer, offset, BYTE_SIZE_OF_INT);
      }

      private static int toByteArray(long value, byte[] buffer, int offset) {
        return toByteArray(value, buffer, offset, BYTE_SIZE_OF_LONG);
      }

      private static int toByteArray(long value, byte[] buffer, int offset, int byteSize) {
        // Little-endian: byte i holds bits 8i to 8i+7. Bits above byteSize bytes are dropped.
        for (int i = 0; i < byteSize; i++) {
          // all zeroes until value is cut to byte; so >>, then bitwise AND = remove older bits,
          // then cast to byte and write
          buffer[offset + i] = (byte) (value >> (i * BITS_PER_BYTE) & 0xFF);
        }
        // Returning the position just past the written bytes lets calls be chained.
        return offset + byteSize;
      }

    } // END inner class BundleData
  } // END inner class Bundle
}
