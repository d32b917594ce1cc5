/*
 * Builds the JSON for a mobile scene package and names the file it goes into. The root holds a
 * "scene" object and an "item" object. Basemap and elevation layers go into the ground and baseMap
 * sections. All other layers become operational layers, but only if their file exists under
 * commondata. Group layers are nested and filtered the same way. Every fillContent call runs when
 * the inherited generator walks the tree from getRoot, so GUIDs and timestamps are made fresh on
 * each run.
 */
package com.esri.formats.mspk;

import com.esri.formats.mspk.SceneLayoutConversion.IWebSceneLayer;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.formats.tpk.metadata.ThumbnailWriter;
import com.esri.formats.tpk.metadata.TpkJsonSchemaGenerator;
import com.procedural.coords.CoordSys;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.corebounce.util.TextUtilities;

public final class WebSceneJsonCreator extends TpkJsonSchemaGenerator {

	private final static String EXT = ".mscene";
	private final static String VERSION = "1.14";
	private final static String PRO_VERSION = "p20";
	private final static String RELATIVE_TO_COMMONDATA = "file:../";
	private final static String DEFAULT_NAME = "Default Name";
	private final static String SCENE_SERVICE_LAYER = "ArcGISSceneServiceLayer";
	private final static String TILED_MAP_SERVICE_LAYER = "ArcGISTiledMapServiceLayer";
	private final static String TILED_ELEVATION_SERVICE_LAYER = "ArcGISTiledElevationServiceLayer";
	private final static String LIST_MODE = "hide";
	private final static String ITEM_TYPE = "Mobile Scene";
	private final String sceneTitle;
	private final String name;
	private final double[] extent;
	private final CoordSys cs;
	private final SceneType type;
	private final List<IWebSceneLayer> layers;
	private final Function<String, Boolean> fileExists;

	public WebSceneJsonCreator(String title, double[] extent, CoordSys cs, SceneType type, List<IWebSceneLayer> layers,
			Function<String, Boolean> fileExists) {
		// A null title throws here. An empty title becomes the default name for display, while the
		// file name is derived separately by validateName.
		this.sceneTitle = title.length() > 0 ? title : DEFAULT_NAME;
		this.name = validateName(title);
		this.extent = extent;
		this.cs = cs;
		this.type = type;
		this.layers = layers;
		this.fileExists = fileExists;
	}

	/**
	 * Spaces become underscores before the text is filtered against the allowed set. An empty
	 * result falls back to the default name, which goes through the same steps, so its space also
	 * becomes an underscore.
	 */
	private String validateName(String title) {
		final String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";
		final String filtered = TextUtilities.filter(title.replace(" ", "_"), allowedChars);
		return (filtered.length() == 0) ? validateName(DEFAULT_NAME) : filtered;
	}

	@Override
	protected JsonElement getRoot() {
		return new Root();
	}

	// Terrain layers are excluded; group layers are kept even without a backing file
	private Layer[] getValidLayers(List<IWebSceneLayer> list) {
		// The existence check uses the package path, while the JSON gets the "file:../" form. A
		// scene-service layer named city checks commondata/city.slpk and is written with the path
		// file:../commondata/city.slpk.
		return list.stream()
				.filter(l -> l.getType() != IWebSceneLayer.Type.BASEMAP_SERVICE
						&& l.getType() != IWebSceneLayer.Type.ELEVATION_SERVICE)
				.filter(l -> l.getType() == IWebSceneLayer.Type.GROUP_LAYER
						|| fileExists.apply(getAbsolutePath(l)).booleanValue())
				.map(l -> new Layer(l)).toArray(size -> new Layer[size]);
	}

	/**
	 * A random UUID as 32 hex digits with no hyphens. It is created on every call, so the item
	 * guid and the basemap id differ between runs.
	 */
	static String createGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private class Root extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			createElement("scene", new Scene());
			createElement("item", new Item());
		}
	}

	private class Scene extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			createElement("ground", new Ground());
			createElement("baseMap", new BaseMap());
			createElement("operationalLayers", new JsonArray(getValidLayers(layers)));
			createElement("spatialReference", new SpatialReference());
			createElement("version", VERSION);
			createElement("viewingMode", type == SceneType.GLOBAL ? "global" : "local");
		}
	}

	private class Item extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			createElement("guid", createGuid());
			// One timestamp serves both keys, so created and modified are always equal.
			long currentTimeMillis = System.currentTimeMillis();
			createElement("created", currentTimeMillis);
			createElement("modified", currentTimeMillis);
			createElement("name", name);
			createElement("title", sceneTitle);
			createElement("type", ITEM_TYPE);
			createElement("typeKeywords", new JsonArray(CommonValues.DEFAULT_KEYWORDS));
			createElement("thumbnail", CommonValues.DATA_BASE64 + ThumbnailWriter.getThumbnailBase64());
			// Only extent[0] to extent[3] are read, written as [[extent[0], extent[1]],
			// [extent[2], extent[3]]]. A shorter array throws.
			createElement("extent",
					new JsonArray(new JsonArray(extent[0], extent[1]), new JsonArray(extent[2], extent[3])));
			// This key holds the coordinate system's label string, whereas the scene's
			// spatialReference object holds the numeric code.
			createElement("spatialReference", cs.getLabel());
		}
	}

	private class Ground extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			createElement("layers", new TerrainLayers(IWebSceneLayer.Type.ELEVATION_SERVICE));
		}
	}

	private class BaseMap extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			createElement("id", createGuid());
			createElement("title", "Imagery");
			createElement("baseMapLayers", new TerrainLayers(IWebSceneLayer.Type.BASEMAP_SERVICE));
			// Elevation layers appear both here and under ground.layers.
			createElement("elevationLayers", new TerrainLayers(IWebSceneLayer.Type.ELEVATION_SERVICE));
		}
	}

	private class SpatialReference extends JsonObject {

		@Override
		protected void fillContent() throws IOException {
			// The code must parse as a decimal int, or NumberFormatException is thrown. The same
			// value fills both wkid and latestWkid.
			int wkid = Integer.parseInt(cs.getCode());
			createElement("wkid", wkid);
			createElement("latestWkid", wkid);
		}
	}

	private class TerrainLayers extends JsonArray {

		public TerrainLayers(IWebSceneLayer.Type type) {
			// Reads the outer creator's full layer list rather than a filtered one. Any type other
			// than basemap or elevation yields an empty array.
			super(ElevationOrBaseMap.convertLayersByType(layers, type));
		}
	}

	private static class ElevationOrBaseMap extends JsonObject {

		private enum Location {
			ONLINE, PACKAGE
		};

		private final IWebSceneLayer layer;
		private final String url;
		private final Location location;

		private ElevationOrBaseMap(IWebSceneLayer layer, String url, Location location) {
			this.layer = layer;
			this.url = url;
			this.location = location;
		}

		@Override
		protected void fillContent() throws IOException {
			createElement("id", layer.getId());
			createElement("listMode",  LIST_MODE);
			createElement("title", layer.getTitle());
			// Every instance built by convertLayersByType is PACKAGE, so those layers get a "path"
			// key, not "url".
			if (location == Location.ONLINE) {
				createElement("url", url);
			} else {
				createElement("path", url);
			}
			createElement("visibility", true);
			createElement("layerType", layer.getType() == IWebSceneLayer.Type.BASEMAP_SERVICE
					? TILED_MAP_SERVICE_LAYER : TILED_ELEVATION_SERVICE_LAYER);
			if (layer.getType() == IWebSceneLayer.Type.BASEMAP_SERVICE) {
				createElement("opacity", 1.0);
			}
		}

		public static Object[] convertLayersByType(List<IWebSceneLayer> list, IWebSceneLayer.Type type) {
			if (type != IWebSceneLayer.Type.BASEMAP_SERVICE && type != IWebSceneLayer.Type.ELEVATION_SERVICE) {
				return new Object[0];
			}
			// Unlike operational layers, these are not checked with fileExists. Each matching
			// layer is written with its file:../commondata path, even if no file is present.
			return list.stream().filter(l -> l.getType() == type)
					.map(l -> new ElevationOrBaseMap(l, getRelativePath(l), Location.PACKAGE))
					.toArray(size -> new Object[size]);
		}
	}

	private class Layer extends JsonObject {

		private IWebSceneLayer layer;

		Layer(IWebSceneLayer layer) {
			this.layer = layer;
		}

		@Override
		protected void fillContent() throws IOException {
			createElement("id", layer.getId());
			createElement("title", layer.getTitle());
			createElement("visibility", true);
			createElement("opacity", 1.0);
			// A layer with children becomes a GroupLayer whatever its type. Its children pass
			// through getValidLayers again, so nested levels get the same filtering.
			if (!layer.getChildren().isPresent()) {
				createElement("layerType", getType());
				createElement("path", getRelativePath(layer));
			} else {
				createElement("layerType", "GroupLayer");
				createElement("layers", new JsonArray(getValidLayers(layer.getChildren().get())));
			}
		}

		private String getType() {
			switch (layer.getType()) {
			case SCENE_SERVICE:
				return SCENE_SERVICE_LAYER;
			case BASEMAP_SERVICE:
			case ELEVATION_SERVICE:
				return TILED_MAP_SERVICE_LAYER;
			default:
				return null;
			}
		}
	}

	private static String getRelativePath(IWebSceneLayer l) {
		return new StringBuilder(RELATIVE_TO_COMMONDATA).append(getAbsolutePath(l)).toString();
	}

	private static String getAbsolutePath(IWebSceneLayer l) {
		// An elevation layer named dem gives commondata/dem.tpk, and a scene-service layer gives a
		// .slpk name.
		return new StringBuilder("commondata/").append(l.getName()).append(getExtension(l))
				.toString();
	}

	private static String getExtension(IWebSceneLayer l) {
		switch (l.getType()) {
		case SCENE_SERVICE:
			return ".slpk";
		case BASEMAP_SERVICE:
		case ELEVATION_SERVICE:
			return ".tpk";
		default:
			return null;
		}
	}

	public File getFile() {
		// A relative path p20/<name>.mscene, which uses the filtered name, not the display title.
		return new File(PRO_VERSION, name + EXT);
	}

	@Override
	protected boolean isLayerwise() {
		return false;
	}
}
