/*
 * Builds the JSON service description for a tiled package in one of two shapes. With PNG output it
 * describes a "MapServer" service with one raster layer, an empty tables list and a legend; with
 * any other format it describes an "ImageServer" service, and LERC adds elevation members. The
 * constructor copies the tiling scheme's levels, origin, top-left position and size, the
 * coordinate system code and the tile storage into final fields. getRoot returns a Root, whose
 * fillContent builds the tree from nested JsonObject and JsonArray subclasses, each reading those
 * shared fields. getFile picks the output path that matches the format.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.TilingScheme;
import com.esri.formats.tpk.TilingScheme.Level;
import com.esri.formats.tpk.metadata.MetadataWriter.Format;
import com.esri.formats.tpk.tilestorage.AbstractTileStorage;
import com.esri.formats.tpk.tilestorage.CompactTileStorage;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Vector2D;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.SystemInfo;

public class MapServerJsonSchemaGenerator extends TpkJsonSchemaGenerator
{
    /**
     * Selects the key under which a ResourcesContainer writes its child: Resources gives
     * "resources" and Contents gives "contents".
     */
    private static enum Type
    {
        Resources, Contents
    };

    /**
     * Relative output paths returned by getFile. PNG output goes to the first and every other
     * format goes to the second.
     */
    private static final File PNG_FILE = new File(new File("servicedescriptions", "mapserver"), "mapserver.json");
    private static final File LERC_FILE = new File(new File("servicedescriptions", "imageserver"), "imageserver.json");

    /**
     * Written as the "name" of the three resource containers that Resources builds.
     */
    private static final String LAYER_RES_MARKER = "layers";
    private static final String TABLE_RES_MARKER = "tables";
    private static final String LEGEND_RES_MARKER = "legend";

    /**
     * Shared by every free-text member (descriptions, labels, comments, keywords), so changing it
     * changes all of them together.
     */
    private static final String DESCRIPTION = "";
    private static final String COPYRIGHT = "";
    private static final String MAP_SERVER = "MapServer";
    private static final String IMAGE_SERVER = "ImageServer";

    /**
     * Id of the package's single layer, written by ShortLayer, LongLayer and LegendLayer and, as a
     * string, by LayerWrapper. Keep it in one place so these entries keep referring to the same
     * layer.
     */
    private static final int LAYER_ID = 0;
    /**
     * parentLayerId written by ShortLayer to mark the layer as top-level.
     */
    private static final int NO_PARENT_LAYER = -1;
    /**
     * Used for both minScale and maxScale on the service, the short layer, the long layer and the
     * legend layer.
     */
    private static final int ZERO_SCALE = 0;
    private static final int MAX_RECORD_COUNT = 1000;
    private static final int MAX_IMAGE_SIZE = 4096;
    private static final int TRANSPARENCY = 0;
    private static final int OUTLINE_WIDTH = 0;
    private static final int LEGEND_IMAGE_SIZE = 20;

    /**
     * Written as currentVersion both in Contents and in LongLayer.
     */
    private static final double CURRENT_VERSION = 10.61;

    private static final String ORTHOMETRIC = "orthometric";
    private static final String METER = "meter";
    private static final String UNITS = "esriMeters";
    private static final String EXPORT_FORMAT_PNG = "PNG";
    private static final String EXPORT_FORMAT_LERC = "LERC";
    private static final String CAPABILITIES = "Map,Query,Data";
    /**
     * Written as a single comma-separated string, not as a JSON array.
     */
    private static final String SUPPORTED_FORMATS = "PNG32,PNG24,PNG,JPG,DIB,TIFF,EMF,PS,PDF,GIF,SVG,SVGZ,BMP";
    private static final String QUERY_FORMATS = "JSON, AMF";
    private static final String ANTIALIASING_MODE = "Fastest";
    private static final String TEXT_ANTIALIASING_MODE = "Force";
    private static final String RASTER_LAYER = "Raster Layer";
    private static final String GEOMETRY_POLYGON = "esriGeometryPolygon";
    private static final String POPUP_NONE = "esriServerHTMLPopupTypeNone";
    private static final String TYPE_SIMPLE = "simple";

    private static final String SFS = "esriSFS";
    private static final String SFS_SOLID = "esriSFSSolid";
    private static final String SLS = "esriSLS";
    private static final String SLS_NULL = "esriSLSNull";

    private static final String ID = "Id";
    private static final String FID = "FID";
    private static final String SHAPE = "Shape";
    private static final String TYPE_OID = "esriFieldTypeOID";
    private static final String TYPE_GEOMETRY = "esriFieldTypeGeometry";
    private static final String TYPE_INT = "esriFieldTypeInteger";

    /**
     * TileInfo always writes this value, while StorageInfo reports the format the tile storage
     * actually returns.
     */
    private static final String CACHE_STORAGE_MODE = "esriMapCacheStorageModeCompact";
    /**
     * Written verbatim as the url, imageData and contentType of the single LegendEntry, whose
     * height and width are both LEGEND_IMAGE_SIZE.
     */
    private static final String LEGEND_URL = "2fa9a046f28bd9638488536e0a3a46be";
    private static final String LEGEND_CONTENT_TYPE = "image/png";
    private static final String LEGEND_IMAGE =
            "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAAAXNSR0IB2cksfwAAAAlwSFlzAAAO"
                    + "xAAADsQBlSsOGwAAABtJREFUOI1jYaAyYBk1cNTAUQNHDRw1cKQaCAAQKwBR5g8A3AAAAABJRU"
                    + "5ErkJggg==";
    /**
     * Fixed flags written unchanged into the service and layer objects; none of them depends on
     * the constructor's inputs.
     */
    private static final boolean DEFAULT_VISIBILITY = true;
    private static final boolean DYNAMIC_LAYERS = false;
    private static final boolean FUSED_MAP_CACHE = true;
    private static final boolean EXPORT_ALLOWED = false;
    private static final boolean HAS_ATTACHMENTS = false;
    private static final boolean CAN_MODIFY_LAYER = false;
    private static final boolean CAN_SCALE_SYMBOLS = false;
    private static final boolean HAS_LABELS = false;
    private static final boolean SUPPORTS_STATS = false;
    private static final boolean SUPPORTS_ADV_QUERIES = false;
    private static final boolean ALLOW_OTHERS = true;

    /**
     * Outline colour, turned into boxed ints by Outline so that it can be written as a JSON array.
     */
    private static final C3DColor OUTLINE_GREY = new C3DColor(110, 110, 110);

    /**
     * Shared state that the inner element classes read when they fill their content. It is set
     * once in the constructor and never reassigned.
     */
    private final Level[] levels;
    private final String layerName;
    private final String title;
    private final int wkid;
    /**
     * The tiling origin written by Origin. It is separate from position, which only the extent
     * classes use.
     */
    private final Vector2D origin;
    /**
     * Top-left corner of the covered area. Together with pcsSize it gives every extent this class
     * writes.
     */
    private final Vector2D position;
    private final Vector2D pcsSize;
    private final AbstractTileStorage tileStorage;
    private final Format format;

    /**
     * Reads everything from tilingScheme and coordSys once, so later changes to those objects do
     * not reach the output. If coordSys.getCode() is not a decimal integer, Integer.parseInt
     * throws NumberFormatException and nothing is constructed.
     */
    public MapServerJsonSchemaGenerator(TilingScheme tilingScheme, CoordSys coordSys, AbstractTileStorage tileStorage,
            String layerName, String title, Format format)
    {
        this.levels = tilingScheme.getLevels();
        this.layerName = layerName;
        this.title = title;
        this.origin = tilingScheme.getOrigin();
        this.position = tilingScheme.getPosition();
        this.pcsSize = tilingScheme.getSize();
        this.tileStorage = tileStorage;
        this.wkid = Integer.parseInt(coordSys.getCode());
        this.format = format;
    }

    @Override
    protected JsonObject getRoot()
    {
        // Returns a new Root on each call. Its members are created only when fillContent runs on
        // Root and the objects nested in it.
        return new Root();
    }

    /**
     * Builds the "lods" entries in reverse of the tiling scheme's level order. With three levels,
     * levels[0] lands in slot 2 and levels[2] in slot 0. An empty level array gives an empty list.
     */
    private JsonElement[] createLods()
    {
        JsonElement[] lods = new JsonElement[levels.length];
        for (int i = 0; i < levels.length; i++)
        {
            lods[levels.length - i - 1] = new Lod(levels[i]);
        }
        return lods;
    }

    /**
     * Three attribute fields in fixed order: FID as object id, Shape as geometry and Id as
     * integer, each using its own name as alias. LongLayer's displayField refers to the last of
     * these.
     */
    private static JsonElement[] createFields()
    {
        return new JsonElement[] { new Field(FID, TYPE_OID, FID), new Field(SHAPE, TYPE_GEOMETRY, SHAPE),
                new Field(ID, TYPE_INT, ID) };
    }

    @Override
    public boolean isLayerwise()
    {
        // Always false: the description is one document for the whole package, whatever its
        // levels.
        return false;
    }

    @Override
    public File getFile()
    {
        // Only PNG selects the map-service path. LERC and any other format fall through to the
        // image-service path.
        if (format == Format.PNG)
        {
            return PNG_FILE;
        }
        else
        {
            return LERC_FILE;
        }
    }

    /**
     * Only wraps StorageInfo under the key "storageInfo".
     */
    private class CacheInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("storageInfo", new StorageInfo());
        }
    }

    /**
     * Writes the members common to both service shapes first, then the format-specific ones. A
     * format that is neither PNG nor LERC gets only the common block.
     */
    private class Contents extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("currentVersion", CURRENT_VERSION);
            createElement("serviceDescription", DESCRIPTION);
            createElement("name", title);
            createElement("description", DESCRIPTION);
            createElement("copyrightText", COPYRIGHT);
            // Three separate ReferencedExtent objects with identical projected bounds, each
            // carrying its own spatialReference.
            createElement("extent", new ReferencedExtent());
            createElement("initialExtent", new ReferencedExtent());
            createElement("fullExtent", new ReferencedExtent());
            createElement("spatialReference", new SpatialReference());
            createElement("singleFusedMapCache", FUSED_MAP_CACHE);
            createElement("tileInfo", new TileInfo());
            createElement("exportTilesAllowed", EXPORT_ALLOWED);
            createElement("maxRecordCount", MAX_RECORD_COUNT);
            createElement("maxImageHeight", MAX_IMAGE_SIZE);
            createElement("maxImageWidth", MAX_IMAGE_SIZE);
            createElement("documentInfo", new DocumentInfo());
            createElement("minScale", ZERO_SCALE);
            createElement("maxScale", ZERO_SCALE);
            createElement("supportsDynamicLayers", DYNAMIC_LAYERS);
            // PNG adds the map-service members: one layer summary, an empty tables list,
            // capabilities, formats and units.
            if (format == Format.PNG)
            {
                createElement("mapName", layerName);
                // An empty typed array is used to write an empty JSON array.
                createElement("tables", new JsonArray(new NULL[] {}));
                // Lists only the ShortLayer. The full layer appears under resources, through
                // LayerWrapper.
                createElement("layers", new JsonArray(new JsonElement[] { new ShortLayer() }));
                createElement("capabilities", CAPABILITIES);
                createElement("supportedImageFormatTypes", SUPPORTED_FORMATS);
                createElement("supportedQueryFormats", QUERY_FORMATS);
                createElement("units", UNITS);
            }
            else if (format == Format.LERC)
            {
                createElement("heightModelInfo", new HeightModelInfo());
                createElement("cacheType", "Elevation");
            }
        }
    }

    /**
     * Document properties. Only Title and Author vary. Author comes from SystemInfo.getUserName(),
     * the one value here taken from neither the constructor's inputs nor the constants.
     */
    private class DocumentInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("Title", title);
            createElement("Author", SystemInfo.getUserName());
            createElement("Comments", DESCRIPTION);
            createElement("Subject", DESCRIPTION);
            createElement("Category", DESCRIPTION);
            createElement("AntialiasingMode", ANTIALIASING_MODE);
            createElement("TextAntialiasingMode", TEXT_ANTIALIASING_MODE);
            createElement("Keywords", DESCRIPTION);
        }
    }

    /**
     * Draws the layer with a simple renderer at transparency 0 and no labeling info.
     */
    private class DrawingInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("renderer", new Renderer());
            createElement("transparency", TRANSPARENCY);
            createElement("labelingInfo", new NULL());
        }
    }

    /**
     * Axis-aligned bounds in the projected system. The corners are protected so that GcsExtent can
     * replace them.
     */
    private class Extent extends JsonObject
    {
        protected Vector2D minPosition;
        protected Vector2D maxPosition;

        /**
         * position is the top-left corner and the area extends right by pcsSize.x and down by
         * pcsSize.y. Example: position (100, 500) and size (200, 300) give min (100, 200) and max
         * (300, 500).
         */
        public Extent()
        {
            minPosition = new Vector2D(position.x(), position.y() - pcsSize.y());
            maxPosition = new Vector2D(position.x() + pcsSize.x(), position.y());
        }

        @Override
        protected void fillContent() throws IOException
        {
            createElement("xmin", minPosition.x());
            createElement("ymin", minPosition.y());
            createElement("xmax", maxPosition.x());
            createElement("ymax", maxPosition.y());
        }
    }

    /**
     * One attribute field entry. Its domain is always written as null.
     */
    private static class Field extends JsonObject
    {
        private String name;
        private String type;
        private String alias;

        Field(String name, String type, String alias)
        {
            this.name = name;
            this.type = type;
            this.alias = alias;
        }

        @Override
        protected void fillContent() throws IOException
        {
            createElement("name", name);
            createElement("type", type);
            createElement("alias", alias);
            createElement("domain", new NULL());
        }
    }

    /**
     * Gives the three fields from createFields as a JSON array. It is created afresh for each
     * LongLayer.
     */
    private class Fields extends JsonArray
    {
        Fields()
        {
            super(createFields());
        }
    }

    /**
     * Same bounds as Extent, but converted to longitude/latitude degrees when a Web Mercator
     * coordinate system is available.
     */
    private class GcsExtent extends Extent
    {
        public GcsExtent()
        {
            // A null result skips the conversion, and the projected corners set by the Extent
            // constructor are kept.
            CoordSys wmCoordSys = CoordSysFactory.getWebmercatorNullable();
            if (wmCoordSys != null)
            {
                try
                {
                    // getExtent returns the corners as [min, max].
                    Vector2D[] extent = this.getExtent(wmCoordSys);
                    assert extent.length == 2;
                    minPosition = extent[0];
                    maxPosition = extent[1];
                }
                catch (ProjectionException e)
                {
                    // keep the projected extent
                }

            }
            // Recomputes the projected corners if either of them is null, using the same formula
            // as the Extent constructor.
            if (this.minPosition == null || this.maxPosition == null)
            {
                minPosition = new Vector2D(position.x(), position.y() - pcsSize.y());
                maxPosition = new Vector2D(position.x() + pcsSize.x(), position.y());
            }
        }

        /**
         * Unprojects all four corners of the projected box and widens the result to cover them.
         * pcsBounds holds xmin, ymin, xmax, ymax. Index i chooses the x value (slot 0 or 2) and j
         * the y value (slot 1 or 3), so j=0 with i=1 visits (xmax, ymin).
         */
        private Vector2D[] getExtent(CoordSys wmCoordSys) throws ProjectionException
        {
            double[] pcsBounds = new double[] { position.x(), position.y() - pcsSize.y(), position.x() + pcsSize.x(),
                    position.y() };
            // The minimum starts at +infinity, so the first unprojected corner always replaces it.
            Vector2D[] gcsCoords = new Vector2D[] { new Vector2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY),
                    new Vector2D(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY) };
            for (int j = 0; j < 2; j++)
            {
                for (int i = 0; i < 2; i++)
                {
                    // Single-element arrays are passed so that the unprojected longitude and
                    // latitude can be read back from index 0 after the call.
                    double[] x = new double[] { pcsBounds[i * 2] };
                    double[] y = new double[] { pcsBounds[j * 2 + 1] };
                    wmCoordSys.unproject2DLonLatDeg(x, y);
                    // Running minimum over the corners visited so far.
                    gcsCoords[0].set(Math.min(gcsCoords[0].x(), x[0]), Math.min(gcsCoords[0].y(), y[0]));
                    gcsCoords[1].set(Math.max(gcsCoords[0].x(), x[0]), Math.max(gcsCoords[0].y(), y[0]));
                }
            }
            return gcsCoords;

        }
    }

    /**
     * Elevation metadata, written only for LERC output: orthometric heights in meters.
     */
    private class HeightModelInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("heightModel", ORTHOMETRIC);
            createElement("heightUnit", METER);
        }
    }

    /**
     * A resource entry whose name is the layer id as a string and whose contents are the full
     * layer description.
     */
    private class LayerWrapper extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("name", Integer.toString(LAYER_ID));
            createElement("contents", new LongLayer());
        }
    }

    /**
     * The single legend swatch: label, url, imageData and content type, square at
     * LEGEND_IMAGE_SIZE pixels.
     */
    private class LegendEntry extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("label", DESCRIPTION);
            createElement("url", LEGEND_URL);
            createElement("imageData", LEGEND_IMAGE);
            createElement("contentType", LEGEND_CONTENT_TYPE);
            createElement("height", LEGEND_IMAGE_SIZE);
            createElement("width", LEGEND_IMAGE_SIZE);
        }
    }

    /**
     * The legend block for the single raster layer. It uses the same id and title as the layer
     * entries.
     */
    private class LegendLayer extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("layerId", LAYER_ID);
            createElement("layerName", title);
            createElement("layerType", RASTER_LAYER);
            createElement("minScale", ZERO_SCALE);
            createElement("maxScale", ZERO_SCALE);
            createElement("legend", new JsonArray(new Object[] { new LegendEntry() }));
        }
    }

    /**
     * Wraps the legend layer in a "layers" array. It becomes the contents of the "legend" resource
     * container.
     */
    private class LegendResource extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("layers", new JsonArray(new Object[] { new LegendLayer() }));
        }
    }

    /**
     * One level of detail: the level's id, resolution and scale, read from the Level when
     * fillContent runs.
     */
    private class Lod extends JsonObject
    {
        private Level level;

        public Lod(Level level)
        {
            this.level = level;
        }

        @Override
        protected void fillContent() throws IOException
        {
            createElement("level", level.id);
            createElement("resolution", level.resolution);
            createElement("scale", level.getScale());
        }
    }

    /**
     * JSON array of the Lod entries, in the reversed order that createLods produces.
     */
    private class Lods extends JsonArray
    {
        public Lods()
        {
            super(createLods());
        }
    }

    /**
     * The full layer description, written under the "layers" resource. It repeats the capabilities
     * and query formats of the service and adds fields, drawing info and the projected extent.
     */
    private class LongLayer extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("currentVersion", CURRENT_VERSION);
            createElement("id", LAYER_ID);
            createElement("name", title);
            createElement("type", RASTER_LAYER);
            createElement("description", DESCRIPTION);
            createElement("geometryType", GEOMETRY_POLYGON);
            createElement("copyrightText", COPYRIGHT);
            createElement("parentLayer", new NULL());
            createElement("subLayers", new JsonArray(new NULL[] {}));
            createElement("minScale", ZERO_SCALE);
            createElement("maxScale", ZERO_SCALE);
            createElement("drawingInfo", new DrawingInfo());
            createElement("defaultVisibility", DEFAULT_VISIBILITY);
            createElement("extent", new ReferencedExtent());
            createElement("hasAttachments", HAS_ATTACHMENTS);
            createElement("htmlPopupType", POPUP_NONE);
            createElement("displayField", ID);
            createElement("typeIdField", new NULL());
            createElement("fields", new Fields());
            createElement("relationships", new JsonArray(new NULL[] {}));
            createElement("canModifyLayer", CAN_MODIFY_LAYER);
            createElement("canScaleSymbols", CAN_SCALE_SYMBOLS);
            createElement("hasLabels", HAS_LABELS);
            createElement("capabilities", CAPABILITIES);
            createElement("maxRecordCount", MAX_RECORD_COUNT);
            createElement("supportsStatistics", SUPPORTS_STATS);
            createElement("supportsAdvancedQueries", SUPPORTS_ADV_QUERIES);
            createElement("supportedQueryFormats", QUERY_FORMATS);
            // An anonymous JsonObject that writes a single flag, so it needs no named class.
            createElement("ownershipBasedAccessControlForFeatures", new JsonObject()
            {
                @Override
                protected void fillContent() throws IOException
                {
                    createElement("allowOthersToQuery", ALLOW_OTHERS);
                }
            });
        }
    }

    /**
     * Tiling origin coordinates for tileInfo.
     */
    private class Origin extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("x", origin.x());
            createElement("y", origin.y());
        }
    }

    /**
     * A null-style line outline in grey with width 0, used by Symbol.
     */
    private class Outline extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("type", SLS);
            createElement("style", SLS_NULL);
            // toObjectArray boxes the int colour components so that JsonArray receives an Object
            // array.
            createElement("color", new JsonArray(ArrayUtilities.toObjectArray(OUTLINE_GREY.toIntArray())));
            createElement("width", OUTLINE_WIDTH);
        }
    }

    /**
     * The projected bounds followed by the service's spatial reference. super.fillContent runs
     * first, so the four coordinates come before spatialReference in the output.
     */
    private class ReferencedExtent extends Extent
    {
        @Override
        protected void fillContent() throws IOException
        {
            super.fillContent();
            createElement("spatialReference", new SpatialReference());
        }
    }

    private class Renderer extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("type", TYPE_SIMPLE);
            createElement("symbol", new Symbol());
            createElement("label", DESCRIPTION);
            createElement("description", DESCRIPTION);
        }
    }

    /**
     * One GcsExtent is built for every format but written only for PNG, where the same instance
     * serves as both geoFullExtent and geoInitialExtent. spatialReferenceDomain uses the projected
     * bounds without a spatial reference. cacheInfo is written for every format.
     */
    private class ResourceInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            GcsExtent geoFullExtent = new GcsExtent();
            if (format == Format.PNG)
            {
                createElement("geoFullExtent", geoFullExtent);
                createElement("spatialReferenceDomain", new Extent());
                createElement("geoInitialExtent", geoFullExtent);
            }
            createElement("cacheInfo", new CacheInfo());
        }
    }

    /**
     * Exactly three containers: "layers" holds the full layer under "resources", "tables" holds an
     * empty array under "resources", and "legend" holds the legend under "contents".
     */
    private class Resources extends JsonArray
    {
        Resources()
        {
            super(new JsonElement[] { new ResourcesContainer(LAYER_RES_MARKER, Type.Resources,
                    new JsonArray(new JsonElement[] { new LayerWrapper() })), new ResourcesContainer(TABLE_RES_MARKER,
                            Type.Resources, new JsonArray(new NULL[] {})), new ResourcesContainer(LEGEND_RES_MARKER,
                                    Type.Contents, new LegendResource()) });
        }
    }

    /**
     * A named wrapper: writes the marker as "name", then the child under "resources" or "contents"
     * according to type.
     */
    private class ResourcesContainer extends JsonObject
    {
        private String marker;
        private Type type;
        private JsonElement child;

        ResourcesContainer(String marker, Type type, JsonElement child)
        {
            this.marker = marker;
            this.child = child;
            this.type = type;
        }

        @Override
        protected void fillContent() throws IOException
        {
            String name = type == Type.Resources ? "resources" : "contents";
            createElement("name", marker);
            createElement(name, child);
        }
    }

    /**
     * Top-level object. The service name follows the format, and the resources array is written
     * only for PNG.
     */
    private class Root extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("name", format == Format.PNG ? MAP_SERVER : IMAGE_SERVER);
            createElement("contents", new Contents());
            createElement("resourceInfo", new ResourceInfo());
            if (format == Format.PNG)
            {
                createElement("resources", new Resources());
            }
        }
    }

    /**
     * The summary of the single layer, listed in Contents. It has no parent and null sublayer ids.
     */
    private class ShortLayer extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("id", LAYER_ID);
            createElement("name", title);
            createElement("parentLayerId", NO_PARENT_LAYER);
            createElement("defaultVisibility", DEFAULT_VISIBILITY);
            createElement("subLayerIds", new NULL());
            createElement("minScale", ZERO_SCALE);
            createElement("maxScale", ZERO_SCALE);
        }
    }

    /**
     * The package's coordinate system code, written both as wkid and as latestWkid.
     */
    private class SpatialReference extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("wkid", wkid);
            createElement("latestWkid", wkid);
        }
    }

    /**
     * Reports the tile storage's actual layout. Compact storage also writes its packet size, while
     * any other storage format leaves the object empty.
     */
    private class StorageInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            switch (tileStorage.getStorageFormat())
            {
            case Exploded:
                createElement("storageFormat", "exploded");
                break;
            case Compact:
                createElement("storageFormat", "compact");
                createElement("packetSize", CompactTileStorage.PACKET_SIZE);
                break;
            default:
                break;
            }
        }
    }

    /**
     * A solid fill in transparent colour with the grey null-style outline, so the polygon symbol
     * draws nothing visible.
     */
    private class Symbol extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("type", SFS);
            createElement("style", SFS_SOLID);
            createElement("color", new JsonArray(ArrayUtilities.toObjectArray(C3DColor.TRANSPARENT.toIntArray())));
            createElement("outline", new Outline());
        }
    }

    /**
     * Describes the tile grid. Rows and cols are both the tiling scheme's tile size, so tiles are
     * square. lercError is written only for LERC. storageFormat is the fixed compact constant,
     * whatever the actual storage layout.
     */
    private class TileInfo extends JsonObject
    {
        @Override
        protected void fillContent() throws IOException
        {
            createElement("rows", TilingScheme.getTileSize());
            createElement("cols", TilingScheme.getTileSize());
            createElement("dpi", TilingScheme.getResolution());
            createElement("format", (format == Format.PNG) ? EXPORT_FORMAT_PNG : EXPORT_FORMAT_LERC);
            createElement("compressionQuality", 0);
            if (format == Format.LERC)
            {
                createElement("lercError", 0.1);
            }
            createElement("origin", new Origin());
            createElement("spatialReference", new SpatialReference());
            createElement("lods", new Lods());
            createElement("storageFormat", CACHE_STORAGE_MODE);
        }
    }
}
