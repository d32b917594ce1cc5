package com.esri.formats.tpk;

import com.esri.formats.tpk.TilePackageExporter.Maps;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.formats.tpk.TilingScheme.LayerInfo;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.PixmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ErrorPage;
import com.procedural.coords.ProjectionException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.corebounce.rcp.Log;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class TilePackageExportWizard extends Wizard implements IExportWizard
{
	// -- Fields ----------------------------------------

	private List<CEFunctionAttributeLayer> layers;
	private TilePackageExportWizardPage page;

	private static Log log = Activator.getDefault().log;

	// ---- IWorkbenchWizard -----------------------------

	/**
	 * Initializes the wizard with the pixmap layers contained in the selection.
	 *
	 * @param workbench
	 *          the workbench this wizard is called from
	 *
	 * @param selection
	 *          the elements selected in the workbench when this wizard is called
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		// Only layers whose function attribute is a PixmapAttribute are kept; any other selected
		// elements are dropped without notice.
		layers = filterPixmapLayers(selection.toList());
	}

	/**
	 * Adds pages to this wizard
	 */
	@Override
	public void addPages()
	{
		super.addPages();
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			// can't export without an open scene
			addPage(new ErrorPage(I18N.NO_OPEN_SCENE_OPEN_A_app_SCENE_FIRST.value("CityEngine")));
		} else if (layers.isEmpty()) {
			// can't export without selection
			addPage(new ErrorPage(I18N.SELECTION_IS_EMPTY_SELECT_SOME_TERRAINS_FIRST.value()));
		} else if (!TilePackageExporter.isValidCs(model.getSceneCS())) {
			// can't export without a valid scene coordinate system set
			addPage(new ErrorPage(I18N.THE_CURRENT_SCENE_COORDINATE_SYSTEM_IS_NOT_VALID_FOR_A_TILEPACKAGE_EXPORT.value()));
		} else {
			// page is assigned only on this branch and stays null when an error page is shown
			// instead.
			addPage(page = new TilePackageExportWizardPage());
		}
	}

	/**
	 * This method is called when user hits the finish button in the wizard page.
	 * Errors during the export are logged.
	 * 
	 * @return false if the user declined to overwrite existing files, true otherwise.
	 */
	@Override
	public boolean performFinish()
	{
		try {
			return performFinishUnsafe();
		} catch (IOException e) {
            log.severe("Couldn't create the output folder.", e);
		} catch (InvocationTargetException e) {
            log.severe("An error occurred during the export.", e);
		} catch (InterruptedException e) {
			log.info("Export was aborted.", e);
		} catch (Exception e) {
            log.severe("Unknown error.", e);
		}
		// The wizard closes after a failed or aborted export as well. The failure appears only in
		// the log.
		return true;
	}

	/**
	 * Runs the export with the settings of the wizard page.
	 * 
	 * @return false if the user declined to overwrite existing files, true otherwise.
	 */
	private boolean performFinishUnsafe() throws IOException, InvocationTargetException, InterruptedException
	{
		final File[][] outputFiles = page.getOutputPaths(layers);

		// Returning false keeps the wizard open, so the user can change the paths.
		if (!validateOverwrite(outputFiles))
			return false;

		// Settings are read here, before the operation is forked, so the worker thread never
		// accesses the page.
		final Maps maps = page.getMaps();
		final SceneType sceneType = page.getSceneType();
		final float verticalOffset = page.getVerticalOffset();

		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				// The exporter calls the monitor unconditionally, so null is replaced by a no-op
				// monitor.
				if (monitor == null)
					monitor = new NullProgressMonitor();

				new InnerExporter(layers, maps, sceneType, verticalOffset).export(outputFiles, monitor);
			}
		};

		// The operation is forked and cancelable. A cancel reaches the exporter through
		// monitor.isCanceled().
		getContainer().run(true, true, op);

		return true;
	}

	private boolean validateOverwrite(File[][] files)
	{
		ArrayList<String> alreadyExistingFiles = new ArrayList<String>();
		for (File[] ff : files)
			for (File f : ff)
				if (f.exists()) {
					// Only file names are collected, so the dialog lists names without folders.
					alreadyExistingFiles.add(f.getName());
				}

		if (alreadyExistingFiles.size() == 0)
			return true;

		if (userWantsOverwrite(alreadyExistingFiles))
			return true;

		return false;
	}

	/**
	 * Opens a dialog asking the user whether the given files should be overwritten.
	 * @param alreadyExistingFiles the file names to ask for
	 * @return true to overwrite, false to cancel the export
	 */
	private boolean userWantsOverwrite(ArrayList<String> alreadyExistingFiles)
	{
		return FileSaveDialogs.replaceDialog(getShell(), alreadyExistingFiles.toArray(new String[0]));
	}

	@Override
	public final boolean needsProgressMonitor()
	{
		return true;
	}

	/**
	 * Returns the PixmapLayers contained in a list.
	 */
	private static List<CEFunctionAttributeLayer> filterPixmapLayers(Collection<?> sources)
	{
		List<CEFunctionAttributeLayer> layers = new ArrayList<>();
		for (Object obj : sources) {
			if (obj instanceof CEFunctionAttributeLayer) {
				CEFunctionAttributeLayer layer = (CEFunctionAttributeLayer) obj;
				if (layer.getFunctionAttribute() instanceof PixmapAttribute) {
					layers.add(layer);
				}
			}
		}
		return layers;
	}

	/**
	 * Responsible for the actual export.
	 */
	private static class InnerExporter
	{
		/** List of layers to export. */
		private final List<CEFunctionAttributeLayer> layers;
		/** The setting to indicate which maps should be exported. */
		private final Maps maps;
		/** The setting for the local or global export. */
		private final SceneType sceneType;
		/** Vertical offset specified by the user */
		private final float verticalOffset;

		private static MessageFormat TASK_TEMPLATE = new MessageFormat(I18N.WRITING_TPK.value() + " {0}/{1} ({2} - {3})");
		private int totalPackages = 0;
		private int exportId = 1;

		/**
		 * Creates a new exporter
		 * 
		 * @param layers
		 *            List of layers to export
		 * @param maps
		 *            the setting to indicate which maps should be exported
		 * @param sceneType
		 *            the setting for the local or global export
		 * @param verticalOffset
		 *            the offset in unit of the scene CS
		 */
		public InnerExporter(List<CEFunctionAttributeLayer> layers, Maps maps, SceneType sceneType, float verticalOffset)
		{
			this.layers = layers;
			this.maps = maps;
			this.sceneType = sceneType;
			this.verticalOffset = verticalOffset;
		}

		/**
		 * Exports the given layers to a tile package file each.
		 * 
		 * @param files
		 *            The paths for the tile packages, one array of map files per layer
		 * @param monitor
		 *            the progress monitor
		 */
		public void export(File[][] files, IProgressMonitor monitor)
		{
			// files holds one array per layer, in the same order as layers.
			assert (layers.size() == files.length);

			// for correct status text
			totalPackages = Stream.of(files).mapToInt(f -> f.length).sum();

			monitor.beginTask(I18N.PREPARING_THE_TPK_EXPORT.value(), totalPackages);

			// Cancellation is checked only between packages, so a package already being written
			// runs to its end before the loop stops.
			for (int i = 0; i < files.length && !monitor.isCanceled(); ++i) {
				exportTerrain(layers.get(i), files[i], monitor);
			}
		}

		/**
		 * Maps the given layer with each map given in this class.
		 * 
		 * @param layer
		 *            The layer to map.
		 * @param files
		 *            the paths for all maps of this terrain
		 * @param monitor
		 *            The progress monitor.
		 */
		private void exportTerrain(CEFunctionAttributeLayer layer, File[] files, IProgressMonitor monitor)
		{
			for (int m = 0; m < files.length && !monitor.isCanceled(); ++m) {
				// The first file of a layer gets the basemap only when maps.doBasemap is set;
				// every other file, or every file when it is not set, is written as elevation. The
				// page must order each layer's paths to match.
				exportTpk(layer, files[m], maps.doBasemap && m == 0 ? Maps.BASEMAP : Maps.ELEVATION, monitor);
			}
		}

		/**
		 * @param layer
		 *            The layer to map.
		 * @param file
		 *            the output path of the map to write
		 * @param map
		 *            The map to use.
		 * @param monitor
		 *            The progress monitor.
		 */
		private void exportTpk(CEFunctionAttributeLayer layer, File file, Maps map, IProgressMonitor monitor)
		{
			// exportId is never reset, so the status reads 1/6, 2/6 and so on across all layers.
			// An exporter instance therefore serves a single export run.
			final String taskName = TASK_TEMPLATE.format(new Object[] {
					exportId++, totalPackages, layer.getLabel(), (map == Maps.BASEMAP ? I18N.BASEMAP.value() : I18N.ELEVATION.value()) });
			// The package's single parent unit is split into 10: 1 for preparing the layer info
			// and 9 for writing the tiles.
			final IProgressMonitor layerMonitor = new SubProgressMonitor(monitor, 1);

			layerMonitor.beginTask(taskName + " - " + I18N.PREPARING_DATA.value(), 10);
			// Errors are logged per package and not rethrown, so one failing package does not stop
			// the remaining packages.
			try {
				// Only the first layer info returned for this layer and map is exported.
				LayerInfo layerInfo = TilePackageExporter.getLayerInfos(layer, verticalOffset, map, sceneType).get(0);
				SWTUtilities.workedAndRedraw(layerMonitor, 1);

				ITilePackageWriter writer = new ZipTpkWriter(file);
				TilePackageExporter.exportLayer(layerInfo, writer, sceneType, taskName, new SubProgressMonitor(layerMonitor, 9));
				writer.close();

				layerMonitor.done();
			} catch (IOException e) {
                log.severe("Couldn't write to file '" + file.toString() + "'.", e);
			} catch (ProjectionException e) {
                log.severe("Couldn't reproject the map.", e);
			} catch (IllegalStateException e) {
                log.severe("Some internal error occurred.", e);
			} catch (Exception e) {
				log.severe("Some unknown error occurred.", e);
			}
		}
	}
}
