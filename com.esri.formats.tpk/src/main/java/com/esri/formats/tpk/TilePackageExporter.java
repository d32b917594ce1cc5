/*
 * Builds the image and elevation frames that go into tile packages, names the output files, and
 * drives the export of one layer into a package writer. getLayerInfos turns a layer into one
 * LayerInfo per requested map: it scales the world bounds into scene units and, for global scenes
 * not already in Web Mercator, reprojects the frame. exportLayer then creates the layer in the
 * writer, generates tiles under the scene type's tiling scheme, packs them into compact bundles,
 * and writes the metadata and a thumbnail. getOutputPaths returns a layer-by-map grid of files in
 * the same map order that getLayerInfos uses, so callers pair files and infos by index.
 */
package com.esri.formats.tpk;

import com.esri.formats.tpk.TilingScheme.LayerInfo;
import com.esri.formats.tpk.metadata.MetadataWriter;
import com.esri.formats.tpk.tilestorage.CompactTileStorage;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectedFrame;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.io.IOUtilities;
import org.corebounce.math.Vector2D;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.RGBA8Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/** Utility functions for exporting maps to tile packages */
public class TilePackageExporter {

    public static final String TPK_FILE_DOTEXT = ".tpk";

    /**
     * Substitute passed to TextUtilities.filter for label characters outside the allowed set in
     * getValidatedLayerLabel.
     */
    private static final String FILTER_REPLACEMENT = "_";

    public static final String BASEMAP_SUFFIX = "_Basemap";

    public static final String ELEVATION_SUFFIX = "_Elevation";

    /**
     * Classpath resource that is copied into every package as its thumbnail.
     */
    private static final String PLUGIN_THUMBNAIL_PATH = "/icons/thumbnail.png";

    /**
     * Path the thumbnail gets inside the package, handed to the writer as metadata.
     */
    private static final String TPK_THUMBNAIL_PATH = "esriinfo/thumbnail/thumbnail.png";

    /**
     * If CoordSys represents a valid coordinate system, i.e. its code is an unsigned integer.
     */
    public static boolean isValidCs(final CoordSys scs) {
        // A missing coordinate system is rejected before its code is parsed.
        if (scs == null) {
            return false;
        }
        try {
            // Only the parse result decides validity: a purely numeric code such as 3857 passes,
            // and a code with letters or a minus sign throws and returns false.
            Integer.parseUnsignedInt(scs.getCode());
        } catch (final NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns at most two entries, basemap first and elevation second, in the same order as
     * getMapSuffixes, so entry i matches column i of getOutputPaths.
     */
    public static ArrayList<TilingScheme.LayerInfo> getLayerInfos(final CEFunctionAttributeLayer layer,
            final float elevationOffset, final Maps maps, final SceneType sceneType)
            throws ProjectionException, IOException {
        final var result = new ArrayList<TilingScheme.LayerInfo>();
        if (maps.doBasemap) {
            result.add(getLayerInfo(layer, layer.getTextureFrame(), sceneType));
        }
        if (maps.doElevation) {
            // The elevation frame is sampled from the layer's heightmap, and the vertical offset
            // is applied later, when pixels are read bilinearly, not to the stored values.
            final OffsetFloatFrame elevationFrame = createElevationFrame(layer);
            elevationFrame.setValueOffset(elevationOffset);
            result.add(getLayerInfo(layer, elevationFrame, sceneType));
        }
        return result;
    }

    private static OffsetFloatFrame createElevationFrame(final CEFunctionAttributeLayer layer)
            throws IOException {
        // The layer's function attribute must be a HeightmapAttribute, or this cast throws
        // ClassCastException.
        final var hf = (HeightmapAttribute) layer.getFunctionAttribute();
        final var sampler = hf.createTerrainSampler(true);
        final var elevationFrame = createElevationFrame(hf);
        sampler.fillFloatFrame(elevationFrame);
        return elevationFrame;
    }

    private static OffsetFloatFrame createElevationFrame(final HeightmapAttribute hf)
            throws IOException {
        final var hmp = hf.getPixmapFrame();
        // Single-channel float frame with the same pixel dimensions as the heightmap's pixmap, so
        // the sampler fills it one value per heightmap pixel.
        return new OffsetFloatFrame(hmp.dimI, hmp.dimJ, 1);
    }

    private static LayerInfo getLayerInfo(final CEFunctionAttributeLayer layer, final Frame dalle,
            final SceneType sceneType) throws ProjectionException {
        var bounds = layer.getBoundsWC();
        double[] transBounds = CEFunctionAttributeLayer.bounds2trans(bounds);
        // From here on, index 0 and 1 hold the origin and index 2 and 3 the extent, all in scene
        // units.
        transBounds = scaleBoundsToUnit(transBounds);
        final var dim = new Vector2D(transBounds[2], transBounds[3]);
        final var origin = new Vector2D(transBounds[0], -transBounds[1]);
        final var sceneCS = layer.getModel().getSceneCS();
        final var label = getValidatedLayerLabel(layer);
        Frame image = dalle;
        // Only RGB8 frames are wrapped as RGBA8; float elevation frames and other formats pass
        // through unchanged.
        if (image instanceof RGB8Frame) {
            image = new RGBA8Frame(image);
        }
        // The scene CS is compared by identity with the factory's Web Mercator instance. Local
        // scenes keep scene coordinates, with fromMeter = 1 / toMeter, e.g. a foot-based CS with
        // toMeter 0.3048 gives about 3.2808.
        if ((sceneCS == CoordSysFactory.getWebmercator()) || (sceneType == SceneType.LOCAL)) {
            return new LayerInfo(label, origin, dim, image, 1.0 / sceneCS.getToMeter());
        } else {
            // Global scenes in any other CS are resampled into Web Mercator, whose units are
            // meters, so the factor becomes 1.0.
            return projectFrameToWebmercator(label, sceneCS, origin, dim, image);
        }
    }

    /** Converts the bounds from meters to scene coordinate system units. */
    private static double[] scaleBoundsToUnit(final double[] trans) {
        // The factor comes from the current model's scene CS, not from the layer's model. For
        // example, toMeter 0.3048 gives 3.2808, so a 100 m extent becomes about 328.08 units.
        final double fromMeter = getFromMeterFactor();
        for (int i = 0; i < 4; ++i) {
            // Scales the array in place and returns that same array.
            trans[i] *= fromMeter;
        }
        return trans;
    }

    private static double getFromMeterFactor() {
        try {
            // A refused coordinate system surfaces as IllegalStateException, which the script
            // export reports as an internal error.
            return 1 / CEModelProvider.getDefault().getCurrentModel().getSceneCS(null).getToMeter();
        } catch (final CEModel.UserDoesntWantACoordinateSystemException e) {
            throw new IllegalStateException("Cannot export TPK without coordinate system.");
        }
    }

    private static LayerInfo projectFrameToWebmercator(final String label, final CoordSys sceneCS,
            final Vector2D origin, final Vector2D dim, final Frame frameOriginalResolution)
            throws ProjectionException {
        // The pixel size is the extent divided by (dimI, -dimJ), and the negative y step makes
        // rows run downward from the origin. For example, a 1000 x 500 extent on a 200 x 100 frame
        // gives steps of 5 and -5.
        final double[] geotransformOriginalRes = ProjectedFrame.getGeoTransform(origin,
                dim.div(new Vector2D(frameOriginalResolution.dimI, -frameOriginalResolution.dimJ)));
        final ProjectedFrame pdalle = ProjectedFrame.project(sceneCS, CoordSysFactory.getWebmercator(),
                frameOriginalResolution, geotransformOriginalRes);
        return projectedFrameToLayerInfo(label, pdalle, 1.0);
    }

    private static LayerInfo projectedFrameToLayerInfo(final String label, final ProjectedFrame pdalle,
            final double fromMeter) throws ProjectionException {
        // gt[0] and gt[3] are the top-left corner, and gt[1] and gt[5] are the pixel width and the
        // negative pixel height. For example, steps of 5 and -5 on a 200 x 100 frame give a size
        // of 1000 x 500.
        final double[] gt = pdalle.geotransform;
        final var frame = pdalle.frame;
        final Vector2D size = new Vector2D(gt[1] * frame.dimI, -gt[5] * frame.dimJ);
        final Vector2D origin = new Vector2D(gt[0], gt[3]);
        return new LayerInfo(label, origin, size, frame, fromMeter);
    }

    /**
     * Exports a layer to a given TPK file. The scene type is used to determine which tiling scheme should be used.
     */
    protected static void exportLayer(final LayerInfo layerInfo, final ITilePackageWriter tpkWriter,
            final SceneType sceneType, final String fullLayerName, final IProgressMonitor monitor)
            throws IllegalStateException, IOException, ProjectionException {
        tpkWriter.createLayer(layerInfo.label);
        // The tiling scheme is chosen from the layer's own origin, size and frame, so LOCAL scenes
        // can switch schemes per layer.
        final TilingScheme tilingScheme = sceneType.getTilingScheme(layerInfo);
        // TODO Do we want to keep localtilestorage or just compact?
        final CompactTileStorage tileStorage = new CompactTileStorage(tpkWriter);
        final TileGenerator generator = TileGenerator.getTileGenerator(layerInfo.frame, tileStorage, tilingScheme);
        // Two units of work, one consumed by each sub-monitor: first tile generation, then
        // packing.
        monitor.beginTask("Exporting TPK", 2);
        final var smonitor = createSubProgress(monitor, tilingScheme.getTileCount(),
                fullLayerName + " - " + I18N.COMPUTING_TILES.value());
        generator.run(smonitor);
        smonitor.done();
        // The bundle count is read after generation has stored all tiles, and it sets the total
        // work for packing.
        final IProgressMonitor sm = createSubProgress(monitor, tileStorage.getCountBundles(),
                fullLayerName + " - " + I18N.PACKING_FILE.value());
        // Bundles must be finished before the metadata, because MetadataWriter reads from this
        // tile storage.
        tileStorage.finish(sm);
        sm.done();
        final var writer = new MetadataWriter(layerInfo.label, tileStorage, tilingScheme, layerInfo.format,
                tpkWriter.getOutputFile(), sceneType.getCoordSys());
        writer.write(tpkWriter);
        // Every exported layer also writes the same thumbnail into its package.
        writeThumbnail(tpkWriter);
    }

    private static IProgressMonitor createSubProgress(final IProgressMonitor monitor, final int totalWork,
            final String taskName) {
        // Each sub-monitor takes one unit of the parent's two and rescales its own total into that
        // unit.
        final var smonitor = new SubProgressMonitor(monitor, 1);
        smonitor.beginTask(taskName, totalWork);
        smonitor.setTaskName(taskName);
        return smonitor;
    }

    public static File[][] getOutputPaths(final File folder, final String baseName,
            final List<CEFunctionAttributeLayer> cefa, final Maps maps) {
        // Rows follow the order of the layer list, and columns follow the map order basemap then
        // elevation.
        final String[] layerNameSuffixes = getLayerNameSuffixes(cefa);
        final String[] mapSuffixes = getMapSuffixes(maps);
        return getOutputPaths(folder, baseName, layerNameSuffixes, mapSuffixes);
    }

    public static String[] getLayerNameSuffixes(final List<CEFunctionAttributeLayer> cefa) {
        // A single layer adds no suffix, e.g. base name "city" gives city_Basemap.tpk and
        // city_Elevation.tpk.
        if (cefa.size() == 1) {
            return new String[] { "" };
        } else {
            final var result = new String[cefa.size()];
            for (int i = 0; i < cefa.size(); i++) {
                // With several layers, each suffix is an underscore plus the filtered label. The
                // array is then passed through TextUtilities.makeUniqueByNumber before it is
                // returned.
                result[i] = "_" + getValidatedLayerLabel(cefa.get(i));
            }
            return TextUtilities.makeUniqueByNumber(result, true);
        }
    }

    public static String getValidatedLayerLabel(final CEFunctionAttributeLayer layer) {
        // The allowed set is ASCII letters, digits, underscore, hyphen and dot.
        return TextUtilities.filter(layer.getLabel(),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-.", FILTER_REPLACEMENT);
    }

    private static String[] getMapSuffixes(final Maps maps) {
        final var suffixes = new ArrayList<>();
        if (maps.doBasemap) {
            suffixes.add(BASEMAP_SUFFIX);
        }
        if (maps.doElevation) {
            suffixes.add(ELEVATION_SUFFIX);
        }
        // Order here must stay in step with getLayerInfos, because files and layer infos are
        // matched by index.
        return suffixes.stream().toArray(String[]::new);
    }

    /**
     * The folder may be null, in which case each File holds only the bare file name.
     */
    public static File[][] getOutputPaths(final File folder, final String baseName, final String[] layerNameSuffixes,
            final String[] mapSuffixes) {
        final var files = new File[layerNameSuffixes.length][];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File[mapSuffixes.length];
            for (int ii = 0; ii < mapSuffixes.length; ii++) {
                // For example, "city" + "_Roads" + "_Elevation" + ".tpk" gives
                // city_Roads_Elevation.tpk.
                final var newFileName = baseName + layerNameSuffixes[i] + mapSuffixes[ii] + TPK_FILE_DOTEXT;
                files[i][ii] = new File(folder, newFileName);
            }
        }
        return files;
    }

    private static void writeThumbnail(final ITilePackageWriter tpkWriter) throws IOException {
        // The resource stream is closed by try-with-resources even when writing fails.
        try (var is = TilePackageExporter.class.getResourceAsStream(PLUGIN_THUMBNAIL_PATH)) {
            tpkWriter.writeMetaData(IOUtilities.readFully(is), new File(TPK_THUMBNAIL_PATH));
        }
    }

    /**
     * Float frame whose bilinear samples are shifted by a constant, so the elevation offset
     * reaches tiling without rewriting the sampled heights.
     */
    private static class OffsetFloatFrame extends FloatFrame {
        private float offset = 0;

        public OffsetFloatFrame(final int dimI, final int dimJ, final int dimK) {
            super(dimI, dimJ, dimK);
        }

        public void setValueOffset(final float offset) {
            this.offset = offset;
        }

        public Frame alloc() {
            final var offsetFloatDalle = new OffsetFloatFrame(dimI, dimJ, dimK);
            // Frames derived through alloc keep the same offset, so they read shifted values as
            // well.
            offsetFloatDalle.offset = offset;
            return offsetFloatDalle;
        }

        @Override
        public float getBrightnessBilinear(final double u, final double v, final int k) {
            return super.getBrightnessBilinear(u, v, k) + offset;
        }
    }

    public enum Maps {
        /**
         * Each constant pairs a localized UI label with the two flags that select which frames and
         * files are produced.
         */
        BASEMAP_AND_ELEVATION(I18N.BASEMAP_ELEVATION.value(), true, true), BASEMAP(I18N.BASEMAP_ONLY.value(), true,
                false), ELEVATION(I18N.ELEVATION_ONLY.value(), false, true),;

        public final String uiName;

        public final boolean doBasemap;

        public final boolean doElevation;

        Maps(final String uiName, final boolean doBasemap, final boolean doElevation) {
            this.uiName = uiName;
            this.doBasemap = doBasemap;
            this.doElevation = doElevation;
        }

        /**
         * Labels come out in declaration order, so a UI index maps back to values()[index].
         */
        public static String[] uiNames() {
            return Arrays.stream(Maps.values()).map(maps -> maps.uiName).toArray(String[]::new);
        }
    }

    public enum SceneType {
        /**
         * Global scenes always tile in Web Mercator with the AGOL scheme.
         */
        GLOBAL(I18N.CREATE_A_GLOBAL_SCENE.value()) {
            @Override
            CoordSys getCoordSys() throws ProjectionException {
                return CoordSysFactory.getWebmercator();
            }

            @Override
            TilingScheme getTilingScheme(final LayerInfo layer) {
                return new AgolTilingScheme(layer);
            }
        },
        LOCAL(I18N.CREATE_A_LOCAL_SCENE.value()) {
            @Override
            CoordSys getCoordSys() throws ProjectionException {
                // Local scenes report the current model's scene CS for the package metadata.
                return CEModelProvider.getDefault().getCurrentModel().getSceneCS();
            }

            @Override
            TilingScheme getTilingScheme(final LayerInfo layer) {
                // Prefer the AGOL tiling scheme where it covers the layer, otherwise fall back to the CEModel one
                if (AgolTilingScheme.contains(layer)) {
                    return new AgolTilingScheme(layer);
                } else {
                    return new CEModelTilingScheme(layer);
                }
            }
        };

        public final String uiName;

        abstract CoordSys getCoordSys() throws ProjectionException;

        abstract TilingScheme getTilingScheme(LayerInfo layer);

        SceneType(final String uiName) {
            this.uiName = uiName;
        }

        public static String[] uiNames() {
            return Arrays.stream(SceneType.values()).map(sceneType -> sceneType.uiName).toArray(String[]::new);
        }

        /**
         * Quoted constant names joined by commas, e.g. 'GLOBAL', 'LOCAL', used in error messages
         * for invalid script input.
         */
        public static String getAllSceneTypeOptionsAsString() {
            return String.join(", ",
                    Arrays.stream(SceneType.values()).map(sceneType -> "'" + sceneType.toString() + "'").toArray(String[]::new));
        }
    }
}
