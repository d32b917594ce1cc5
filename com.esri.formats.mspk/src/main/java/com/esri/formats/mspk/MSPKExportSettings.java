/*
 * Script-facing settings for exporting a mobile scene package. Scripts set the folder, base name,
 * overwrite flag and scene type, then call export. The same object serves as the SettingsProvider
 * the exporter reads its settings from. export turns its input into a selection and either opens
 * the export wizard prefilled from these settings or runs the exporter headless. The scene layout
 * handed to the exporter is only built by a headless export, so getSceneLayout returns null before
 * one has run.
 */
package com.esri.formats.mspk;

import com.esri.formats.tpk.TilePackageExporter;
import com.esri.zrh.util.filesystem.Paths;
import com.procedural.ceattribute.scripting.IFunctionAttributeScriptInterfaceExport;
import com.procedural.cga.ScriptInterfaceCGA;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class MSPKExportSettings implements IFunctionAttributeScriptInterfaceExport, MobileScenePackageExporter.SettingsProvider {

    @ScriptMethod(name = "setOutputPath", description = "Sets the folder path in which to export.")
    public void setPath(@ScriptArgument(name = "outputPath", description = "The absolute system path to the folder which will contain the exported file.") String path) throws ExecutionException {
        // Validation runs before assignment, so a rejected path leaves the previous folder in
        // place.
        throwIfInvalidPath(path);
        this.folder = path;
    }

    @ScriptMethod(name = "getOutputPath", description = "Gets the export folder path.", returnDescription = "The absolute system path to the folder for the exported file.")
    public String getPath() {
        return this.folder;
    }

    @ScriptMethod(name = "setBaseName", description = "Sets the base name for the exported file.")
    public void setBaseName(@ScriptArgument(name = "baseName", description = "The base name of the exported file.") String baseName) throws ExecutionException {
        throwIfInvalidPath(baseName);
        // Both separators are rejected on every platform, so "out/scene" fails even though it
        // passes the path check.
        if (baseName.contains("\\") || baseName.contains("/")) {
            throw new ExecutionException("Base name cannot contain path separators");
        }
        this.baseName = baseName;
    }

    @ScriptMethod(name = "getBaseName", description = "Gets the base name for the exported file.", returnDescription = "The base name for the exported file.")
    public String getBaseName() {
        return this.baseName;
    }

    @ScriptMethod(name = "setOverwrite", description = "Sets whether extisting files should be overwritten.")
    public void setOverwrite(@ScriptArgument(name = "overwrite", description = "True = overwrite existing files, False = don't. Default = True.") boolean overwrite) {
        this.overwrite = overwrite;
    }

    @ScriptMethod(name = "getOverwrite", description = "Gets the state of the overwrite option.", returnDescription = "Whether existing files will be overwritten.")
    public boolean getOverwrite() {
        return this.overwrite;
    }

    @ScriptMethod(name = "setSceneType", description = "Sets in what scene environment the files should be written.")
    public void setSceneType(
            @ScriptArgument(name = "sceneType", description = "String which defines whether a global or a local scene is written. Possible values are [ GLOBAL, LOCAL ]. Default is GLOBAL.") 
            String sceneTypeString) {
        try {
            // valueOf is case-sensitive: "GLOBAL" works and "global" throws. The rethrown
            // exception lists the allowed values. A null string makes valueOf throw
            // NullPointerException, which this catch does not handle.
            this.sceneType = TilePackageExporter.SceneType.valueOf(sceneTypeString);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(new StringBuilder().append("MSPKExportSettings.setSceneType() only takes values of ").append(TilePackageExporter.SceneType.getAllSceneTypeOptionsAsString()).append(".").toString());
        }
    }

    @ScriptMethod(name = "getSceneType", description = "Gets the set scene type.", returnDescription = "A string containing the curently set scene type.")
    public String getSceneTypeScript() {
        return this.sceneType.toString();
    }

    @Override
    public File getOutputFile() {
        // Joins the folder and the base name plus the package extension. For example, folder
        // /tmp/out and base name city give /tmp/out/city followed by MSPK_FILE_DOTEXT.
        return new File(folder, baseName + MobileScenePackageExporter.MSPK_FILE_DOTEXT);
    }

    @Override
    public TilePackageExporter.SceneType getSceneType() {
        return sceneType;
    }

    @Override
    public SceneLayoutConversion getSceneLayout() {
        return sceneLayout;
    }

    private void throwIfInvalidPath(String path) throws ExecutionException {
        if (!Paths.isValidPath(path)) {
            throw new ExecutionException("The supplied path is not valid.");
        }
    }

    public void export(Object input, boolean showSettings) throws ExecutionException {
        // The input is expanded to a set of scene objects, which becomes the selection that both
        // export paths work on.
        Set cesList = ScriptInterfaceCGA.expandToSet(input);

        LeadStructuredSelection selection = new LeadStructuredSelection(cesList);

        if (showSettings) {
            openExportWizard(selection);
        } else {
            exportHeadless(selection);
        }

    }

    private void openExportWizard(LeadStructuredSelection selection) throws ExecutionException {
        MobileScenePackageExportWizard w = new MobileScenePackageExportWizard();
        w.init(PlatformUI.getWorkbench(), selection);
        WizardDialog d = new WizardDialog(Display.getCurrent().getActiveShell(), w);
        // create builds the pages through addPages, so the first page exists by the time it is
        // cast and prefilled below.
        d.create();
        MobileScenePackageExportWizardPage page = (MobileScenePackageExportWizardPage) w.getPages()[0];
        page.setOutputFile(getOutputFile());
        // The wizard is locked to the given selection, and the scripted output file and scene type
        // are copied into the page. The user can still change them before finishing.
        page.fixExportSourceToSelection();
        page.setSceneType(getSceneType());
        d.open();
    }

    private void exportHeadless(LeadStructuredSelection selection) throws ExecutionException {
        // When the file exists and overwrite is off, the export silently does nothing and reports
        // no error.
        if (getOutputFile().exists() && this.overwrite == false) {
            return;
        }
        // The layout is rebuilt from the selection on every headless export. It always uses the
        // SELECTION source, whatever the source field holds.
        sceneLayout = new SceneLayoutConversion(SceneLayoutConversion.ExportSource.SELECTION, selection);
        // The exporter reads the output file, scene type and this layout back from this object.
        MobileScenePackageExporter exporter = new MobileScenePackageExporter(this);
        // The NullProgressMonitor means no progress reporting or cancellation. Checked failures
        // are wrapped in an ExecutionException with a specific reason, an ExecutionException
        // passes through unchanged, and anything else, runtime errors included, is wrapped as
        // unexpected.
        try {
            exporter.exportScene(new NullProgressMonitor());
        } catch (FileNotFoundException e) {
            throw new ExecutionException("The output file could not be created" + (this.overwrite ? " or overwritten." : "."), e);
        } catch (IOException e) {
            throw new ExecutionException("Couldn't write to output file.", e);
        } catch (ProjectionException e) {
            throw new ExecutionException("Couldn't reproject the map.", e);
        } catch (ExecutionException e) {
            throw e;
        } catch (Throwable e) {
            throw new ExecutionException("An unexpected error occurred: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * These public fields back the scripted getters and setters. Assigning them directly skips the
     * checks done in setPath and setBaseName.
     */
    public String folder;
    public String baseName;
    /**
     * Defaults are overwrite on and a global scene.
     */
    public boolean overwrite = true;
    public TilePackageExporter.SceneType sceneType = TilePackageExporter.SceneType.GLOBAL;
    public SceneLayoutConversion.ExportSource source = SceneLayoutConversion.ExportSource.COMPLETE_SCENE;

    private SceneLayoutConversion sceneLayout;
}
