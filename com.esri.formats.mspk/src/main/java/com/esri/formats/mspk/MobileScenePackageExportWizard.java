/*
 * Eclipse export wizard for a mobile scene package. init stores the workbench selection. addPages
 * adds an error page when no scene is open or the exporter rejects the scene coordinate system,
 * and otherwise adds the settings page. performFinish confirms any overwrite, then runs the
 * exporter in a forked, cancellable job that takes its settings from that page. Export failures
 * are shown through log dialogs rather than returned, so the wizard closes once the job ends.
 */
package com.esri.formats.mspk;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ErrorPage;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.corebounce.rcp.Log;
import org.corebounce.ui.FileSaveDialogs;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class MobileScenePackageExportWizard extends Wizard implements IExportWizard {

    /**
     * Read when the class loads. If the activator has not been constructed yet, this creates the
     * fallback plugin instance.
     */
    private static Log log = Activator.getDefault().log;

    private MobileScenePackageExportWizardPage page;

    private IStructuredSelection selection;

    public MobileScenePackageExportWizard() {

    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }

    @Override
    public void addPages() {

        super.addPages();

        final CEModel model = CEModelProvider.getDefault().getCurrentModel();

        if (model == null) {
            // The shared tile-package message takes the application name as its argument.
            addPage(new ErrorPage(com.esri.formats.tpk.I18N.NO_OPEN_SCENE_OPEN_A_app_SCENE_FIRST.value("CityEngine")));
        } else {
            if(!MobileScenePackageExporter.isValidCs(model.getSceneCS())){
                addPage(new ErrorPage(I18N.THE_CURRENT_SCENE_COORDINATE_SYSTEM_IS_NOT_VALID.value()));
            }else{
                page = new MobileScenePackageExportWizardPage(selection);
                addPage(page);
            }
        }

    }

    @Override
    public boolean performFinish() {

        // Returning false keeps the wizard open when the user declines to replace an existing
        // file.
        if (!validateOverwrite(page.getOutputFile())) {
            return false;
        }
        try {
            performFinishAsync(new MobileScenePackageExporter(page));
        } catch (InvocationTargetException e) {
            log.severe("Something went wrong with the export.", e);
        } catch (InterruptedException e) {
            // No operation.
        }
        return true;

    }

    private boolean validateOverwrite(File file) {

        if (file.exists()) {
            return FileSaveDialogs.replaceDialog(getShell(), file.toString());
        } else {
            return true;
        }
    }

    private void performFinishAsync(final MobileScenePackageExporter exporter) throws InvocationTargetException, InterruptedException {

        // fork true runs the export off the UI thread and cancelable true enables the monitor's
        // cancel button. run returns only after the job ends.
        getContainer().run(true, true, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // Export errors are handled inside, so only the container's own wrapping or an
                // interruption can reach performFinish.
                performFinishNoExcept(exporter, monitor);
            }
        });
    }

    /**
     * Projection and write failures get specific dialog messages. Everything else, runtime errors
     * included, lands in the generic one.
     */
    private void performFinishNoExcept(MobileScenePackageExporter exporter, IProgressMonitor monitor) {
        try {
            exporter.exportScene(monitor);
        } catch (ProjectionException e) {
            log.severeDialog("Couldn't reproject the scene.", e);
        } catch (IOException e) {
            log.severeDialog("Couldn't write to file \'" + page.getOutputFile().toString() + "\'.", e);
        } catch (Throwable e) {
            log.severeDialog("Something went wrong with the export.", e);
        }
    }

    @Override
    public final boolean needsProgressMonitor() {
        // This makes the container show the progress area that the forked run reports into.
        return true;
    }

}
