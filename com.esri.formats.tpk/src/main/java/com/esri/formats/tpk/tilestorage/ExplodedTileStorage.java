/*
 * Writes each tile straight away as its own file through the package writer, keeping nothing in
 * memory between calls. The path is the _alllayers root, then a level folder named L plus the
 * decimal level, then a row folder and a column file named R and C plus the hex index padded to
 * eight characters. The file extension matches the encoder that sinkFrame chooses.
 */
package com.esri.formats.tpk.tilestorage;

import com.esri.formats.tpk.ITilePackageWriter;
import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.metadata.TpkSchemaGenerator;

import java.io.File;
import java.io.IOException;

import org.corebounce.video.Frame;

/**
 * Stores all tiles individually.
 */
public class ExplodedTileStorage extends AbstractTileStorage {

  private static final char PADDING_CHAR = '0';
  private static final String LEVEL_PREFIX = "L";
  private static final int LEVEL_NUMBER_LENGTH = 2;
  private static final String ROW_PREFIX = "R";
  private static final int ROW_NUMBER_LENGTH = 8;
  private static final String COLUMN_PREFIX = "C";
  private static final int COLUMN_NUMBER_LENGTH = 8;

  private final ITilePackageWriter packageWriter;

  /**
   * @param packageWriter receiving all package files.
   */
  public ExplodedTileStorage(ITilePackageWriter packageWriter) {
    super();
    this.packageWriter = packageWriter;
  }

  @Override
  public TpkSchemaGenerator.TileStorageFormat getStorageFormat() {
    return TpkSchemaGenerator.TileStorageFormat.Exploded;
  }

  @Override
  public void store(TilingScheme.Tile tile, Frame frame) throws IllegalStateException, IOException {
    byte[] data = sinkFrame(frame);
    // For example, level 3, row 26, column 10 gives a level name built from 3, a row folder built
    // from hex 1a and a column file built from hex a.
    File path = getPath(tile.getLevel(), tile.getRow(), tile.getColumn(), frame);

    this.packageWriter.writeLayerData(data, path);
  }

  private File getPath(int level, int row, int column, Frame frame) {
    return new File(getLevelPath(level), getTilePath(row, column, frame));
  }

  private String getTilePath(int row, int column, Frame frame) {
    final String rowDir = idToHexString(row, ROW_PREFIX, ROW_NUMBER_LENGTH);
    final String columnDir = idToHexString(column, COLUMN_PREFIX, COLUMN_NUMBER_LENGTH);
    // This uses the same channelCount test as the encoder choice in AbstractTileStorage, so a
    // PNG-encoded frame gets the PNG extension.
    final String extension = frame.channelCount > 1
                             ? FILE_TYPE_EXT_PNG
                             : FILE_TYPE_EXT_LERC;

    return rowDir + File.separator + columnDir + extension;
  }

  private File getLevelPath(int level) {
    return new File(TILE_ROOT_FOLDER, idToString(level, LEVEL_PREFIX, LEVEL_NUMBER_LENGTH));
  }

  /**
   * Delegates to the inherited four-argument overload and fixes the padding character to '0'.
   */
  private static String idToString(int id, String prefix, int length) {
    return idToString(id, prefix, length, PADDING_CHAR);
  }

  private static String idToHexString(int id, String prefix, int length) {
    return idToHexString(id, prefix, length, PADDING_CHAR);
  }

}
