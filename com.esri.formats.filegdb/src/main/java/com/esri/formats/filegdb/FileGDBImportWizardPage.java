/*
 * Builds a wizard page that opens a FileGeodatabase directory, lists its datasets in a checkable
 * inspector and checks the chosen ones before import. createControlInternal lays out the widgets
 * and registers updaters on parameter adapters. dialogChanged runs after each change: it opens a
 * reader through read when the path differs from previousFile, then calls validate. The current
 * reader is kept in no field: getReader fetches it from the inspector's FileGDBInspector adapter,
 * and setReader and tryCloseLastDatabaseReader change it by setting the inspector's input.
 * validate and read work inside progress dialogs and pass results out through one-element arrays.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.ceui.wizards.CELayerImportWizardPage;
import com.procedural.ceui.wizards.LayerImportUtilities;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.rcp.Log;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * UI to ingest a FileGeodatabase thru the ImportWizard.
 */
public class FileGDBImportWizardPage extends
		CELayerImportWizardPage<FileGDBImportParameters> implements
		IFileGDBThread {

	private static final Log LOG = com.procedural.ceui.Activator.getDefault().log;

	/**
	 * Last geodatabase opened with success; dialogChanged compares its absolute path with the
	 * chosen file to decide whether to open it again.
	 */
	private XFile previousFile;
	private final Managed<Inspector> databaseInspector = new Managed<Inspector>();
	private final Managed<Button> checkAllUI = new Managed<Button>();
	private final Managed<Button> uncheckAllUI = new Managed<Button>();
	/**
	 * Assigned in createControlInternal and changed by selectionQueryEnabler, which hides the
	 * envelope panel by setting its exclude flag and packing again.
	 */
	private GridData impEnvLayoutData;

	public FileGDBImportWizardPage(String pageName, String pageTitle,
			ImageDescriptor descriptor, FileGDBImportParameters params) {
		// The superclass gets the fixed title "FileGeodatabase"; pageTitle is not passed on.
		super(pageName, "FileGeodatabase", descriptor, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void createControlInternal(Composite container) {
		// Spans all 3 grid columns and grows both ways, with a floor of 400 by 128 so the dataset
		// list stays usable in a small dialog.
		databaseInspector.set(new Inspector(container, SWT.BORDER, null));
		GridData inspectorLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		inspectorLayoutData.minimumWidth = 400;
		inspectorLayoutData.minimumHeight = 128;
		databaseInspector.get().setLayoutData(inspectorLayoutData);
		databaseInspector.get().setEnabled(true);

		checkAllUI.set(new Button(container, SWT.PUSH));
		checkAllUI.get().setText(I18N.SELECT_ALL_DATASETS.value());
		checkAllUI.get().setLayoutData(
				new GridData(GridData.BEGINNING, SWT.DEFAULT, false, false,
						1, 1));
		// Checks every dataset, then runs dialogChanged so validation and the option states match
		// the new selection before the wizard buttons refresh.
		checkAllUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				getFileGDBAdapter(databaseInspector.get()).selectAll(true);
				dialogChanged();
				getContainer().updateButtons();
			}
		});

		uncheckAllUI.set(new Button(container, SWT.PUSH));
		uncheckAllUI.get().setText(I18N.DESELECT_ALL_DATASETS.value());
		uncheckAllUI.get().setLayoutData(
				new GridData(GridData.BEGINNING, SWT.DEFAULT, true, false,
						1, 1));
		uncheckAllUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				getFileGDBAdapter(databaseInspector.get()).selectAll(false);
				dialogChanged();
				getContainer().updateButtons();
			}
		});

		// Changes to these options only refresh the wizard buttons; relationships also run
		// dialogChanged, and the envelope toggle shows or hides the envelope panel. Any listener
		// added here must also be removed in the dispose listener below.
		params.getFieldInfo("Run Generate Bridges Tool after Import")
				.getAdapter().register(buttonUpdater);
		params.getFieldInfo("Run Simplify Graph Tool after Import")
				.getAdapter().register(buttonUpdater);
		params.getFieldInfo("Run Graph Cleanup Tool after Import").getAdapter()
				.register(buttonUpdater);
		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_ATTRIBUTES).getAdapter()
				.register(buttonUpdater);
		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS)
				.getAdapter().register(validatingButtonUpdater);

		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_TEXTURES).getAdapter().register(
				buttonUpdater);
		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE)
				.getAdapter().register(selectionQueryEnabler);

		// Removes the same updaters from the same adapters when the parameter inspector is
		// disposed, so they no longer call into this page.
		inspectorUI.get().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				params.getFieldInfo("Run Generate Bridges Tool after Import")
						.getAdapter().unregister(buttonUpdater);
				params.getFieldInfo("Run Simplify Graph Tool after Import")
						.getAdapter().unregister(buttonUpdater);
				params.getFieldInfo("Run Graph Cleanup Tool after Import")
						.getAdapter().unregister(buttonUpdater);
				params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_ATTRIBUTES).getAdapter()
						.unregister(buttonUpdater);
				params
						.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS)
						.getAdapter().unregister(validatingButtonUpdater);
				params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_TEXTURES).getAdapter()
						.unregister(buttonUpdater);
				params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE)
						.getAdapter().unregister(selectionQueryEnabler);
			}
		});

		// Create query GUI.
		Composite impEnvComposite = new Composite(container, SWT.NONE);
		impEnvComposite.setLayout(new GridLayout(2, false));
		ObjectAdapterFactory.createInputFields(impEnvComposite, params
				.getImportEnvelope());
		impEnvComposite.pack();
		Point minSz = impEnvComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Sized to the packed panel's natural height; it starts excluded from layout unless the
		// use-envelope option is already on.
		impEnvLayoutData = new GridData(SWT.FILL, SWT.END, true, true, 3, 1);
		impEnvLayoutData.minimumHeight = minSz.y;
		impEnvLayoutData.exclude = !LayerImportUtilities.getBoolean(
				this.params, FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, false);
		impEnvComposite.setLayoutData(impEnvLayoutData);

		// Reorders the new widgets before the inherited parameter inspector so the grid places
		// them above it.
		databaseInspector.get().moveAbove(inspectorUI.get());
		checkAllUI.get().moveAbove(inspectorUI.get());
		uncheckAllUI.get().moveAbove(inspectorUI.get());

		// Nothing but the file input can be used until dialogChanged has opened and validated a
		// database.
		enableAllOptions(false);
	}

	private IUpdater buttonUpdater = new IUpdater() {
		public void redraw(AbstractAdapter<?> abstractAdapter) {
			getContainer().updateButtons();
		}
	};
	private IUpdater validatingButtonUpdater = new IUpdater() {
		public void redraw(AbstractAdapter<?> abstractAdapter) {
			dialogChanged();
			getContainer().updateButtons();
		}
	};
	/**
	 * Reads the use-envelope flag with false as default, turns the envelope fields on or off, and
	 * repacks the parent so the panel's space is taken or given back.
	 */
	private IUpdater selectionQueryEnabler = new IUpdater() {
		public void redraw(AbstractAdapter<?> abstractAdapter) {
			boolean isOn = LayerImportUtilities.getBoolean(params,
					FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, false);
			params.getImportEnvelope().setEnabledAll(isOn);
			params.getImportEnvelope().setVisibleAll(isOn);
			impEnvLayoutData.exclude = !isOn;
			inspectorUI.get().getParent().pack();
		}
	};

	/** Called whenever something changes in the UI. */
	@SuppressWarnings("unchecked")
	protected void dialogChanged() {
		// Starts from a state in which the page is not complete and all options are off, so each
		// early return leaves the page blocked.
		setMessage(null);
		setErrorMessage(null);
		setPageComplete(false);

		enableAllOptions(false);
		params.getImportEnvelope().reset(null);

		UIDatabaseReader reader = getReader();
		XFile file = getFile();

		// No previous file counts as a change. Example: previousFile /data/a.gdb with /data/a.gdb
		// chosen again and a reader present keeps the open reader and skips read.
		boolean readerChanged = previousFile != null ? !file.getAbsolutePath()
				.equals(previousFile.getAbsolutePath()) : true;

		if (readerChanged || reader == null) {
			// Closes the old reader first; read asserts that no reader is set.
			tryCloseLastDatabaseReader();
			reader = null;

			boolean isDirectory = file.isDirectory();
			boolean fileExtensionOk = TextUtilities.hasFileExtension(file
					.getFile(), new String[] { ".gdb" });

			// Only a directory whose name ends in .gdb is opened; anything else reports a fatal
			// issue and leaves reader null.
			if (isDirectory) {
				if (fileExtensionOk) {
					reader = read(file);
					if (reader != null) {
						// A new reader starts with reset state and selectable datasets before it
						// becomes the inspector's input.
						reader.resetState();
						reader.setSelectable(true);
						setReader(reader);
						previousFile = file;
					}
				} else {
					reportInputValidationError(new FatalValidationIssue(
							I18N.FILEGEODATABASE_DIRECTORY_MUST_END_WITH_IGeodatabase_GDB_EXT.value(".gdb")));
				}
			} else {
				reportInputValidationError(new FatalValidationIssue(
						I18N.SELECTED_FILE_INPUT_IS_NOT_A_DIRECTORY_OR_DOES_NOT_EXIST.value()));
			}
		}
		if (reader == null) {
			return;
		}

		// When validation fails, only the select and deselect buttons are enabled again, so the
		// user can change the dataset choice and trigger a new run.
		if (!validate()) {
			checkAllUI.get().setEnabled(true);
			uncheckAllUI.get().setEnabled(true);
			return;
		}

		getFileGDBAdapter(databaseInspector.get()).refresh();

		// The envelope is reset to the reader only after validation has passed.
		params.getImportEnvelope().reset(getReader());

		boolean hasRelationshipClasses = false;
		boolean hasPolylines = false;
		// Polylines count only in active datasets, but a relationship class counts whether or not
		// it is active.
		for (IDatasetReader r : reader.getDatasetReaders()) {
			if (reader.isActive(r)) {
				if (r.getGeometryType() == IShapeBuffer.GeometryType.esriGeometryPolyline) {
					hasPolylines = true;
				}
			}
			if (r.getType() == IGeodatabase.DatasetType.REL_CLASS) {
				hasRelationshipClasses = true;
			}
		}

		checkAllUI.get().setEnabled(true);
		uncheckAllUI.get().setEnabled(true);

		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_ATTRIBUTES).getAdapter()
				.setEnabled(true);

		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS)
				.getAdapter().setEnabled(hasRelationshipClasses);

		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_TEXTURES).getAdapter().setEnabled(true);

		params.getFieldInfo(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE)
				.getAdapter().setEnabled(true);

		boolean isOn = LayerImportUtilities.getBoolean(params,
				FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, false);
		params.getImportEnvelope().setEnabledAll(isOn);
		params.getImportEnvelope().setVisibleAll(isOn);

		// The graph options are enabled only when an active polyline dataset exists.
		for (String paramToEnable : FileGDBImportParameters.GRAPH_PARAMS) {
			params.getFieldInfo(paramToEnable).getAdapter().setEnabled(
					hasPolylines);
		}

		setPageComplete(true); // OK
	}

	/** Performs heavier input validation. */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean validate() {
		// One-element arrays let the anonymous runnable hand results back to this method.
		final ValidationIssue[] issueWrapper = new ValidationIssue[1];

		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			reportInputValidationError(new FatalValidationIssue(
					I18N.PLEASE_OPEN_A_SCENE_BEFORE.value()));
			return false;
		}

		// A scene without a coordinate system takes one from the datasets below.
		final CoordSys[] sceneCS = { model.getSceneCS() };

		final List<String> pyDatasetFilter = (List<String>) params.get(FileGDBImportParameters.IMPORT_PARAM_PY_DATASET_FILTER);

		try {
			runBlocking(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						UIDatabaseReader dbReader = getReader();

						monitor.beginTask(I18N.ANALYZING_dbReader_getName.value(dbReader.getName()),
								IProgressMonitor.UNKNOWN);

						// use dataset filter if one is set
						if (pyDatasetFilter != null) {
							// A dataset path list in the parameters overrides the user's choice:
							// each dataset is selected only when its path is in the list.
							for (IDatasetReader r : dbReader.getDatasetReaders()) {
								dbReader.setSelected(r, pyDatasetFilter.contains(r.getPath()));
							}
						}

						// check if at least one dataset is selected
						if (dbReader.countActiveDatasets() == 0) {
							issueWrapper[0] = new FatalValidationIssue(
									I18N.PLEASE_SELECT_AT_LEAST_ONE_DATASET_TO_IMPORT.value());
							return;
						}

						monitor.subTask(I18N.VERIFYING_COORDINATE_SYSTEM.value());
						if (sceneCS[0] == null) {
							// The loop does not stop early, so sceneCS ends with the coordinate
							// system of the last active dataset.
							for (IDatasetReader r : dbReader
									.getDatasetReaders()) {
								if (!dbReader.isActive(r)) {
									continue;
								}
								sceneCS[0] = r.getCoordSys();
							}
						}

						monitor.subTask(I18N.VALIDATING_SPATIAL_EXTENT.value());

						// The check starts from the box of the scene's objects plus every terrain
						// layer, so the limit applies to the scene and the new data together.
						C3DBoundingBox selectedBBox = new C3DBoundingBox(model
								.getC3DObjectSet().getBoundingBox());
						for (CELayer l : model.getLayers()) {
							if (l instanceof IC3DTerrain) {
								IC3DTerrain t = (IC3DTerrain) l;
								selectedBBox.add(t.getBoundingBox());
							}
						}

						try {
							for (IDatasetReader r : dbReader.getDatasetReaders()) {
								if (!dbReader.isActive(r)) {
									continue;
								}
								C3DBoundingBox bbox = r.getBoundingBox();
								// Takes the two corners from ext indices 0,1 and 3,4 and the
								// heights from 2 and 5. Heights are dropped when either is NaN,
								// and each box is projected into the scene system and then into
								// render coordinates before it is added.
								double[] pts = new double[] { bbox.ext[0],
										bbox.ext[1], bbox.ext[3], bbox.ext[4] };
								double[] zs = new double[] { bbox.ext[2],
										bbox.ext[5] };
								if (Double.isNaN(zs[0]) || Double.isNaN(zs[1])) {
									zs = null;
								}
								double[] worldPts = CEAbstractLayerImporterWithCleanup.toWorld(pts, zs, r
										.getCoordSys(), sceneCS[0]);
								double[] renderPts = model.getOrigin().wc2render(
										worldPts);
								selectedBBox.add(renderPts);
							}
						} catch (ProjectionException e) {
							issueWrapper[0] = new FatalValidationIssue(
									I18N.UNABLE_TO_VALIDATE_SPATIAL_EXTENT.value(), e);
							return;
						}
						if (!selectedBBox.isValid()) {
							issueWrapper[0] = new FatalValidationIssue(
									I18N.THE_EXTENT_OF_THE_SELECTED_DATASETS_IS_NOT_VALID.value(selectedBBox));
							return;
						}
						// Fails when the combined box is too large by C3DOrigin's test; the
						// message shows the box extent.
						if (C3DOrigin.isBBoxTooLarge(selectedBBox)) {
							issueWrapper[0] = new FatalValidationIssue(
									I18N.THE_COMBINED_EXTENT_IS_TOO_LARGE.value(selectedBBox.getExtent()));
							return;
						}

						// enable datasets that passed the tests
						for (IDatasetReader r : dbReader.getDatasetReaders()) {
							dbReader.setEnabled(r, true);
						}

					} finally {
						monitor.done();
					}
				}
			});
		} catch (Exception e) {
			// A failure of the progress run itself only logs and blocks the page; no issue is
			// shown.
			LOG.severe("Internal import framework error (please report).", e); //$NON-NLS-1$
			return false;
		}

		if (issueWrapper[0] != null) {
			reportInputValidationError(issueWrapper[0]);
			// Each issue set in this method is fatal, so any reported issue makes validation fail.
			return !(issueWrapper[0] instanceof FatalValidationIssue);
		}

		return true;
	}

	/**
	 * Closing the reader on cancel releases the database, which would otherwise stay open after
	 * the wizard closes.
	 */
	public void performCancel() {
		tryCloseLastDatabaseReader();
	}

	@Override
	protected boolean putAttr() {
		// Passes the open reader to the import through the parameters; this always succeeds.
		params.put(FileGDBImportParameters.IMPORT_PARAM_DATASET_READER, getReader());
		return true;
	}

	/**
	 * Attempts to read a geodatabase.
	 * 
	 * @param gdb
	 *            the file geodatabase.
	 * @return null if failed to read.
	 */
	private UIDatabaseReader read(final XFile gdb) {
		assert getReader() == null;

		final UIDatabaseReader[] readerWrapper = new UIDatabaseReader[1];
		final ValidationIssue[] issueWrapper = new ValidationIssue[1];

		try {
			// Opens the database in a forked, non-cancelable progress dialog; the reader or the
			// error comes back through the arrays.
			new ProgressMonitorDialog(getShell()).run(true, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							monitor.beginTask(I18N.READING_DATABASE_gdb_getName.value(gdb.getName()),
									IProgressMonitor.UNKNOWN);
							try {
								readerWrapper[0] = UIDatabaseReader.create(gdb);
							} catch (GeodatabaseException e) {
								issueWrapper[0] = new FatalValidationIssue(
										I18N.COULD_NOT_OPEN_DATABASE.value(gdb, e.getMessage()), e);
								return;
							} finally {
								monitor.done();
							}
						}
					});
		} catch (Exception e) {
			LOG.severe("Internal import framework error (please report).", e); //$NON-NLS-1$
			return null;
		}

		// On an open error the issue is shown and the null reader in readerWrapper is returned, so
		// the caller keeps no reader.
		if (issueWrapper[0] != null)
			reportInputValidationError(issueWrapper[0]);

		return readerWrapper[0];
	}

	/**
	 * Sets the enabled state of every parameter adapter except the one for the key "File", plus
	 * both select buttons and all envelope fields.
	 */
	private void enableAllOptions(boolean v) {
		for (String key : params.keySet()) {
			if ("File".equals(key))
				continue;
			AbstractAdapter<?> adapter = params.getFieldInfo(key).getAdapter();
			if (adapter != null) {
				adapter.setEnabled(v);
			}
		}
		checkAllUI.get().setEnabled(v);
		uncheckAllUI.get().setEnabled(v);
		params.getImportEnvelope().setEnabledAll(v);
	}

	// Get the currently set FileGDBInspector by retrieving it from the
	// inspector's adapter array
	private FileGDBInspector getFileGDBAdapter(Inspector inspector) {
		// Returns the first adapter of type FileGDBInspector, or null when the inspector has no
		// input of that kind.
		for (Object adapter : inspector.getCurrentAdapters()) {
			if (adapter instanceof FileGDBInspector) {
				return (FileGDBInspector) adapter;
			}
		}
		return null;
	}

	/**
	 * Null when no database is loaded; callers use this null test as the "no reader" state.
	 */
	private UIDatabaseReader getReader() {
		FileGDBInspector adapter = getFileGDBAdapter(databaseInspector.get());
		if (adapter != null) {
			return adapter.getDatabaseReader();
		}
		return null;
	}

	private void setReader(UIDatabaseReader reader) {
		databaseInspector.get().setInput(reader);
		// Each checkbox change in the dataset list runs dialogChanged again and then refreshes the
		// wizard buttons.
		getFileGDBAdapter(databaseInspector.get()).addStateChangedListener(
				new ICheckStateListener() {
					public void checkStateChanged(CheckStateChangedEvent event) {
						dialogChanged();
						getContainer().updateButtons();
					}
				});
	}

	/** Disposes the last database, if any. */
	private void tryCloseLastDatabaseReader() {
		UIDatabaseReader reader = getReader();
		if (reader != null) {
			try {
				// An error while destroying the reader is ignored; the finally block still clears
				// the inspector input, so getReader no longer finds the old reader.
				DatabaseFactory.get().destroy(reader);
			} catch (GeodatabaseException e) {
				// Don't care.
			} finally {
				databaseInspector.get().setInput(null);
			}
		}
	}

}
