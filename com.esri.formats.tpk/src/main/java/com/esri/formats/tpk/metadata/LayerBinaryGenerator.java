/*
 * Builds an in-memory, little-endian binary description of a tiled raster layer. getData wraps a
 * byte buffer in a BinOutputStream and asks a tree of nested serializer classes, rooted at Layer,
 * to write themselves in a fixed order. Most objects start with a 16-byte GUID and a stream id
 * taken from one counter in that stream, so the order of writes fixes every id. ProjectedCS and
 * HsvColor remember the id they were given, so a later write can emit only the GUID and that id as
 * a back-reference. RasterIo frames property lists as id, size and payload records between a
 * header and a terminator.
 */
package com.esri.formats.tpk.metadata;

import static org.corebounce.util.TextUtilities.fromHexString;

import com.esri.formats.tpk.AgolTilingScheme;
import com.esri.formats.tpk.TilingScheme;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector2D;

/**
 * Holds the layer parameters and builds the serialized bytes lazily; the bounding box and the
 * nested object tree are derived from these fields on the first getData call.
 */
public final class LayerBinaryGenerator {
	private final TilingScheme.Level[] levels;
	private final CoordSys cs;
	private final Vector2D origin;
	private final Vector2D position;
	private final Vector2D pcsSize;
	private final String layerName;
	private final File outputPath;
	private final FormatManager formatManager;
	/**
	 * Null until the first getData call. Afterwards it holds the finished bytes, so later calls
	 * return the same content without rerunning the serializers. Rerunning them would give
	 * different stream ids and back-references.
	 */
	private ByteArrayOutputStream stream = null;
	
	public LayerBinaryGenerator(TilingScheme.Level[] levels, CoordSys cs, Vector2D origin, Vector2D position, Vector2D pcsSize, String layerName, File outputPath, MetadataWriter.Format format) {
		this.levels = levels;
		this.cs = cs;
		this.origin = origin;
		this.position = position;
		this.pcsSize = pcsSize;
		this.layerName = layerName;

		// Drops the last extension from the file name and keeps the parent directory, e.g.
		// tiles/roads.tpk becomes tiles/roads. The name must contain a dot: otherwise lastIndexOf
		// returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
		String path = outputPath.getName();
		int index = path.lastIndexOf(".");
		String baseName = path.substring(0, index);
		this.outputPath = new File(outputPath.getParent(), baseName);
		// Resolves the format once, so the renderer and the tile image type string are fixed for
		// this generator.
		this.formatManager = new FormatManager(format);
	}

	public byte[] getData() throws IOException, ProjectionException {
		if (stream == null) {
			stream = new ByteArrayOutputStream();
			BinOutputStream bos = new BinOutputStream(stream);

			// position is the top-left corner and the map's y goes on the z axis. For position
			// (100, 500) and size (50, 200) the box spans x 100..150 and z 300..500.
			C3DBoundingBox bounds = new C3DBoundingBox();
			bounds.add(position.x(), 0, position.y() - pcsSize.y());
			bounds.add(position.x() + pcsSize.x(), 0, position.y());

			// Every nested object writes to bos, so they all draw ids from one counter that starts
			// at 0 for this output.
			new Layer(layerName, levels, cs, origin, bounds, outputPath, formatManager).toStream(bos);
		}

		return stream.toByteArray();
	}

	// ------------------------------------------------------------------------
	// --
	// -- Private Classes
	// --
	// ------------------------------------------------------------------------

	private static final class AlgorithmicColorRamp implements ToStreamable {
		private static final byte[] GUID = fromHexString("9B 70 B8 BE B4 C0 D0 11 83 79 08 00 09 B9 96 CC");
		private static final short VERSION = 1;

		private final HsvColor color1;
		private final HsvColor color2;

		public AlgorithmicColorRamp() {
			this.color1 = new HsvColor();
			this.color2 = new HsvColor();
		}

		/**
		 * Shares the two HsvColor instances with the source instead of creating new ones. Each
		 * HsvColor keeps its stream id after its first write, so when the second of the two ramps
		 * is written, its colors come out as GUID plus id rather than full bodies.
		 */
		public AlgorithmicColorRamp(AlgorithmicColorRamp toCopy) {
			this.color1 = toCopy.color1;
			this.color2 = toCopy.color2;
		}
		
		/**
		 * Object form: the GUID followed by a fresh stream id.
		 */
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			innerToStream(stream);
		}

		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			// Raster-property form: the GUID only, with no stream id consumed.
			stream.writeArray(GUID);
			innerToStream(stream);
		}

		private void innerToStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			// The length prefix is the character count, but the payload still includes the
			// two-byte terminator.
			stream.writeStr16(RasterStretchColorRampRenderer.SCHEME, BinOutputStream.LengthMeasure.Chars);
			stream.writeInt(0);

			this.color1.toRasterStream(stream);
			this.color2.toRasterStream(stream);
		}
	}

	/**
	 * Writes every multi-byte value little-endian through getByteBuffer. Each write goes straight
	 * to the delegate, so the output order is exactly the call order.
	 */
	private static final class BinOutputStream {
		/**
		 * TRUE has all bits set. writeBool truncates its four bytes, so true with byteCount 2
		 * writes FF FF and false writes 00 00.
		 */
		private static final int TRUE = 0xffffffff;
		private static final int FALSE = 0;
		/**
		 * Sixteen zero bytes written in place of an absent object; no stream id follows, so no id
		 * is consumed.
		 */
		private static final byte[] ZERO_GUID = new byte[16];

		enum LengthMeasure {
			Bytes,
			Chars
		}
		
		/**
		 * Shared id counter starting at 0. Each writeObjectStart and each full ProjectedCS write
		 * takes the next value, so adding or reordering object writes shifts every later id.
		 */
		private int nextStreamId = 0;
		private final ByteArrayOutputStream delegate;
		
		public BinOutputStream(ByteArrayOutputStream delegate) {
			this.delegate = delegate;
		}

		public int getNextStreamId() {
			return this.nextStreamId++;
		}

		/**
		 * Writes the 16 byte GUID followed by a new stream id.
		 * 
		 * @return the stream id
		 */
		public int writeObjectStart(byte[] id) throws IOException {
			assert id.length == 16;
			writeArray(id);
			int objectId = getNextStreamId();
			writeInt(objectId);
			return objectId;
		}

		public void writeNoObject() throws IOException {
			writeArray(ZERO_GUID);
		}

		public void writeStr16(String s) throws IOException {
			writeStr16(s, LengthMeasure.Bytes);
		}
		
		public void writeStr16(String s, LengthMeasure lenMeasure) throws IOException {
			// Uses two bytes per char plus a two-byte zero terminator, low byte first, keeping
			// only the 16 bits of each char. For "ab" the size is 6: a 00 b 00 00 00.
			int size = (s.length() + 1) * 2;
			byte[] data = new byte[size];
			for (int i = 0; i < s.length(); i++) {
				data[i * 2 + 0] = (byte) (s.charAt(i));
				data[i * 2 + 1] = (byte) (s.charAt(i) >> 8);
			}

			// Bytes mode prefixes the full size including the terminator (6 for "ab"). Chars mode
			// prefixes only s.length() (2). Both write the same payload.
			if (lenMeasure == LengthMeasure.Bytes) {
				writeInt(size);
			} else {
				writeInt(s.length());
			}
			writeArray(data);
		}

		public void writeStr8(String s) throws IOException {
			writeStr8(s, 4);
		}

		/**
		 * w selects a 1, 2 or 4 byte prefix holding s.length(), cast down for the narrow widths.
		 * Any other width throws IllegalArgumentException before anything is written. No
		 * terminator follows the UTF-8 bytes.
		 */
		public void writeStr8(String s, int w) throws IOException {
			int l = s.length();
			if (w == 1) {
				writeByte((byte) (l));
			} else if (w == 2) {
				writeShort((short) (l));
			} else if (w == 4) {
				writeInt(l);
			} else {
				throw new IllegalArgumentException();
			}

			writeArray(s.getBytes(StandardCharsets.UTF_8));
		}
		
		public void writeDouble(double val) throws IOException {
			ByteBuffer buff = getByteBuffer(Double.BYTES);
			buff.putDouble(val);
			writeArray(buff.array());
		}

		public void writeInt(int val) throws IOException {
			ByteBuffer buff = getByteBuffer(Integer.BYTES);
			buff.putInt(val);
			writeArray(buff.array());
		}
		
		/**
		 * A byteCount below 4 keeps the leading little-endian bytes, which here are all FF or all
		 * 00. Above 4, Arrays.copyOf pads with zero bytes.
		 */
		public void writeBool(boolean val, int byteCount) throws IOException {
			ByteBuffer buff = getByteBuffer(Integer.BYTES);
			buff.putInt(val ? TRUE : FALSE);
			buff.rewind();

			writeArray(Arrays.copyOf(buff.array(), byteCount));
		}

		public void writeShort(short val) throws IOException {
			ByteBuffer buff = getByteBuffer(Short.BYTES);
			buff.putShort(val);
			writeArray(buff.array());
		}

		public void writeByte(byte val) throws IOException {
			byte[] b = new byte[1];
			b[0] = val;
			writeArray(b);
		}
		
		public void writeArray(byte[] vals) throws IOException {
			delegate.write(vals);
		}
		
		/**
		 * Allocates a fresh buffer per value. The little-endian order set here decides the byte
		 * layout of every number in the output.
		 */
		private ByteBuffer getByteBuffer(int size) {
			ByteBuffer buffer = ByteBuffer.allocate(size);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return buffer;
		}
	}
	
	/**
	 * Writes the dataset name as its layer name and a connection string, then the workspace, tile
	 * reader and envelope objects. Each of those takes its own stream ids, in that order.
	 */
	private static final class CacheRasterDatasetName {
		private static final byte[] GUID = fromHexString("24 B0 3E 34 47 5F 13 48 8D 4C 66 AA 8A 6D 2F 19");
		private static final short VERSION = 1;
		private static final String RASTER = "RASTER: ";
		private static final String WORKSPACE = "Workspace = ";
		private static final String RASTER_DATASET = "RasterDataset = ";
		
		private final String layerName;
		private final File v101Path;
		private final WorkspaceName wsName;
		private final TileReader tileReader;
		private final Envelope envelope;

		public CacheRasterDatasetName(String layerName, TilingScheme.Level[] levels, CoordSys cs, Vector2D origin, C3DBoundingBox bounds, File v101Path, FormatManager formatManager) {
			this.layerName = layerName;
			this.v101Path = v101Path;
			
			this.wsName = new WorkspaceName(v101Path);
			this.tileReader = new TileReader(levels, cs, origin, v101Path, layerName, formatManager);
			this.envelope = new Envelope(cs, bounds);
		}
		
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			
			stream.writeStr16(this.layerName);
			// With v101 path tiles/roads/v101, layer roads and a '/' separator this gives "RASTER:
			// Workspace = tiles/roads/v101/; RasterDataset = roads;".
			stream.writeStr16(RASTER + WORKSPACE + this.v101Path.toString() + File.separator + "; " + RASTER_DATASET + this.layerName + ";");
			
			this.wsName.toStream(stream);
			this.tileReader.toStream(stream);
			// Writes the envelope with a full ProjectedCS body and a new id, not a back-reference.
			this.envelope.toStream(stream);
		}
	}
	
	/**
	 * Holds the body shared by the RGB and HSV colors; subclasses write their GUID header and own
	 * version before delegating here.
	 */
	private static class Color implements ToStreamable {
		private static final short VERSION = 1;

		private final double[] color;
		private final byte alpha;
		
		/**
		 * Black: all three components are 0.
		 */
		protected Color(byte alpha) {
			this.color = new double[] { 0, 0, 0 };
			this.alpha = alpha;
		}
		
		protected Color(double red, double green, double blue, byte alpha) {
			this.color = new double[] { red, green, blue };
			this.alpha = alpha;
		}

		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			// Writes a one-byte flag, then the three component doubles, another one-byte flag and
			// the alpha byte. Counting the version, the body is 2+1+24+1+1 = 29 bytes.
			stream.writeBool(false, 1);
			
			stream.writeDouble(color[0]);
			stream.writeDouble(color[1]);
			stream.writeDouble(color[2]);
			
			stream.writeBool(false, 1);
			stream.writeByte(this.alpha);
		}
	}
	
	/**
	 * Writes a legend swatch: an RGB color, fixed ints, either the ramp or an empty placeholder,
	 * and trailing fixed flags.
	 */
	private static final class ColorRampSymbol {
		private static final byte[] GUID = fromHexString("40 70 98 40 4C 20 D3 11 A3 F2 00 04 AC 1B 1D 86");
		private static final short VERSION = 5;
		
		private final RgbColor color;
		private final AlgorithmicColorRamp ramp;
		private final boolean doColorRamp;
		
		public ColorRampSymbol(boolean doColorRamp) {
			this.color = new RgbColor();
			this.ramp = new AlgorithmicColorRamp();
			this.doColorRamp = doColorRamp;
		}

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);

			this.color.toStream(stream);
			stream.writeInt(13);
			stream.writeInt(0);
			stream.writeInt(0);
			
			// When doColorRamp is false, 16 zero bytes take the ramp's place and no stream ids are
			// consumed for it.
			if (this.doColorRamp) {
				this.ramp.toStream(stream);
			} else {
				stream.writeNoObject();
			}
			
			stream.writeBool(false, 2);
			stream.writeInt(0);
			stream.writeShort((short) 0);
			stream.writeShort((short) 0);
			stream.writeShort((short) 0);
			stream.writeInt(3);
			stream.writeBool(false, 2);
			stream.writeBool(true, 2);
		}
	}

	/**
	 * Wraps the four WksEnvelope coordinates in a GUID header, a version and a trailing int, then
	 * writes the spatial reference either in full or as a reference.
	 */
	private static final class Envelope extends WksEnvelope {
		private static final byte[] GUID = fromHexString("12 72 70 30 D5 52 D0 11 A8 F2 00 60 8C 85 ED E5");
		private static final short VERSION = 3;
		private static final int AWARENESS_BITS = 0;
		
		private final ProjectedCS spatialRef;
		
		public Envelope(CoordSys cs, C3DBoundingBox bounds) {
			super(bounds);
			this.spatialRef = new ProjectedCS(cs);
		}
		
		@Override
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			innerToStream(stream);
			this.spatialRef.toStream(stream);
		}

		/**
		 * Writes the spatial reference as GUID plus an earlier id. The caller must pass the id of
		 * a ProjectedCS already written to this stream, as Layer does with the IdentityXform id.
		 */
		public void toStream(BinOutputStream stream, int streamId) throws IOException, ProjectionException {
			innerToStream(stream);
			this.spatialRef.toStream(stream, streamId);
		}
		
		private void innerToStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			super.toStream(stream);
			stream.writeInt(AWARENESS_BITS);
		}
		
	}
	
	/**
	 * Label and description fonts differ only in the low word chosen in the constructor; the rest
	 * of the record is constant.
	 */
	private static final class FontDefinition {
		private static final byte[] GUID = fromHexString("03 52 E3 0B 91 8F CE 11 9D E3 00 AA 00 4B B8 51");
		private static final int VERSION = 1;
		private static final String FONT = "Tahoma";
		private static final byte[] BLIND_DATA = fromHexString("91 9B 09 D7 98 E2 9E 49 97 57 72 BB 39 E5 5C F3 00 00");

		private final short sizeLowWord;
		
		public FontDefinition(TextSymbol.SymbolType type) {
			if (type == TextSymbol.SymbolType.Label) {
				this.sizeLowWord = (short) 0x86a0;
			} else {
				this.sizeLowWord = (short) 0xd4c0;
			}
		}

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeInt(VERSION);
			stream.writeShort((short) 400);
			stream.writeShort(this.sizeLowWord);
			stream.writeShort((short) 1);
			// Writes the font name with a one-byte length prefix and no terminator.
			stream.writeStr8(FONT, 1);
			stream.writeBool(true, 2);
			stream.writeArray(BLIND_DATA);			
		}
	}
	
	/**
	 * Only PNG selects SimpleRasterRenderer and "PNG". Any other value, including null, selects
	 * RasterStretchColorRampRenderer and "LERC".
	 */
	private static final class FormatManager {
		
		public final Renderer renderer;
		public final String type;
		
		public FormatManager(MetadataWriter.Format format) {
			if (format == MetadataWriter.Format.PNG) {
				renderer = new SimpleRasterRenderer();
				type = "PNG";
			} else {
				renderer = new RasterStretchColorRampRenderer();
				type = "LERC";
			}
		}
	}
	
	/**
	 * Writes an HSV color once in full and as a back-reference afterwards; the alpha is always 0.
	 */
	private static final class HsvColor extends Color {
		private static final byte[] GUID = fromHexString("92 C4 E9 7E 23 D1 D0 11 83 83 08 00 09 B9 96 CC");
		private static final short VERSION = 1;
		private static final byte ALPHA = 0;
		
		private int streamId = -1;		
		
		public HsvColor() {
			super(ALPHA);
		}

		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			// The first write emits a full object and stores its stream id. Every later write,
			// whether through this instance or through a ramp sharing it, emits only the GUID and
			// that id.
			if (this.streamId == -1) {
				this.streamId = stream.writeObjectStart(GUID);
				stream.writeShort(VERSION);
				super.toRasterStream(stream);
			} else {
				stream.writeArray(GUID);
				stream.writeInt(this.streamId);
			}			
		}		
	}
	
	/**
	 * Writes a transform object that embeds a full spatial reference, whose id Layer then reuses.
	 */
	private static final class IdentityXform {
		private static final byte[] GUID = fromHexString("2E 9A 70 C4 9E 29 09 46 99 04 6C 59 53 19 B3 0F");
		private static final int VERSION = 2;
		
		private final ProjectedCS spatialRef;
		
		public IdentityXform(CoordSys cs) {
			this.spatialRef = new ProjectedCS(cs);
		}
		
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeInt(VERSION);
			this.spatialRef.toStream(stream);
		}

		/**
		 * Returns -1 until toStream has run, so it must be read only after the transform is
		 * written.
		 */
		public int getLastPcsStreamId() {
			return this.spatialRef.getLastStreamId();
		}
	}
	
	/**
	 * Root of the tree: writes header fields, the dataset name, renderer, envelopes, transform and
	 * time records in one fixed sequence.
	 */
	private static final class Layer {
		private static final byte[] GUID = fromHexString("C9 71 23 D0 F7 35 D2 11 B1 F2 00 C0 4F 8E DE FF");
		private static final int VERSION = 17;

		private static final String DS_TYPE = ".";
		private static final int N_RASTERS = 1;
		private static final String V101 = "v101";
		private static final int DISPLAY_RESOLUTION_FACTOR = 100;
		private static final double LAYER_WEIGHT = 200;

		private final String layerName;
		private final File relativeBase;
		private final CacheRasterDatasetName datasetName;
		private final Renderer renderer;
		private final WksEnvelope wksEnvelope;
		private final IdentityXform xform;
		private final Envelope envelope;
		
		private final TimeData timeData = new TimeData();
		private final TimeDataDisplay timeDataDisplay = new TimeDataDisplay();
		private final TimeDimensionDef timeDimDef = new TimeDimensionDef();
		
		public Layer(String layerName, TilingScheme.Level[] levels, CoordSys cs, Vector2D origin, C3DBoundingBox bounds, File outputPath, FormatManager formatManager) {
			this.layerName = layerName;
			// Rebuilds the same path from its parent and name. The v101 subdirectory under it is
			// the base of every path written below.
			File layerPath = new File(outputPath.getParentFile(), outputPath.getName());
			File v101Path = new File(layerPath, V101);

			this.relativeBase = v101Path;
			this.datasetName = new CacheRasterDatasetName(layerName, levels, cs, origin, bounds, v101Path, formatManager);
			this.renderer = formatManager.renderer;
			this.wksEnvelope = new WksEnvelope(bounds);
			this.xform = new IdentityXform(cs);
			this.envelope = new Envelope(cs, bounds);
		}
		
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeInt(VERSION);

			stream.writeStr16(layerName);
			stream.writeStr16(DS_TYPE);
			stream.writeBool(true, 2);
			stream.writeBool(false, 2);
			stream.writeBool(false, 2);
			
			// Count of dataset-name objects that follow; exactly one is written after it.
			stream.writeInt(N_RASTERS);
			this.datasetName.toStream(stream);
			// The relative base ends in the platform separator, e.g. tiles/roads/v101/.
			stream.writeStr16(this.relativeBase.toString() + File.separator);
			
			// Writes the renderer chosen by FormatManager. Its nested ramps, colors and legend
			// objects take the next stream ids.
			this.renderer.toStream(stream);
			
			stream.writeDouble(0);
			stream.writeDouble(0);
			stream.writeBool(false, 4);
			stream.writeBool(false, 2);
			stream.writeInt(DISPLAY_RESOLUTION_FACTOR);
			stream.writeInt(0);
			stream.writeDouble(LAYER_WEIGHT);
			
			// Plain coordinates with no header, unlike the Envelope objects written later.
			this.wksEnvelope.toStream(stream);
			
			stream.writeBool(false, 4);
			stream.writeInt(0);
			stream.writeNoObject();
			
			// Property block with three short entries, ids 35 to 37, each framed as id, size 2,
			// value, and closed by the terminator.
			RasterIo transparency = new RasterIo(stream);
			transparency.write(35, (short) 0);
			transparency.write(36, (short) 0);
			transparency.write(37, (short) 0);
			transparency.close();
			
			stream.writeStr16("");
			stream.writeDouble(0);
			stream.writeDouble(0);
			
			// Must come before the envelope. Writing the transform records its ProjectedCS stream
			// id, which the envelope then references instead of repeating the coordinate system.
			this.xform.toStream(stream);
			this.envelope.toStream(stream, this.xform.getLastPcsStreamId());
			stream.writeNoObject();
			stream.writeInt(0);
			
			// The three time records are written inline, with no GUID headers and no stream ids.
			this.timeData.toStream(stream);
			this.timeDataDisplay.toStream(stream);
			this.timeDimDef.toStream(stream);
			
			stream.writeNoObject();
			stream.writeInt(1);
			stream.writeNoObject();
		}
	}
	
	/**
	 * Writes a legend class layout: label and description text symbols, two empty placeholders,
	 * then width 0 and height 12.
	 */
	private static final class LegendClassFormat {
		private static final byte[] GUID = fromHexString("E6 91 3F 7A E3 B9 D1 11 87 56 00 00 F8 75 17 20");
		private static final short VERSION = 2;
		
		private static final double WIDTH = 0;
		private static final double HEIGHT = 12;

		private final TextSymbol label = new TextSymbol(TextSymbol.SymbolType.Label);
		private final TextSymbol description = new TextSymbol(TextSymbol.SymbolType.Description);
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			this.label.toStream(stream);
			this.description.toStream(stream);
			stream.writeNoObject();
			stream.writeNoObject();
			stream.writeDouble(WIDTH);
			stream.writeDouble(HEIGHT);
		}
	}
	
	/**
	 * Writes the legend as a raster property: a heading and three entries describing the stretch
	 * range.
	 */
	private static final class LegendGroup implements ToStreamable {
		private static final byte[] GUID = fromHexString("A2 5E 7C 16 20 AF D1 11 88 17 08 00 09 EC 73 2A");
		private static final short VERSION = 3;

		private static final String HEADING = "Value";
		private static final String HIGH = "High : ";
		private static final String LOW = "Low : ";

		private final RedrawLegendClass[] legendEntries;
		
		/**
		 * Builds three entries from minMax, where index 0 is min and index 1 is max: a High label,
		 * an empty middle label and a Low label. Only the Low entry omits the ramp. With the
		 * default {0, -1} the labels are "High : -1.0" and "Low : 0.0".
		 */
		public LegendGroup(double[] minMax) {
			this.legendEntries = new RedrawLegendClass[3];
			this.legendEntries[0] = new RedrawLegendClass(HIGH + Double.toString(minMax[1]), true);
			this.legendEntries[1] = new RedrawLegendClass("", true);
			this.legendEntries[2] = new RedrawLegendClass(LOW + Double.toString(minMax[0]), false);
		}
		
		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			// Raster-property form: the GUID without a stream id, although each entry below takes
			// ids.
			stream.writeArray(GUID);
			stream.writeShort(VERSION);
			stream.writeBool(true, 2);
			stream.writeBool(true, 2);
			stream.writeStr16(HEADING);
			// The entry count comes before the entries and must match what the loop writes.
			stream.writeInt(this.legendEntries.length);
			for (RedrawLegendClass item : this.legendEntries) {
				item.toStream(stream);
			}

			stream.writeBool(false, 2);
		}
	}

	/**
	 * Writes one level's id, scale and resolution.
	 */
	private static final class LoD {
		private static final byte[] GUID = fromHexString("76 0F BD 35 F3 3C 0C 4D 9C 4A D7 28 CF E5 93 A5");
		private static final short VERSION = 1;

		private final TilingScheme.Level level;

		public LoD(TilingScheme.Level level) {
			this.level = level;
		}
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			stream.writeInt(level.id);
			stream.writeDouble(this.level.getScale());
			stream.writeDouble(this.level.resolution);
		}		
	}

	private static final class LoDs {
		private static final byte[] GUID = fromHexString("51 9A D1 8C 4B 33 0A 4C BC 97 A3 FD EA 0A 1C E0");
		private static final short VERSION = 1;
		
		private LoD[] lods;
		
		/**
		 * Reverses the level order: for levels [a, b, c] the written order is c, b, a.
		 */
		public LoDs(TilingScheme.Level[] levels) {
			this.lods = new LoD[levels.length];
			for (int i = 0; i < levels.length; i++) {
				this.lods[i] = new LoD(levels[levels.length - i - 1]);
			}
		}

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			// Writes the count, then each level; an empty array writes count 0 and no entries.
			stream.writeInt(lods.length);
			for (LoD lod : this.lods) {
				lod.toStream(stream);
			}
		}
	}
	
	/**
	 * Writes an x/y point object followed by an empty placeholder object.
	 */
	private static final class Point {
		private static final byte[] GUID = fromHexString("41 CB A5 00 DA 52 D0 11 A8 F2 00 60 8C 85 ED E5");
		private static final short VERSION = 2;
		private static final int DATA_BYTES = 20;
		private static final int TYPE_XY = 0x00000001;

		private final Vector2D point;

		public Point(Vector2D point) {
			this.point = point;
		}

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			stream.writeInt(DATA_BYTES);
			stream.writeInt(TYPE_XY);
			stream.writeDouble(this.point.x());
			stream.writeDouble(this.point.y());
			stream.writeNoObject();
		}
	}

	/**
	 * Writes a coordinate system in one of two forms: full, as its WKT text with fixed domain and
	 * tolerance values, or as a reference to an id it wrote earlier.
	 */
	private static final class ProjectedCS {
		private static final byte[] GUID = fromHexString("00 67 62 2A D2 1D B2 11 BF 51 08 00 20 22 F5 73");
		private static final short VERSION = 6;
		private static final double X_ORIGIN = -2.204130846504616E07;
		private static final double Y_ORIGIN = -3.326506915424001E07;
		private static final double XY_SCALE = 1.353852477049927E08;
		private static final double ZM_ORIGIN = -100000;
		private static final double ZM_SCALE = 10000;
		private static final double TOLERANCE = 0.001;

		/**
		 * Holds the stream id from the latest full write and is -1 until then. Each full write
		 * takes a new id and replaces it.
		 */
		private int lastStreamId = -1;
		
		private final CoordSys cs;

		public ProjectedCS(CoordSys cs) {
			this.cs = cs;
		}

		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			writeObjectStart(stream);
			stream.writeShort(VERSION);
			// The WKT from cs gets a four-byte length prefix. A ProjectionException thrown while
			// producing it propagates out of getData.
			stream.writeStr8(cs.getEsriWktWithAuth());
			for (int i = 0; i < 4; i++) {
				stream.writeInt(0);
			}

			stream.writeBool(false, 1);
			stream.writeShort((short) 1);
			stream.writeDouble(X_ORIGIN);
			stream.writeDouble(Y_ORIGIN);
			stream.writeDouble(XY_SCALE);
			stream.writeDouble(ZM_ORIGIN);
			stream.writeDouble(ZM_SCALE);
			stream.writeDouble(ZM_ORIGIN);
			stream.writeDouble(ZM_SCALE);
			stream.writeDouble(TOLERANCE);
			stream.writeDouble(TOLERANCE);
			stream.writeDouble(TOLERANCE);
		}
		
		/**
		 * Same layout as BinOutputStream.writeObjectStart, but keeps the id so a reference can
		 * point to it later.
		 */
		private void writeObjectStart(BinOutputStream stream) throws IOException {
			assert GUID.length == 16;
			stream.writeArray(GUID);
			this.lastStreamId = stream.getNextStreamId();
			stream.writeInt(this.lastStreamId);
		}
		
		/**
		 * Reference form: GUID plus a caller-supplied id, with no body. The id is not checked
		 * against any earlier write.
		 */
		public void toStream(BinOutputStream stream, int streamId) throws IOException {
			assert GUID.length == 16;
			stream.writeArray(GUID);
			stream.writeInt(streamId);			
		}
		
		public int getLastStreamId() {
			return this.lastStreamId;
		}
	}
	
	/**
	 * Frames a property list: an 8-byte header (magic, 0), then records of id, payload size and
	 * payload, ended by close(). The overload chosen sets the payload width, so a literal 0 writes
	 * a 4-byte int and 0.0 writes an 8-byte double.
	 */
	private static final class RasterIo {
		private static final int MAGIC = 0xff00ff;
		private final BinOutputStream stream;
		
		public RasterIo(BinOutputStream stream) throws IOException{
			this.stream = stream;
			init();
		}

		private void init() throws IOException {
			stream.writeInt(MAGIC);
			stream.writeInt(0);
		}
		
		public void write(int id, short shortValue) throws IOException {
			stream.writeInt(id);
			stream.writeInt(Short.BYTES);
			stream.writeShort(shortValue);
		}

		public void write(int id, SizedToStreamable streamable) throws IOException {
			stream.writeInt(id);
			stream.writeInt(streamable.getSize());
			streamable.toRasterStream(stream);
		}

		public void write(int id, ToStreamable streamable) throws IOException {
			stream.writeInt(id);
			// A size of -1 marks a payload whose length is not given up front.
			stream.writeInt(-1);
			streamable.toRasterStream(stream);
		}

		public void write(int id, double val) throws IOException {
			stream.writeInt(id);
			stream.writeInt(Double.BYTES);
			stream.writeDouble(val);
		}

		public void write(int id, double[] vals) throws IOException {
			stream.writeInt(id);
			// The size is a byte count, e.g. two doubles give 16.
			stream.writeInt(vals.length * Double.BYTES);
			for (double val : vals) {
				stream.writeDouble(val);
			}
		}
		
		public void write(int id, int val) throws IOException {
			stream.writeInt(id);
			stream.writeInt(Integer.BYTES);
			stream.writeInt(val);
		}
		
		/**
		 * Writes the terminator, two -1 ints. It must be the last call on this block.
		 */
		public void close() throws IOException {
			stream.writeInt(-1);
			stream.writeInt(-1);
		}
	}
	
	/**
	 * Writes the lookup tables for the stretch renderer's property 2, with a declared size.
	 */
	private static final class RasterLookupTable implements SizedToStreamable {
		private static final byte[][] BLOB = {
			fromHexString("70 19 EE 00 00 00 70 D9 70 19 EE 00 00 00 70 DA 70 19 EE 00 00 00 C0 D9 70 19 EE 00 00 00 40 D8 70 19 EE 00 00 00 F0 D7 70 19 EE 00 00 00 20 DA 70 19 EE 00 00 00 40 DA 70 19 EE 00 00 00"),
			fromHexString("00 00 B0 DE 70 19 EE 00 00 00 00 DB 70 19 EE 00 00 00 E0 DB 70 19 EE 00 00 00 60 DE 70 19 EE 00 00 00 E0 DD 70 19 EE 00 00 00 10 DE 70 19 EE 00 00 00 10 DD 70 19 EE 00 00 00 90 DE 70 19"),
			fromHexString("70 19 EE 00 00 00 50 DF 70 19 EE 00 00 00 60 E1 70 19 EE 00 00 00 00 E0 70 19 EE 00 00 00 70 DF 70 19 EE 00 00 00 80 DF 70 19 EE 00 00 00 E0 DF 70 19 EE 00 00 00 40 E0 70 19 EE 00 00 00"),
			fromHexString("00 00 60 E4 70 19 EE 00 00 00 C0 E6 70 19 EE 00 00 00 80 E5 70 19 EE 00 00 00 30 E6 70 19 EE 00 00 00 60 E5 70 19 EE 00 00 00 50 E4 70 19 EE 00 00 00 A0 E4 70 19 EE 00 00 00 A0 E5 70 19")
		};
		
		/**
		 * Declared payload size, returned by getSize and written ahead of the tables by RasterIo.
		 */
		private static final int SIZE = 0x10e + BLOB[0].length;

		/**
		 * Index of the next BLOB row, advanced once per table. An instance can be written only
		 * once: a second call runs past the four rows and throws ArrayIndexOutOfBoundsException.
		 */
		private int blobState = 0;
		
		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			// Four tables, each followed by an identity mapping of 256 entries
			for (int i = 0; i < 4; i++) {
				stream.writeInt(0);
				stream.writeShort((short) 2);
				stream.writeShort((short) 0);
				stream.writeShort((short) 0);
				stream.writeShort((short) 255);
				stream.writeShort((short) 255);
				stream.writeArray(BLOB[blobState++]);
				
				for (short j  = 0; j < 256; j++) {
					stream.writeShort(j);
				}
			}
		}

		@Override
		public int getSize() {
			return SIZE;
		}
	}
	
	/**
	 * Writes a stretch renderer: a property block that includes the ramp, lookup tables, legend
	 * and histogram, then the base renderer body.
	 */
	private final static class RasterStretchColorRampRenderer extends Renderer {
		static final String SCHEME = "Black to White";
		private static final byte[] GUID = fromHexString("B2 A3 01 A3 D7 74 D2 11 9F 29 00 C0 4F 8E D1 D7");
		private static final int VERSION = 9;
		private static final int COUNT = 3;
		
		private final double[] minMax;
		private final AlgorithmicColorRamp ramp;

		public RasterStretchColorRampRenderer() {
			// Default range: min 0, max -1.
			this.minMax = new double[] { 0, -1 };
			this.ramp = new AlgorithmicColorRamp();
			// The base renderer keeps a second ramp that shares this ramp's HsvColor objects.
			// Property 7 writes the colors in full, and the base class's later ramp write refers
			// to them by id.
			setRamp(this.ramp);
		}

		@Override
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeInt(VERSION);
			stream.writeStr16(SCHEME);
			
			RasterIo io = new RasterIo(stream);
			io.write(1, 0);
			// Creates a new table each time, because one table instance can be written only once.
			io.write(2, new RasterLookupTable());
			io.write(3, 0);
			io.write(4, 2.5);
			io.write(5, 0);
			io.write(6, 0.0);
			io.write(7, this.ramp);
			io.write(8, new RgbColor());
			io.write(9, new LegendGroup(this.minMax));
			io.write(10, 0);
			io.write(11, 1);
			io.write(12, (short) 0);
			io.write(13, this.minMax);
			io.write(14, 1);
			io.write(15, 0);
			io.write(16, 1.0);
			io.write(17, new StatsHistogram());
			io.write(18, 0);
			io.write(19, 1.0);
			io.write(20, COUNT);
			io.write(21, COUNT);
			io.write(22, 0);
			// Raw doubles written after entry 22's payload with no record header: max, midpoint,
			// min. With the default {0, -1} these are -1, -0.5 and 0.
			stream.writeDouble(this.minMax[1]);
			stream.writeDouble((this.minMax[0] + this.minMax[1]) * 0.5);
			stream.writeDouble(this.minMax[0]);
			stream.writeDouble(2);
			stream.writeDouble(2);
			stream.writeInt(-1);
			stream.writeDouble(-Double.MAX_VALUE);
			stream.writeDouble(-Double.MAX_VALUE);
			io.close();
			
			// The base renderer body follows the closed property block.
			super.toStream(stream);
		}
	}
	
	/**
	 * Writes one legend entry: its swatch symbol, label, an empty string, the layout, and a
	 * trailing -1.
	 */
	private static final class RedrawLegendClass {
		private static final byte[] GUID = fromHexString("F1 0F 2E A1 90 AC 5C 44 B3 35 AC 2C 6F 54 D1 8B");
		private static final short VERSION = 2;
		
		private final String label;
		private final ColorRampSymbol symbol;
		private final LegendClassFormat format = new LegendClassFormat();
		
		public RedrawLegendClass(String label, boolean doColorRamp) {
			this.label = label;
			this.symbol = new ColorRampSymbol(doColorRamp);
		}
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			this.symbol.toStream(stream);
			stream.writeStr16(this.label);
			stream.writeStr16("");
			this.format.toStream(stream);
			stream.writeInt(-1);			
		}
	}

	/**
	 * Base renderer body with no GUID of its own: a version, a property block with a color and
	 * no-data values, fixed flags, and the optional ramp.
	 */
	private static class Renderer {
		private static final int VERSION = 9;
		private static final double SINGLE_NO_DATA = Double.MIN_NORMAL;
		private static final double[] NO_DATA_VALUE = new double[] { SINGLE_NO_DATA, SINGLE_NO_DATA, SINGLE_NO_DATA };
		private static final double COLOR_RED = 100.0;
		private static final double COLOR_GREEN = 0.0;
		private static final double COLOR_BLUE = 2.220446049250313E-14;
		private static final byte ALPHA = (byte) 0xff;

		/**
		 * Null unless a subclass calls setRamp. While null, 16 zero bytes are written in place of
		 * the ramp object.
		 */
		private AlgorithmicColorRamp ramp = null;
		private final RgbColor color = new RgbColor(COLOR_RED, COLOR_GREEN, COLOR_BLUE, ALPHA);
		
		/**
		 * Stores a new ramp that shares the HsvColor instances of the given one.
		 */
		protected void setRamp(AlgorithmicColorRamp ramp) {
			this.ramp = new AlgorithmicColorRamp(ramp);
		}

		/**
		 * Writes no GUID, so a subclass must write its own object header first, as both subclasses
		 * do.
		 */
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeInt(VERSION);
			
			RasterIo io = new RasterIo(stream);
			io.write(1, 0);
			io.write(2, 0);
			io.write(3, 0);
			io.write(4, 0);
			io.write(5, 1);
			io.write(6, this.color);
			// Three doubles, each Double.MIN_NORMAL, for 24 bytes of payload.
			io.write(7, NO_DATA_VALUE);
			io.close();

			stream.writeBool(false, 2);
			stream.writeInt(-1);
			stream.writeInt(-1);
			stream.writeByte((byte) 0);
			stream.writeBool(false, 2);
			if (this.ramp != null) {
				this.ramp.toStream(stream);
			} else {
				stream.writeNoObject();
			}
		}
	}
	
	/**
	 * Object form takes a stream id, while raster form writes only the GUID. Both then write the
	 * version and the Color body.
	 */
	private static final class RgbColor extends Color {
		private static final byte[] GUID = fromHexString("96 C4 E9 7E 23 D1 D0 11 83 83 08 00 09 B9 96 CC");
		private static final short VERSION = 1;
		private static final byte ALPHA = 0;

		protected RgbColor() {
			super(ALPHA);
		}

		protected RgbColor(double red, double green, double blue, byte alpha) {
			super(red, green, blue, alpha);
		}
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			innerToStream(stream);
		}

		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			stream.writeArray(GUID);
			innerToStream(stream);
		}
		
		public void innerToStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			super.toRasterStream(stream);
		}
	}

	/**
	 * Writes a plain renderer: its own header and a flag, then the base body with no ramp.
	 */
	private static final class SimpleRasterRenderer extends Renderer {
		private static final byte[] GUID = fromHexString("EF D0 32 32 60 34 79 48 A1 E6 36 65 90 CF 3E EC");
		private static final int VERSION = 2;

		private SimpleRasterRenderer() {
			super();
		}
		
		@Override
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeInt(VERSION);
			stream.writeBool(false, 2);
			super.toStream(stream);
		}		
	}

	/**
	 * Lets RasterIo write a known payload size instead of -1.
	 */
	private interface SizedToStreamable extends ToStreamable {
		public int getSize();
	}
	
	/**
	 * Writes a histogram record from fixed defaults for min, max, median and standard deviation.
	 */
	private static final class StatsHistogram implements ToStreamable {
		private static final byte[] GUID = fromHexString("C1 27 30 BA CA 49 88 47 8B 5A 3A 6B 38 7D E7 8C");
		private static final int VERSION = 5;
		
		private final double[] minMaxMedianStd = new double[] { 0, -1, 0, -1 };
		
		@Override
		public void toRasterStream(BinOutputStream stream) throws IOException {
			stream.writeArray(GUID);
			stream.writeInt(VERSION);
			
			// Writes min, max, median and std, then min and max again.
			stream.writeDouble(minMaxMedianStd[0]);
			stream.writeDouble(minMaxMedianStd[1]);
			stream.writeDouble(minMaxMedianStd[2]);
			stream.writeDouble(minMaxMedianStd[3]);
			stream.writeDouble(minMaxMedianStd[0]);
			stream.writeDouble(minMaxMedianStd[1]);
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeInt(0);
			// Computes (max - min) / 255; with the defaults (-1 - 0) / 255 is about -0.00392.
			stream.writeDouble((minMaxMedianStd[1] - minMaxMedianStd[0]) / 255.0);
			stream.writeInt(0);
		}
	}
	
	/**
	 * Writes a text symbol with two RGB colors, fixed layout fields, its size and a font
	 * definition.
	 */
	private static final class TextSymbol {
	    enum SymbolType {
	    	Label,
	    	Description
	    }
		
		private static final byte[] GUID = fromHexString("74 3E 5A B6 93 29 D1 11 9A 43 00 80 C7 EC 5C 96");
		private static final byte[] SIMPLE_TEXT_PATH_GUID = fromHexString("76 3E 5A B6 93 29 D1 11 9A 43 00 80 C7 EC 5C 96");
		private static final short VERSION = 4;

		private final RgbColor color1 = new RgbColor();
		private final RgbColor color2 = new RgbColor();
		private final FontDefinition font;
		private final double fontSize;
		private final int id;
		private final int parent;
		
		public TextSymbol(SymbolType type) {
			this.font = new FontDefinition(type);

			// Label gets size 10, id 1 and parent 0; description gets size 12, id 2 and parent 1.
			if (type == SymbolType.Label) {
				this.fontSize = 10.0;
				this.id = 1;
				this.parent = 0;
			} else {
				this.fontSize = 12;
				this.id = 2;
				this.parent = 1;
			}
		}
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			
			this.color1.toStream(stream);
			stream.writeInt(-1);
			stream.writeInt(this.id);
			stream.writeInt(this.parent);
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeShort((short) 0);
			stream.writeNoObject();
			
			stream.writeInt(13);
			stream.writeInt(0);
			this.color2.toStream(stream);
			stream.writeNoObject();
			stream.writeNoObject();
			stream.writeDouble(100);
			stream.writeDouble(100);
			stream.writeInt(1);
			stream.writeNoObject();
			
			stream.writeShort((short) 0x100);
			// Writes this GUID alone, with no stream id and no body.
			stream.writeArray(SIMPLE_TEXT_PATH_GUID);
			stream.writeNoObject();
			stream.writeNoObject();
			stream.writeStr16("");
			stream.writeDouble(this.fontSize);
			stream.writeInt(0);
			stream.writeDouble(2);
			stream.writeNoObject();
			
			this.font.toStream(stream);
		}		
	}

	/**
	 * Writes the tile grid: origin point, tile width and height, levels, full spatial reference
	 * and DPI.
	 */
	private static final class TileCacheInfo {
		private static final byte[] GUID = fromHexString("17 20 31 01 38 7D 2B 4D 91 A0 05 C5 48 AD E7 F3");
		private static final short VERSION = 3;
		private static final double DPI = 96.0;

		private final Point csOrigin;
		private final LoDs lods;
		private final ProjectedCS spatialRef;
	
		public TileCacheInfo(TilingScheme.Level[] levels, CoordSys cs, Vector2D origin) {
			this.lods = new LoDs(levels);
			this.spatialRef = new ProjectedCS(cs);
			this.csOrigin = new Point(origin);
		}

		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			
			this.csOrigin.toStream(stream);
			// Tile width and height, both taken from the same tile size.
			stream.writeInt(AgolTilingScheme.getTileSize());
			stream.writeInt(AgolTilingScheme.getTileSize());
			this.lods.toStream(stream);
			// Writes a full spatial reference that takes its own new stream id.
			this.spatialRef.toStream(stream);
			stream.writeDouble(DPI);
		}
	}
	
	/**
	 * Names the tile image type, "PNG" or "LERC", as chosen by FormatManager.
	 */
	private static final class TileImageInfo {
		private static final byte[] GUID = fromHexString("D5 87 A7 0C AE FC 2D 41 85 D8 61 AA 30 4B 1A E1");
		private static final int COMPRESSION = 0;
		
		private final FormatManager formatManager;
		
		public TileImageInfo(FormatManager formatManager) {
			this.formatManager = formatManager;
		}
		
		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeStr16(this.formatManager.type);
			stream.writeInt(COMPRESSION);			
		}		
	}
	
	/**
	 * Writes the tile reader: empty names, flags, the layer's cache path, placeholders, then the
	 * cache and image info.
	 */
	private static final class TileReader {
		private static final byte[] GUID = fromHexString("16 EC B2 48 DB B0 85 4D 9A 86 1D DB 04 04 85 79");
		private static final short VERSION = 2;
		private static final String MAP_NAME = "";
		private static final String FORMAT = "";
		
		private final File v101Layer;
		private final TileCacheInfo cacheInfo;
		private final TileImageInfo imageInfo;

		public TileReader(TilingScheme.Level[] levels, CoordSys cs, Vector2D origin, File v101Path, String layerName, FormatManager formatManager) {
			// Points at the layer directory under v101, e.g. tiles/roads/v101/roads.
			this.v101Layer = new File(v101Path, layerName);
			this.cacheInfo = new TileCacheInfo(levels, cs, origin);
			this.imageInfo = new TileImageInfo(formatManager);
		}
		
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			
			stream.writeStr16(MAP_NAME);
			stream.writeStr16(FORMAT);
			stream.writeBool(true, 2);
			stream.writeBool(true, 2);
			stream.writeStr16(this.v101Layer.toString());
			stream.writeNoObject();
			stream.writeBool(false, 2);
			stream.writeNoObject();
			this.cacheInfo.toStream(stream);
			this.imageInfo.toStream(stream);
		}
	}
	
	/**
	 * Each of the three time records is written inline by Layer, without a GUID or stream id.
	 */
	private static final class TimeData {
		private static final short VERSION = 2;

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			stream.writeBool(false, 2);
			stream.writeNoObject();
			stream.writeBool(false, 2);
		}		
	}

	private static final class TimeDataDisplay {
		private static final short VERSION = 1;

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			stream.writeBool(false, 2);
			stream.writeDouble(0);
			stream.writeInt(4);
			stream.writeDouble(0);
			stream.writeInt(8);
		}		
	}

	private static final class TimeDimensionDef {
		private static final short VERSION = 1;
		private static final String DIM_NAME = "";
		private static final String DIM_FORMAT = "";

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeShort(VERSION);
			stream.writeStr16(DIM_NAME);
			stream.writeStr16(DIM_FORMAT);
		}		
	}
	
	private interface ToStreamable {
		public void toRasterStream(BinOutputStream stream) throws IOException;
	}
	
	/**
	 * Writes the box as x and z, because getData puts the map's y on the z axis. The order is min
	 * x, min z, max x, max z.
	 */
	private static class WksEnvelope {
		private final C3DBoundingBox bounds;
		
		public WksEnvelope(C3DBoundingBox bounds) {
			this.bounds = bounds;
		}
		
		public void toStream(BinOutputStream stream) throws IOException, ProjectionException {
			stream.writeDouble(this.bounds.getMinX());
			stream.writeDouble(this.bounds.getMinZ());
			stream.writeDouble(this.bounds.getMaxX());
			stream.writeDouble(this.bounds.getMaxZ());
		}
	}

	/**
	 * Writes the workspace name: path strings, a browse name, an empty placeholder, a flag byte
	 * and a factory GUID.
	 */
	private static final class WorkspaceName {
		private static final byte[] GUID = fromHexString("11 00 35 5A 71 E3 D1 11 AA 82 00 C0 4F A3 3A 15");
		private static final short VERSION = 1;
		private static final String PATH_NAME = ".";
		private static final String BROWSE_NAME = "Raster Data";
		private static final byte[] FACTORY_GUID = fromHexString("63 D9 91 4C 90 33 D2 11 8D 25 00 00 F8 78 05 35");
		private static final String RASTER_WORK = "Raster Workspace = ";

		private final File v101Path;
		
		public WorkspaceName(File v101Path) {
			this.v101Path = v101Path;
		}

		public void toStream(BinOutputStream stream) throws IOException {
			stream.writeObjectStart(GUID);
			stream.writeShort(VERSION);
			stream.writeStr16(PATH_NAME);
			// Produces e.g. "Raster Workspace = tiles/roads/v101/;".
			stream.writeStr16(RASTER_WORK + this.v101Path.toString() + File.separator + ";");
			stream.writeStr16(BROWSE_NAME);
			stream.writeNoObject();
			stream.writeByte((byte) 0x01);
			// Writes this GUID raw, without a stream id.
			stream.writeArray(FACTORY_GUID);
			stream.writeInt(0);
		}
	}
}
