/*
 * Base for tile storages: subclasses implement store and may override finish, and they share
 * helpers that encode a Frame into image bytes and build level, row and column names under the
 * _alllayers root. sinkFrame picks an encoder by channel count, using PNG for more than one
 * channel and LERC otherwise. It feeds the frame to that encoder, closes it and returns the bytes
 * collected in an in-memory buffer.
 */
package com.esri.formats.tpk.tilestorage;

import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.metadata.TpkSchemaGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.corebounce.io.MIME;
import org.corebounce.util.StringUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Common functionality for any storage: The FrameSinker.
 */
public abstract class AbstractTileStorage {

  protected static final String FILE_TYPE_PNG = "image/png";
  /**
   * The extension is the first entry the MIME table lists for the type, looked up once when the
   * class loads.
   */
  protected static final String FILE_TYPE_EXT_PNG = MIME.getExtensionsFor(FILE_TYPE_PNG)[0];
  protected static final String FILE_TYPE_LERC = "image/lerc";
  protected static final String FILE_TYPE_EXT_LERC = MIME.getExtensionsFor(FILE_TYPE_LERC)[0];

  /**
   * A relative path: storages nest level folders under it and hand the resulting path to the
   * package writer.
   */
  protected static final File TILE_ROOT_FOLDER = new File("_alllayers");

  /**
   * @return used storage format.
   */
  public abstract TpkSchemaGenerator.TileStorageFormat getStorageFormat();

  /**
   * Store a tile.
   * @param tile that describes the storage context.
   * @param frame to store.
   * @throws IllegalStateException when closed already.
   * @throws IOException when writing fails.
   */
  public abstract void store(TilingScheme.Tile tile, Frame frame) throws IllegalStateException, IOException;

  /**
   * Finish writing. Does nothing by default.
   * @param monitor to show progress in.
   * @throws IllegalStateException when closed already.
   * @throws IOException when writing fails.
   */
  public void finish(IProgressMonitor monitor) throws IllegalStateException, IOException {
    //by default: do nothing.
  }

  /**
   * A fresh sinker is built on each call, because getData closes its sink and a sinker cannot be
   * reused.
   */
  protected static byte[] sinkFrame(Frame frame) {
    FrameSinker sinker = FrameSinker.get(frame);
    sinker.setFrame(frame);
    return sinker.getData();
  }

  /**
   * Row and column names use hex, so id 26 becomes "1a" before the padding and prefix are applied.
   */
  protected static String idToHexString(int id, String prefix, int length, char paddingChar) {
    return prefix + StringUtilities.padStringFront(Integer.toHexString(id), length, paddingChar);
  }

  protected static String idToString(int id, String prefix, int length, char paddingChar) {
    return prefix + StringUtilities.padStringFront(Integer.toString(id), length, paddingChar);
  }


  private static abstract class FrameSinker {

    public static FrameSinker get(Frame frame) {
      if (frame.channelCount > 1) {
        return new PngFrameSinker();
      }
      return new LercFrameSinker();
    }

    public final StillFrameStreamSink sink;
    private final ByteArrayOutputStream stream;

    protected FrameSinker(StillFrameStreamSink sink) {
      super();
      this.sink = sink;
      sink.setMetadata(new HashMap<>());
      this.stream = new ByteArrayOutputStream();
      // This runs from the constructor after sink is assigned, because the overrides read
      // this.sink; assigning sink later would leave it null at this point.
      setStream(stream);
    }

    protected abstract void setStream(ByteArrayOutputStream stream);

    public void setFrame(Frame frame) {
      sink.setFrame(frame);
    }

    /**
     * The sink is closed first, then the bytes gathered in the buffer are returned, so each sinker
     * yields data for exactly one frame.
     */
    public byte[] getData() {
      sink.close();
      return stream.toByteArray();
    }

    private static class PngFrameSinker extends FrameSinker {

      private PngFrameSinker() {
        super(FrameSourceSinkRegistry.<StillFrameStreamSink>newSink(FILE_TYPE_PNG));
      }

      @Override
      public void setStream(ByteArrayOutputStream stream) {
        this.sink.setStream(stream, FILE_TYPE_PNG);
      }
    }

    private static class LercFrameSinker extends FrameSinker {

      private LercFrameSinker() {
        super(FrameSourceSinkRegistry.<StillFrameStreamSink>newSink(FILE_TYPE_LERC));
      }

      @Override
      public void setStream(ByteArrayOutputStream stream) {
        this.sink.setStream(stream, FILE_TYPE_LERC);
      }
    }
  }

}
