/*
 * Wizard page that collects the settings for a mobile scene package export (the workspace output
 * file, whether to export the selection or the complete scene, and a global or local scene
 * environment) and hands them to the exporter through the SettingsProvider getters. The three
 * fields are registered with a PreferenceManager in the constructor. Their saved values are loaded
 * once createControl has built the widgets. Each text edit or toolbar click runs dialogChanged,
 * which validates the path and the current model, shows error and information messages, and saves
 * the fields only when there is no error. The getters read the current widget state, so they
 * depend on createControl having run.
 */
package com.esri.formats.mspk;

import com.esri.formats.mspk.MobileScenePackageExporter.SettingsProvider;
import com.esri.formats.mspk.SceneLayoutConversion.ExportSource;
import com.esri.formats.tpk.PreferenceManager;
import com.esri.formats.tpk.PreferenceManager.DefaultedManagedText;
import com.esri.formats.tpk.PreferenceManager.DefaultedManagedToolBar;
import com.esri.formats.tpk.TilePackageExporter;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.zrh.util.filesystem.Paths;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModel.UserDoesntWantACoordinateSystemException;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CESelectionProvider;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;

import org.corebounce.caf.ControlDecorations;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.EnumToolBar;
import org.corebounce.ui.EnumToolBar.EnumProvider;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for exporting a mobile scene package
 */
public class MobileScenePackageExportWizardPage extends WizardPage implements SettingsProvider {
	
	private static final String EXT = MobileScenePackageExporter.MSPK_FILE_EXT;
	/**
	 * Keys under which the preference manager keeps the last file name, export source and scene
	 * environment; fillPreferencesMap pairs each with its widget and default.
	 */
	private static final String PS_EXPORT_FILENAME = "filename";
	private static final String PS_SOURCE = "source";
	private static final String PS_SCENE_ENVIRONMENT= "sceneEnvironment";
	
	/**
	 * Holders exist before their widgets, so the preference manager can be given them in the
	 * constructor and the widget rows fill them later in setupUIFields.
	 */
	private Managed<Button> outputFileButtonUI = new Managed<>();
	private Managed<Text> outputFileTextUI = new Managed<>();
    private Managed<EnumToolBar<ExportSource>> sourceToolbarUI = new Managed<>();
    private Managed<EnumToolBar<SceneType>> sceneTypeToolbarUI = new Managed<>();
	/**
	 * getClass().toString() yields "class " plus the fully qualified name, so the preference store
	 * is keyed per concrete class.
	 */
	private final PreferenceManager preferenceManager = new PreferenceManager(getClass().toString());
	/**
	 * Kept for getSceneLayout, which passes it to SceneLayoutConversion together with the chosen
	 * source.
	 */
	private IStructuredSelection selection;
	
	
	/**
	 * Creates a new instance of a {@link MobileScenePackageExportWizardPage}.
	 * @param selection The selection, or an empty selection 
	 */
	protected MobileScenePackageExportWizardPage(IStructuredSelection selection) {
		super(I18N.MOBILE_SCENE_PACKAGE_EXPORT.value(), I18N.EXPORT_SCENE_AS_A_MOBILE_SCENE_PACKAGE.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.MSPK));
		this.selection = selection;
		// Runs in the constructor, so the default file name is derived from the editor that is
		// current when the wizard opens, not when the page is shown.
		fillPreferencesMap();
	}
	
	
	private void fillPreferencesMap() {
		preferenceManager.addPreference(PS_EXPORT_FILENAME, new DefaultedManagedText(outputFileTextUI, getDefaultFilename()));
		// Toolbar defaults are stored as enum ordinals, matching how the getters index values();
		// reordering ExportSource or SceneType would change what saved preferences mean.
		preferenceManager.addPreference(PS_SOURCE, new DefaultedManagedToolBar(sourceToolbarUI, ExportSource.SELECTION.ordinal()));
		preferenceManager.addPreference(PS_SCENE_ENVIRONMENT, new DefaultedManagedToolBar(sceneTypeToolbarUI, SceneType.GLOBAL.ordinal()));
	}


	@Override
	public void createControl(Composite parent) {
		Composite container = createContainer(parent);
		setupUIFields(container);
		setControl(container);
		// Validates once after setControl, because the listener ignores every event fired while
		// the widgets were being built and filled from preferences.
		dialogChanged();
	}
	
	
	private Composite createContainer(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		// Three columns; the spacer labels below span all three to leave a blank row between
		// sections.
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		container.setLayout(layout);
		return container;
	}
	
	
	private void setupUIFields(Composite composite) {
		DialogChangedModifyListener listener = new DialogChangedModifyListener();
		WizardUtilities.setupWizardRow(composite, I18N.OUTPUT_FILE.value(), outputFileTextUI, listener, outputFileButtonUI, ControlDecorations.BROWSE, new BrowseHandler());
		new Label(composite, SWT.NONE).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 3, 1));
		WizardUtilities.setupEnumToolbarRow(I18N.EXPORT_CONTENT.value(), composite, sourceToolbarUI, new ExportSourceEnumProvider(), listener);
		new Label(composite, SWT.NONE).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 3, 1));
		WizardUtilities.setupEnumToolbarRow(com.esri.formats.tpk.I18N.SCENE_ENVIRONMENT.value(), composite, sceneTypeToolbarUI, new SceneTypeEnumProvider(), listener);
		// Must come after the rows are built so the holders point at real widgets; the change
		// events this triggers are dropped because isControlCreated is still false here.
		preferenceManager.loadFieldsFromPreferences();
	}
	

	/**
	 * Gets a selection provider.
	 * @return the selection provider
	 */
	private static CESelectionProvider getSelectionProvider() {
		// One-element array lets the anonymous Runnable hand a value back; Exec.SYNC waits for the
		// SWT domain to run it, so result[0] is set before it is read.
		final CESelectionProvider[] result = new CESelectionProvider[1];
	    ExecDomain.SWT.schedule(new Runnable() {
			@Override
			public void run() {
				CEModel currentModel = CEModelProvider.getDefault().getCurrentModel();
				result[0] = currentModel.getSelectionProvider();
			}
		}, Exec.SYNC);
		return result[0];
	}
	
	
	private String getTranslation(String name) {
		// Enum.valueOf throws IllegalArgumentException if I18N has no constant with that name, so
		// every ExportSource and SceneType constant needs a same-named I18N entry.
		return Enum.valueOf(I18N.class, name).value();
	}
	
	
	private static String getDefaultFilename() {
		CEModelEditor currentCEEditor = CEModelEditor.getCurrentCEEditor();
		if (currentCEEditor == null) {
			return "/scene." + EXT;
		}
		IContainer container = CEProjectFolders.getContainer(CEFolder.DATA, currentCEEditor, false);
		String editorName = currentCEEditor.toString();
		// Drops the text after the last dot of the editor name, e.g. "city.cej" becomes "city",
		// giving "<data folder path>/city." followed by EXT.
		String baseName = editorName.substring(0, editorName.lastIndexOf("."));
		return container.getFullPath().toString() + '/' + baseName + '.' + EXT;
	}
	
	
	@Override
	public File getOutputFile() {
		// The text holds a workspace path; it is resolved to a resource and then to its location
		// on disk.
		IResource resource = WorkspaceResources.toIResource(getFileName(), false);
		return resource.getLocation().toFile();
	}
	
	
	void setOutputFile(File file) throws ExecutionException {
		IFile[] files = WorkspaceResources.toIFile(file);
		// An absolute file may map to several workspace files; the first one's workspace path is
		// written into the text field.
		if (files.length == 0) throw new ExecutionException("The export path is not in the workspace. Interactive export is not possible.");
		outputFileTextUI.get().setText(files[0].getFullPath().toString());
	}
	
	
	private String getFileName() {
		return outputFileTextUI.get().getText();
	}


	@Override
	public SceneType getSceneType() {
		// The toolbar's selected index is used directly as the enum ordinal, so its entries must
		// be in values() order.
		return SceneType.values()[sceneTypeToolbarUI.get().getSelected()];
	}
	

	void setSceneType(SceneType type) {
		sceneTypeToolbarUI.get().setSelected(type.ordinal());
	}


	@Override
	public SceneLayoutConversion getSceneLayout() {
		ExportSource source = ExportSource.values()[sourceToolbarUI.get().getSelected()];
		return new SceneLayoutConversion(source, selection);
	}


	/**
	 * Fixes the export source to the selection.
	 */
	void fixExportSourceToSelection() {
		// SELECTION is enabled before it is selected because ExportSourceEnumProvider may have
		// disabled it; disabling COMPLETE_SCENE afterwards stops the user switching back.
		sourceToolbarUI.get().setEnabled(ExportSource.SELECTION.ordinal(), true);
		sourceToolbarUI.get().setSelected(ExportSource.SELECTION.ordinal());
		sourceToolbarUI.get().setEnabled(ExportSource.COMPLETE_SCENE.ordinal(), false);
	}


	private void dialogChanged() {
		validate();
		// Saving only error-free states means an invalid path is never remembered; information
		// messages do not block saving.
		if (getErrorMessage() == null) {
			preferenceManager.storeFieldsToPreferences();
		}
	}


	private void validate() {
		// Errors block the page; messages are only informational.
		StringBuilder errors = new StringBuilder(), messages = new StringBuilder();
		validate(getFileName(), errors, messages);
		updateStatus(errors.toString(), messages.toString());
	}


	private void validate(String fileName, StringBuilder errors, StringBuilder messages) {
		// validate the file name
		if (!Paths.isValidPath(fileName)) {
			errors.append(I18N.THE_SPECIFIED_FILE_PATH_IS_NOT_VALID_.value());
			// Each early return skips the later checks, which need a workspace file; the remaining
			// checks all run and append their texts without a separator.
			return;
		}

		// extract folder and file from the filename
		IFile file = WorkspaceResources.toIFile(fileName, false);

		// is it in the workspace ?
		if (file == null || !file.getProject().exists()) {
			errors.append(I18N.THE_SPECIFIED_FILE_IS_NOT_IN_YOUR_WORKSPACE_.value());
			return;
		}
		
		IFolder folder = WorkspaceResources.toIFolder(fileName, true);
		if (folder != null) {
			// The path names an existing folder rather than a file.
			errors.append(I18N.THE_SPECIFIED_PATH_IS_A_FOLDER_.value());
			return;
		}

		// is there a file name
		if (file.getName().lastIndexOf('.') == 0) {
			// A last dot at index 0 means no base name: ".mspk" gives 0 and fails, "a.mspk" gives
			// 1 and passes.
			errors.append(I18N.PLEASE_ENTER_A_FILE_NAME_.value());
		}

		// check the file extension
		if (! EXT.equals(file.getFileExtension())) {
			// getFileExtension is the text after the last dot and equals is case-sensitive, so an
			// upper-case variant of EXT is rejected.
			errors.append(I18N.THE_SPECIFIED_FILE_EXTENSION_DOES_NOT_MATCH_A_MOBILE_SCENE_PACKAGE.value(EXT));
		}

		try {
			CEModel currentModel = CEModelProvider.getDefault().getCurrentModel();
			assert currentModel != null;
			// Called only for its exception; the returned coordinate system is discarded.
			currentModel.getSceneCS(null);
		} catch (UserDoesntWantACoordinateSystemException e) {
			errors.append(I18N.A_COORDINATE_SYSTEM_NEEDS_TO_BE_SET_TO_EXPORT_A_MOBILE_SCENE_PACKAGE_.value());
		}
		
		// inform the user about the pending creation of a folder
		if (!file.getParent().exists()) {
			// A missing parent folder is not an error, only a notice.
			messages.append(I18N.THE_SPECIFIED_FOLDER_DOESN_T_EXIST_IT_WILL_BE_CREATED_.value());
		}

		if (file.exists()) {
			// An existing file only triggers a notice, so overwriting stays allowed.
			messages.append(I18N.THE_SPECIFIED_FILE_ALREADY_EXIST_.value());
		}
	}


	private void updateStatus(String error, String message) {
		// Empty buffers become null so the error and message areas are cleared.
		String errorText = error.length() > 0 ? error : null;
		setMessage(message.length() > 0 ? message : null, IMessageProvider.INFORMATION);
		WizardUtilities.updateStatus(this, errorText);
	}
	
	
	private final class ExportSourceEnumProvider extends MspkEnumProvider<ExportSource> {
		@Override
		public ExportSource[] getValues() {
			return ExportSource.values();
		}
			@Override
			public String getImageDescriptorKey(ExportSource source) {
				switch (source) {
					// Every source other than SELECTION gets the complete-scene image.
					case SELECTION:		return IImageKeys.SELECTION;
					default: 			return IImageKeys.COMPLETE_SCENE;
				}
			}
			@Override
			public String getLabel(ExportSource source) {
				return getTranslation(source.name());
			}
			@Override
			public boolean isEnabled(ExportSource source) {
				switch(source)
				{
					case SELECTION:
						// Asked again each time the toolbar queries it, fetching the current
						// model's selection through the SWT domain.
						return SceneLayoutConversion.isSelectionExportable(getSelectionProvider().getSelection());
					default:
						return true;
				}
			}
	}
	
	
	private final class SceneTypeEnumProvider extends MspkEnumProvider<SceneType> {
		@Override
		public SceneType[] getValues() {
			return SceneType.values();
		}
		@Override
		public boolean isEnabled(SceneType type) {
			// Both scene environments are always selectable.
			return true;
		}
		@Override
		public String getImageDescriptorKey(SceneType type) {
			switch (type) {
				case LOCAL:		return IImageKeys.LOCAL;
				default: 		return IImageKeys.GLOBAL;
			}
		}
		@Override
		public String getLabel(SceneType type) {
			return getTranslation(type.name());
		}
	}
	

	private abstract class MspkEnumProvider<T extends Enum<?>> implements EnumProvider<T> {

		@Override
		public final Image getImage(T e) {
			// Builds a new Image from the plugin descriptor for the key the subclass supplies.
			return ImageRegistry.getPluginImageDescriptor(Activator.ID, getImageDescriptorKey(e)).createImage();
		}
		
		
		protected abstract String getImageDescriptorKey(T item);
		
		
	}
	
	
	private class DialogChangedModifyListener implements ModifyListener, SelectionListener
	{
		@Override
		public void modifyText(ModifyEvent event) {
			// Drops events fired before setControl, i.e. while setupUIFields creates and fills the
			// widgets.
			if (isControlCreated())
				dialogChanged();
		}
		@Override
		public void widgetSelected(SelectionEvent event) {
			if (isControlCreated())
				dialogChanged();
		}
		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
			// not needed
		}
	}
	
	
	/**
	 * A {@link SelectionListener} for the browse button.
	 */
	private class BrowseHandler extends DefaultSelectionListener {
		@Override
		public void widgetSelected(SelectionEvent event) {
			WorkspaceFileDialog dialog = createDialog();
			// Cancelling leaves the text unchanged; only OK writes the chosen path.
			if (dialog.open() == Window.OK) {
				updateUI(dialog.getResult());
			}
		}

		private WorkspaceFileDialog createDialog() {
			IWorkspaceRoot workspaceRoot = WorkspaceResources.getWorkspaceRoot();
			// The current text becomes the dialog's starting resource and EXT its only extension
			// filter.
			IResource resource = WorkspaceResources.toIResource(getFileName(), false);

			// open a file save dialog
			return new WorkspaceFileDialog(getShell(), SWT.SAVE, I18N.SELECT_OUTPUT_FILE.value(), workspaceRoot, resource, new String[] { EXT });
		}

		private void updateUI(IPath path) {
			outputFileTextUI.get().setText(path.toString());
		}
	}

	
}
