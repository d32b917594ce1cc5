package com.esri.formats.mspk;

import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.formats.tpk.metadata.ThumbnailWriter;
import com.esri.prt.clients.ce.CEClientException;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MobileScenePackageExporter {
    
    public static final String MSPK_FILE_EXT = "mspk";
    
    public static final String MSPK_FILE_DOTEXT = "." + MSPK_FILE_EXT;
    private static final CoordSys WGS84 = CoordSysFactory.getWgs84Nullable();
    private static final String DEFAULT_SCENE_NAME = "My Scene";
    static final String COMMON_DATA_FOLDER = "commondata";
    private final File outputFile;
    private final SceneLayoutConversion sceneLayout;
    private final SceneType sceneType;
    private final ICoordSysConversion coordSysConversion;
    private SlpkExporter.Options options = new SlpkExporter.Options();

    /**
     * Verify that the coordinate system is valid for the Mobile Scene Package
     * format. A coordinate system is only valid if it is non-null and the
     * coordinate system has an Integer identifier.
     *
     * @param cs Coordinate system to check for validity.
     * @return True if the given coordinate system is valid, false otherwise.
     */
    public static boolean isValidCs(CoordSys cs) {
        if (cs == null) {
            return false;
        }
        try {
            // Only an unsigned decimal code passes. "4326" passes, while a code with letters or a
            // minus sign, or one above 4294967295, fails.
            Integer.parseUnsignedInt(cs.getCode());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    
    public MobileScenePackageExporter(SettingsProvider provider) {
        this.outputFile = provider.getOutputFile();
        // Missing parent folders are created up front, because FileOutputStream fails on a missing
        // directory. This matches the wizard's message that the folder will be created.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        this.sceneType = provider.getSceneType();
        this.coordSysConversion = ICoordSysConversion.getConversion(sceneType);
        options.set(sceneType);
        options.setOutputPath(outputFile.getParent());
        this.sceneLayout = provider.getSceneLayout();
    }
    
    void exportScene(IProgressMonitor monitor) throws Throwable {
        // There is one work unit for each terrain and each model layer, since each gets a
        // SubProgressMonitor of 1, plus one more. For example, 2 terrains and 3 layers give 6
        // units.
        monitor.beginTask(I18N.PREPARING_MSPK_EXPORT.value(), sceneLayout.getTerrains().size() + sceneLayout.getModelLayers().size() + 1);
        // Do the export...
        try (FileTrackingZipOutputStream stream = createZipStream()) {
            // Layers are written before the scene files, so that containsEntry in the web scene
            // step can see which entries already exist.
            exportLayers(sceneLayout, stream, monitor);
            writeScene(sceneLayout, stream);
        } catch (CEClientException ex) {
            // Marking the monitor canceled makes the finally block delete the partial package.
            monitor.setCanceled(true);
            throw ex;
        } finally {
            // try-with-resources closes the stream before this finally block runs, so the partial
            // file is closed when it is deleted.
            if (monitor.isCanceled()) {
                outputFile.delete();
            }
        }
    }
    
    private FileTrackingZipOutputStream createZipStream() throws FileNotFoundException {
        // Entry names are encoded as US-ASCII, which is one reason scene and layer names are
        // filtered down to letters, digits and underscores.
        FileTrackingZipOutputStream stream = new FileTrackingZipOutputStream(new FileOutputStream(outputFile), StandardCharsets.US_ASCII);
        // Every entry is written uncompressed.
        stream.setMethod(ZipOutputStream.STORED);
        stream.setLevel(Deflater.NO_COMPRESSION);
        return stream;
    }

    private void exportLayers(SceneLayoutConversion sceneLayout, ZipOutputStream stream, IProgressMonitor monitor) throws Throwable {
        // Terrains
        for (TpkExporter.TerrainLayer t : sceneLayout.getTerrains()) {
            TpkExporter.exportBothTpks(t, stream, sceneType, new SubProgressMonitor(monitor, 1));
        }
        
        // Model layers
        for (SlpkExporter.ExportableLayer lay : sceneLayout.getModelLayers()) {
            SlpkExporter.exportSlpk(lay, stream, options, new SubProgressMonitor(monitor, 1));
        }
    }

    private void writeScene(SceneLayoutConversion sceneLayout, FileTrackingZipOutputStream stream) throws ProjectionException, IOException {
        String sceneTitle = getSceneTitle();
        String sceneName = validateSceneName(sceneTitle);
        double[] extent = coordSysConversion.projectExtent(sceneLayout.getExtent());
        CoordSys coordSys = coordSysConversion.getCoordSys();
        
        WebSceneJsonCreator webSceneCreator = new WebSceneJsonCreator(sceneTitle, extent, coordSys, sceneType, sceneLayout.getHierarchy(), stream::containsEntry);
        ZipEntryOutputStream.withStream(stream, webSceneCreator.getFile(), webSceneCreator::generateSchema);
        
        PackageInfoJsonCreator packageInfoCreator = new PackageInfoJsonCreator(sceneName, sceneTitle, extent, coordSys.getPeTitle());
        ZipEntryOutputStream.withStream(stream, packageInfoCreator.getFile(), packageInfoCreator::generateSchema);
        
        ZipEntryOutputStream.withStream(stream, new File(ThumbnailWriter.getThumbnailPath()), ThumbnailWriter::writeThumbnail);
        
        ItemInfoXmlCreator itemInfoCreator = new ItemInfoXmlCreator(sceneName, sceneTitle, extent, coordSys.getPeTitle());
        ZipEntryOutputStream.withStream(stream, itemInfoCreator.getFile(), itemInfoCreator::generateSchema);
        
        ItemPkinfoSchemaGenerator pkinfoGenerator = new ItemPkinfoSchemaGenerator(sceneName);
        ZipEntryOutputStream.withStream(stream, pkinfoGenerator.getFile(), pkinfoGenerator::generateSchema);
    }
    
    private String getSceneTitle() {
        CEModelEditor[] editor = new CEModelEditor[1];
        // The editor is looked up on the SWT thread, and the array carries the result out of the
        // lambda.
        ExecDomain.SWT.schedule(() -> editor[0] = CEModelEditor.getCurrentCEEditor(), Exec.SYNC);
        if (editor[0] == null)
            return DEFAULT_SCENE_NAME;
        
        String fileName = editor[0].toString();
        int extStartIndex = fileName.lastIndexOf(".");
        // The title is the editor name without its last extension. A name like ".cej" leaves an
        // empty title and falls back to the default.
        String title = fileName.substring(0, extStartIndex);
        if (title.length() == 0)
            return DEFAULT_SCENE_NAME;
        return title;
    }
    
    private String validateSceneName(String title) {
        // Only ASCII letters, digits and underscores are kept, so "My Scene" becomes "MyScene". If
        // nothing is left, the filtered default name is used.
        String sceneName = TextUtilities.filter(title, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_");
        if (sceneName.length() == 0)
            sceneName = TextUtilities.filter(DEFAULT_SCENE_NAME, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_");
        return sceneName;
    }
    
    private static class GlobalConversion extends ICoordSysConversion {
        public CoordSys getCoordSys() {
            return WGS84;
        }

        public double[] projectExtent(double[] extent) throws ProjectionException {
            // The origin-relative extent is first moved into the scene coordinate system. Then its
            // two corners are unprojected in place to longitude and latitude in degrees.
            double[] coordSysExtent = originExtentToCoordSysExtent(extent);
            CoordSys coordSys = CEModelProvider.getDefault().getCurrentModel().getSceneCS();
            assert coordSys != null;
            
            double[] xs = new double[] {coordSysExtent[0], coordSysExtent[2]}; 
            double[] ys = new double[] {coordSysExtent[1], coordSysExtent[3]}; 
            coordSys.unproject2DLonLatDeg(xs, ys);
            // The result is ordered minLon, minLat, maxLon, maxLat.
            return new double[] {xs[0], ys[0], xs[1], ys[1]};
        }
    }
    
    private static class LocalConversion extends ICoordSysConversion {
        public CoordSys getCoordSys() {
            return CEModelProvider.getDefault().getCurrentModel().getSceneCS();
        }

        public double[] projectExtent(double[] extent) throws ProjectionException {
            return originExtentToCoordSysExtent(extent);
        }
    }
    
    interface SettingsProvider {
        
        File getOutputFile();
        SceneType getSceneType();
        SceneLayoutConversion getSceneLayout();
    }
    
    public static abstract class ICoordSysConversion {
        
        /**
         * The coordinate system for the projected extent
         *
         * @return The coordinate system used by
         * {@link #projectExtent(double[])}
         */
        public abstract CoordSys getCoordSys();
        
            /**
         * Project the extent into a geographic coordinate system (if necessary)
         *
         * @param extent The extent in the model CS, given as an array of
         * doubles, in this order; minX, minY, maxX, maxY
         * @return The extent projected to (possibly new) the coordinate system,
         * given as an array of doubles, in this order; minX, minY, maxX, maxY
         * @throws ProjectionException Thrown if the projection fails
         */
        public abstract double[] projectExtent(double[] extent) throws ProjectionException;
        
        public static ICoordSysConversion getConversion(SceneType type) {
            switch (type) {
            case LOCAL:
                return new LocalConversion();
            case GLOBAL:
                return new GlobalConversion();
            default:
                // Any SceneType other than LOCAL or GLOBAL is rejected.
                throw new IllegalArgumentException();
            }
        }
        
        /**
         * Convert the origin-relative extent to a model extent. The model extent
         * is given in the coordinate system of the model. The elements of inExtent
         * are (minX, minY[origin-inverted], maxX, maxY[origin-inverted]) and these
         * are converted to a model extent (minX, minY, maxX, maxY)
         *
         * @param inExtent The extent to convert
         * @return The converted extent
         */
        protected static double[] originExtentToCoordSysExtent(double[] inExtent) {
            C3DOrigin cmOrigin = CEModelProvider.getDefault().getCurrentModel().getOrigin();
            double[] modelOrigin = new double[3];
            cmOrigin.getOffset(modelOrigin);
            assert inExtent != null && inExtent.length == 4;
            
            // Model z runs opposite to y, so it is negated and min and max swap. With origin
            // offset (100, 0, 50), x 0..10 and z -20..-5, the result is x 100..110 and y -45..-30.
            return new double[] {
                modelOrigin[0] + inExtent[0],    // minX + offset
                -inExtent[3] - modelOrigin[2],  // minY[originInverted] - offset
                modelOrigin[0] + inExtent[2],    // maxX + offset
                -inExtent[1] - modelOrigin[2]   // maxY[originInverted] - offset
            };
        }
    }
}
