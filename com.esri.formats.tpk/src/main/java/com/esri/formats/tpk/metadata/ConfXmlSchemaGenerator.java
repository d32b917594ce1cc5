/*
 * Builds the XML tile-cache description written as conf.xml, with a CacheInfo root holding tiling,
 * image and storage sections. The constructor copies the origin and levels out of the TilingScheme
 * and wraps the output format in a FormatManager. The inner element classes are non-static, so
 * they read these fields while the tree is built. CacheInfo creates its three sections in a fixed
 * order, and the tiling section nests the spatial reference, the origin and one LOD entry per
 * level. isLayerwise returns true, which TpkSchemaGenerator.write uses to send the bytes to
 * writeLayerData rather than writeMetaData.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.tilestorage.AbstractTileStorage;
import com.esri.formats.tpk.tilestorage.CompactTileStorage;
import com.procedural.coords.CoordSys;

import java.io.File;

import org.corebounce.math.Vector2D;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfXmlSchemaGenerator extends TpkXmlSchemaGenerator {
	
	private static final File FILE = new File("conf.xml");
	private final Vector2D origin;
	private final TilingScheme.Level[] levels;
	private final AbstractTileStorage tileStorage;
	private final FormatManager formatManager;
	private final CoordSys coordSys;

	public ConfXmlSchemaGenerator(TilingScheme scheme, CoordSys coordSys, AbstractTileStorage tileStorage, MetadataWriter.Format format) {
		super();
		origin = scheme.getOrigin();
		levels = scheme.getLevels();
		this.tileStorage = tileStorage;
		formatManager = new FormatManager(format);
		this.coordSys = coordSys;
	}
	
	@Override
	public void createDocument(final Document document) throws DOMException {
		document.appendChild(new CacheInfo().createDocument(document));
	}

	@Override
	public File getFile() {
		return FILE;
	}
	
	@Override
	protected boolean isLayerwise() {
		return true;
	}
	
	private class CacheInfo extends RootXmlElement {
		
		public CacheInfo() {
			super("CacheInfo", "typens:CacheInfo");
		}

		@Override
		protected void fillRootContent(final Element element) throws DOMException {
			createElement(new TileCacheInfo());
			createElement(new TileImageInfo());
			createElement(new CacheStorageInfo());
		}

	}
	
	private class CacheStorageInfo extends TypedXmlElement {
	
		CacheStorageInfo() {
			super("CacheStorageInfo", "typens:CacheStorageInfo");
		}
	
		@Override
		protected void fillTypedContent(final Element element) {
			// Exploded writes only the storage mode. Compact also records the packet size from
			// CompactTileStorage. Any other value adds no children at all.
			switch (ConfXmlSchemaGenerator.this.tileStorage.getStorageFormat()) {
			case Exploded:
				createElement("StorageFormat", "esriMapCacheStorageModeExploded");
				break;
	
			case Compact:
				createElement("StorageFormat", "esriMapCacheStorageModeCompact");
				createElement("PacketSize", CompactTileStorage.PACKET_SIZE);
				break;
	
			default:
				break;
			}
		}
	
	}
	
	/**
	 * Maps the output format to a tile-format name and a band count. PNG gives PNG32 with 4 bands,
	 * and every other value, which is LERC, gives LERC with 1 band.
	 */
	private static class FormatManager {
		
		public final MetadataWriter.Format format;
		public final String name;
		public final int bandCount;

		public FormatManager(final MetadataWriter.Format format) {
			this.format = format;
			if (format == MetadataWriter.Format.PNG) {
				name = "PNG32";
				bandCount = 4;
			} else {
				name = "LERC";
				bandCount = 1;
			}
		}
	}
	
	private class LODInfo extends TypedXmlElement {

		private TilingScheme.Level level;

		LODInfo(final TilingScheme.Level level) {
			super("LODInfo", "typens:LODInfo");
			this.level = level;
		}

		@Override
		protected void fillTypedContent(final Element element) {
			createElement("LevelID", level.id);
			createElement("Scale", level.getScale());
			createElement("Resolution", level.resolution);
		}
	}
	
	private class LODInfoArray extends TypedXmlElement {

		public LODInfoArray() {
			super("LODInfos", "typens:ArrayOfLODInfo");
		}

		@Override
		protected void fillTypedContent(final Element element) {
			// Walks the levels from the last index down to 0. For example, a three-level scheme
			// emits LOD entries for levels[2], then levels[1], then levels[0].
			for (int i = ConfXmlSchemaGenerator.this.levels.length - 1; i >= 0; i--)
				createElement(new LODInfo(ConfXmlSchemaGenerator.this.levels[i]));
		}
	}
	
	private class TileCacheInfo extends TypedXmlElement {
		
		TileCacheInfo() {
			super("TileCacheInfo", "typens:TileCacheInfo");
		}

		@Override
		protected void fillTypedContent(final Element element) {
			// A separate helper builds the spatial reference from the shared document, and it is
			// appended directly. It comes ahead of the origin, tile size and LOD children.
			element.appendChild(TpkXmlSpatialRefGenerator.createSpatialReference(getDocument(), coordSys));
			createElement(new TileOrigin());
			// Tiles are square: columns and rows both come from the same TilingScheme tile size.
			// DPI and PreciseDPI also share one resolution value.
			createElement("TileCols", TilingScheme.getTileSize());
			createElement("TileRows", TilingScheme.getTileSize());
			createElement("DPI", TilingScheme.getResolution());
			createElement("PreciseDPI", TilingScheme.getResolution());
			createElement(new LODInfoArray());
		}
	}
	
	private class TileImageInfo extends TypedXmlElement {
		
		/**
		 * These are fixed values: compression quality 0 and antialiasing off are written for every
		 * package.
		 */
		private int compression = 0;
		private boolean antialiasing = false;

		public TileImageInfo() {
			super("TileImageInfo", "typens:TileImageInfo");
		}

		@Override
		protected void fillTypedContent(final Element element) {
			createElement("CacheTileFormat", formatManager.name);
			createElement("CompressionQuality", compression);
			createElement("Antialiasing", antialiasing);
			createElement("BandCount", formatManager.bandCount);
			// The error tolerance element appears only for LERC output, and it always holds the
			// constant 1.0.
			if (formatManager.format == MetadataWriter.Format.LERC)
				createElement("LERCError", 1.0);
		}
	}
	
	private class TileOrigin extends TypedXmlElement {

		TileOrigin() {
			super("TileOrigin", "typens:PointN");
		}

		@Override
		protected void fillTypedContent(final Element element) {
			// The coordinates come from the scheme origin captured in the constructor.
			createElement("X", ConfXmlSchemaGenerator.this.origin.x());
			createElement("Y", ConfXmlSchemaGenerator.this.origin.y());
		}
	}

}
