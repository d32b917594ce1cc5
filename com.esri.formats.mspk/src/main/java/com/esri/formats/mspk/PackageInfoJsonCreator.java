/*
 * Builds the package-info JSON entry of a mobile scene package from the scene name, title, extent
 * and spatial-reference title given to the constructor; getFile names the entry and getRoot
 * supplies the Root object whose fillContent writes every field.
 */
package com.esri.formats.mspk;

import com.esri.formats.tpk.metadata.ThumbnailWriter;
import com.esri.formats.tpk.metadata.TpkJsonSchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class PackageInfoJsonCreator extends TpkJsonSchemaGenerator {
    
    private static final String EXT = ".info";
    private static final String VERSION = "1.0";
    private final String name, title;
    /**
     * Read at indices 0 to 3 as minX, minY, maxX, maxY in fillContent, so it must hold at least
     * four values.
     */
    private final double[] extent;
    private final String spatialReference;
    
    public PackageInfoJsonCreator(String sceneName, String title, double[] extent, String coordSysPeTitle){
        this.name = sceneName;
        this.title = title;
        this.extent = extent;
        spatialReference = coordSysPeTitle;
    }
    
    @Override
    protected JsonElement getRoot() {
        return new Root();
    }

    public File getFile() {
        // For example, scene name "MyScene" gives the relative entry "MyScene.info".
        return new File(name + EXT);
    }

    @Override
    protected boolean isLayerwise() {
        return false;
    }
    
    private class Root extends JsonObject {

        @Override
        protected void fillContent() throws IOException {
            createElement("name", name);
            // A new random UUID is drawn on each fill, so two exports of the same scene get
            // different guids.
            createElement("guid", UUID.randomUUID().toString());
            createElement("version", VERSION);
            // Created and modified share this one millisecond timestamp.
            long currentTime = System.currentTimeMillis();
            createElement("created", currentTime);
            createElement("modified", currentTime);
            createElement("description", "");
            createElement("summary", "");
            createElement("title", title);
            createElement("type", CommonValues.MSPK_TYPE);
            createElement("tags", new JsonArray());
            createElement("typeKeywords", new JsonArray(CommonValues.DEFAULT_KEYWORDS));
            // Lists the single scene, by name.
            createElement("scenes", new JsonArray(name));
            createElement("thumbnail", CommonValues.DATA_BASE64 + ThumbnailWriter.getThumbnailBase64());
            // Written as two corner pairs, so {1, 2, 3, 4} becomes [[1, 2], [3, 4]].
            createElement("extent", new JsonArray(new JsonArray(extent[0], extent[1]), new JsonArray(extent[2], extent[3])));
            createElement("spatialReference", spatialReference);
            createElement("accessInformation", "");
        }
        
    }
}
