/*
 * Script-facing settings holder for tile package export, with setters and getters for folder, base
 * name, overwrite flag, map choice, vertical offset and scene type. export either runs the export
 * headless with these settings or opens the export wizard on the selection. On the headless path,
 * it filters the selection to function attribute layers, computes one row of output files per
 * layer, validates the settings and the open scene, and then exports each layer with its row.
 * Fields are read only when export runs, so all settings must be made before it is called.
 */
package com.esri.formats.tpk;

import com.esri.formats.tpk.TilePackageExporter.Maps;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.scripting.IFunctionAttributeScriptInterfaceExport;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cga.ScriptInterfaceCGA;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class TilePackageScriptInterfaceExport implements IFunctionAttributeScriptInterfaceExport {

    public String folder;

    public String baseName;

    /**
     * Overwriting is allowed by default, so existing packages are replaced unless a script turns
     * this off.
     */
    public boolean overwrite = true;

    public Maps maps = Maps.BASEMAP_AND_ELEVATION;

    /**
     * The default vertical offset is the one the export wizard page uses.
     */
    public float verticalOffset = TilePackageExportWizardPage.DEFAULT_VERTICAL_OFFSET;

    public SceneType sceneType = SceneType.GLOBAL;

    @ScriptMethod(name = "setOutputPath", description = "Sets the folder path for the tile package files.")
    public void setPath(
            @ScriptArgument(name = "outputPath", description = "The absolute system path to the folder which will contain the tile package files.") final String folder) {
        this.folder = folder;
    }

    @ScriptMethod(name = "getOutputPath", description = "Gets the folder path for the tile package files.", returnDescription = "The absolute system path to the folder for the tile package files.")
    public String getPath() {
        return this.folder;
    }

    @ScriptMethod(name = "setBaseName", description = "Sets the base name for the tile package files.")
    public void setBaseName(
            @ScriptArgument(name = "baseName", description = "The base name of the tile package files.") final String baseName) {
        this.baseName = baseName;
    }

    @ScriptMethod(name = "getBaseName", description = "Gets the base name for the tile package files.", returnDescription = "The base name for the tile package files.")
    public String getBaseName() {
        return baseName;
    }

    @ScriptMethod(name = "setOverwrite", description = "Sets whether extisting files should be overwritten.")
    public void setOverwrite(
            @ScriptArgument(name = "overwrite", description = "True = overwrite existing files, False = don't. Default = True.") final boolean overwrite) {
        this.overwrite = overwrite;
    }

    @ScriptMethod(name = "getOverwrite", description = "Gets the state of the overwrite option.", returnDescription = "True or False.")
    public boolean getOverwrite() {
        return overwrite;
    }

    @ScriptMethod(name = "setMaps", description = "Sets which maps should be written.")
    public void setMaps(
            @ScriptArgument(name = "maps", description = "String which defines what maps are written. Possible values are [ BASEMAP_AND_ELEVATION, BASEMAP, ELEVATION ]. Defualt is BASEMAP_AND_ELEVATION.") final String maps) {
        try {
            // valueOf matches constant names exactly and is case-sensitive, so "basemap" is
            // rejected. The rethrown message lists the quoted valid names.
            this.maps = Maps.valueOf(maps);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "TPKExportSettings.setMaps only takes values of " + getAllMapsOptionsAsString() + ".");
        }
    }

    private static String getAllMapsOptionsAsString() {
        return String.join(", ", Arrays.stream(Maps.values()).map(maps -> "'" + maps.toString() + "'").toArray(String[]::new));
    }

    @ScriptMethod(name = "getMaps", description = "Gets the enabled maps.", returnDescription = "A string containing the curently set map type. Possible values are [ BASEMAP_AND_ELEVATION, BASEMAP, ELEVATION ].")
    public String getMaps() {
        return maps.toString();
    }

    @ScriptMethod(name = "setVerticalOffset", description = "Sets how much the terrain should be offset vertically for the export.")
    public void setVerticalOffset(
            @ScriptArgument(name = "verticalOffset", description = "How much the terrain should be offset vertically for the export.") final float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    @ScriptMethod(name = "getVerticalOffset", description = "Gets how much the terrain should be offset vertically for the export.", returnDescription = "The vertical offset value.")
    public float getVerticalOffset() {
        return verticalOffset;
    }

    @ScriptMethod(name = "setSceneType", description = "Sets in what scene environment the files should be written.")
    public void setSceneType(
            @ScriptArgument(name = "sceneType", description = "String which defines whether a global or a local scene is written. Possible values are [ GLOBAL, LOCAL ]. Default is GLOBAL.") final String sceneType) {
        try {
            // Same exact-name rule as setMaps: only GLOBAL or LOCAL is accepted.
            this.sceneType = SceneType.valueOf(sceneType);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("TPKExportSettings.setSceneType() only takes values of "
                    + SceneType.getAllSceneTypeOptionsAsString() + ".");
        }
    }

    @ScriptMethod(name = "getSceneType", description = "Gets the set scene type.", returnDescription = "A string containing the curently set scene type. Possible values are [ GLOBAL, LOCAL ].")
    public String getSceneType() {
        return sceneType.toString();
    }

    @Override
    public void export(final Object objects, final boolean popupSettings) throws ExecutionException {
        // With popupSettings set, the stored settings are ignored and the wizard collects its own
        // settings for the expanded selection.
        final var selection = ScriptInterfaceCGA.expandToSet(objects);
        if (!popupSettings) {
            final var cea = new ArrayList<CEFunctionAttributeLayer>();
            CEModelUtilities.filterObjects(selection, CEFunctionAttributeLayer.class, cea);
            // A null folder is passed on as a null parent; validate reports the unset folder
            // afterwards, before anything is written.
            final File[][] tpkFiles = TilePackageExporter.getOutputPaths(folder == null ? null : new File(folder),
                    baseName, cea, maps);
            // getOutputPaths returns one row per filtered layer, so row i belongs to layer i.
            assert cea.size() == tpkFiles.length;
            // All checks run before the first layer is exported, so a bad setting writes no files.
            validate(tpkFiles);
            // Layers are exported in order, and an exception stops the loop, leaving packages of
            // earlier layers in place.
            for (int i = 0; i < tpkFiles.length; i++) {
                exportAndHandleExceptions(cea.get(i), verticalOffset, tpkFiles[i], maps, sceneType);
            }
        } else {
            final var wizard = new TilePackageExportWizard();
            wizard.init(PlatformUI.getWorkbench(), new LeadStructuredSelection(selection));
            final var dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
            dialog.open();
        }
    }

    /**
     * Checks run in a fixed order: folder, absolute path, base name, open model, scene CS, numeric
     * CS code, then overwrite. The first failure is the one reported.
     */
    private void validate(final File[][] files) throws ExecutionException {
        if (folder == null || folder.isEmpty()) {
            throw new ExecutionException("Folder has not been set.");
        }
        if (!new File(folder).isAbsolute()) {
            throw new ExecutionException("Folder needs to be an absolute path.");
        }
        if (baseName == null || baseName.isEmpty()) {
            throw new ExecutionException("Base name has not been set.");
        }
        final var model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) {
            throw new ExecutionException("A scene needs to be open to export a TPK.");
        }
        if (model != null && model.getSceneCS() == null) {
            throw new ExecutionException("A coordinate system needs to be set to export a TPK.");
        }
        // The scene CS must have an unsigned numeric code, as checked by isValidCs.
        if (!TilePackageExporter.isValidCs(model.getSceneCS())) {
            throw new ExecutionException(
                    "The current Scene Coordinate System is not valid for a TilePackage Export.");
        }
        // Existing files are checked only when overwriting is disabled, and a single existing file
        // rejects the whole batch.
        if (!overwrite && !validateOverwrite(files)) {
            throw new ExecutionException(
                    "Current folder and base name would overwrite but overwriting is disabled.");
        }
    }

    /**
     * Returns true only if no file in the grid exists yet.
     */
    private static boolean validateOverwrite(final File[][] files) {
        for (final File[] a : files) {
            for (final File f : a) {
                if (f.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void exportAndHandleExceptions(final CEFunctionAttributeLayer cefa, final float verticalOffset,
            final File[] files, final Maps maps, final SceneType sceneType) throws ExecutionException {
        try {
            // Infos come in the same map order as the files row, so file i and info i describe the
            // same map.
            final var layerInfos = TilePackageExporter.getLayerInfos(cefa, verticalOffset, maps, sceneType);
            assert files.length == layerInfos.size();
            for (int i = 0; i < files.length; i++) {
                // Each map gets its own zip writer, so basemap and elevation end up in separate
                // .tpk files.
                final ITilePackageWriter writer = new ZipTpkWriter(files[i]);
                // No label prefix and no visible progress are needed in a headless script run.
                TilePackageExporter.exportLayer(layerInfos.get(i), writer, sceneType, null,
                        new NullProgressMonitor());
                writer.close();
            }
        } catch (final IOException e) {
            // Checked and runtime failures are wrapped as ExecutionException; the
            // IllegalStateException raised when the model refuses a coordinate system lands in the
            // last branch.
            throw new ExecutionException("Couldn't write to output file.", e);
        } catch (final ProjectionException e) {
            throw new ExecutionException("Couldn't reproject the map.", e);
        } catch (final IllegalStateException e) {
            throw new ExecutionException("Some internal error occurred.", e);
        }
    }
}
