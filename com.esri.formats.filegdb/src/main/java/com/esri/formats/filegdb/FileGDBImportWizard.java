/*
 * Runs a file geodatabase layer import wizard with optional graph tools after the import. Init
 * blocks inspector polling on the path stored under "File" in the parameters. Finish and cancel
 * both re-allow polling in a finally block, so the two calls stay paired whether the wizard ends
 * by finishing, cancelling or throwing. Before finish hands off to the superclass, it copies the
 * cleanup page state, the tool attributes and the function code into the same parameter map that
 * the show*Page methods read their flags from.
 */
package com.esri.formats.filegdb;

import com.procedural.ceattribute.wizards.FunctionWizardPage;
import com.procedural.cemodel.CEModel;
import com.procedural.cestreet.algos.GraphCleanupAttributes;
import com.procedural.cestreet.wizards.CELayerImportWizardWithCleanup;
import com.procedural.ceui.wizards.CELayerImportWizardPage;
import com.procedural.ceui.wizards.LayerImportUtilities;

import java.io.File;

import org.corebounce.inspectors.Inspector;
import org.corebounce.rcp.Log;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class FileGDBImportWizard extends CELayerImportWizardWithCleanup<FileGDBImportParameters> {
    static final Log LOG = com.procedural.ceui.Activator.getDefault().log;

    public FileGDBImportWizard() {
        // The superclass receives the "gdb" extension, the default cleanup attributes built below,
        // the parameter class and the localized title.
        super("gdb", createAttributes(), FileGDBImportParameters.class, I18N.FILEGDB_IMPORT.value());
    }

    public boolean supportsHeadlessExecution() {
        return false;
    }

    protected CELayerImportWizardPage<FileGDBImportParameters> newImportPage() throws Exception, CEModel.UserDoesntWantACoordinateSystemException {
        return new FileGDBImportWizardPage(extensions, "geodatabase", importer.getImage(), getParams());
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        super.init(workbench, selection);
        // Polling is blocked only if a "File" string is already in the parameters at this point;
        // if it is null, nothing is blocked.
        preventInspectorPolling();
    }

    @Override
    public boolean performFinish() {
        try {
            // An exception here or in any step below is logged without a dialog, and finish
            // returns false, which keeps the JFace wizard open.
            cleanupPage.performFinish();

            getParams().put("Generate Bridges Attributes", heightAttr);
            getParams().put("Simplify Graph Attributes", curvesAttr);
            getParams().put("Cleanup Attributes", cleanupAttrs);
            getParams().put("Function Code", FunctionWizardPage.getFunctionCode("shp.ceattr"));

            return super.performFinish();
        } catch (Exception e) {
            LOG.severeNoDialog(e);
            return false;
        } finally {
            allowInspectorPolling();
        }
    }

    @Override
    public boolean performCancel() {
        try {
            // Unlike finish, exceptions from cancelling are not caught here, but the finally block
            // still re-allows polling.
            getImportPage().performCancel();

            return super.performCancel();
        } finally {
            allowInspectorPolling();
        }
    }

    private void preventInspectorPolling() {
        try {
            // If the stored value is not a String, the cast throws; the error is logged and
            // polling stays as it was.
            String s = (String) getParams().get("File");

            if (s != null)
                Inspector.preventPolling(new File(s));
        } catch (Exception e) {
            LOG.severeNoDialog(e);
        }
    }

    private void allowInspectorPolling() {
        try {
            String s = (String) getParams().get("File");

            if (s != null)
                Inspector.allowPolling(new File(s));
        } catch (Exception e) {
            LOG.severeNoDialog(e);
        }
    }

    private static GraphCleanupAttributes createAttributes() {
        // The arguments are positional, so their order must match the GraphCleanupAttributes
        // constructor.
        return new GraphCleanupAttributes(false, false, GraphCleanupAttributes.DEFAULT_SNAPPING_H_DIST, 1.0f, true, GraphCleanupAttributes.DEFAULT_MERGING_V_DIST, 1.0f, false);
    }

    protected boolean showHeightPage() {
        try {
            // A missing key or a failed lookup yields false, so this page is not shown.
            return LayerImportUtilities.getBoolean(getParams(), "Run Generate Bridges Tool after Import", false);
        } catch (Exception e) {
            LOG.severeNoDialog(e);
            return false;
        }
    }

    protected boolean showCurvePage() {
        try {
            return LayerImportUtilities.getBoolean(getParams(), "Run Simplify Graph Tool after Import", false);
        } catch (Exception e) {
            LOG.severeNoDialog(e);
            return false;
        }
    }

    protected boolean showCleanupPage() {
        try {
            return LayerImportUtilities.getBoolean(getParams(), "Run Graph Cleanup Tool after Import", false);
        } catch (Exception e) {
            LOG.severeNoDialog(e);
            return false;
        }
    }

    protected FileGDBImportWizardPage getImportPage() {
        // The cast holds because newImportPage always creates a FileGDBImportWizardPage.
        return (FileGDBImportWizardPage) importPage;
    }
}
