/*
 * Collects the output folder, base name, map choice, scene environment and vertical offset for a
 * tile package export, and hands them to the wizard through public getters. Each input is
 * registered with a PreferenceManager together with a default before the widgets are built, so
 * setupUIFields can load the saved values into them. Every text or combo edit runs dialogChanged,
 * which validates the inputs and saves them as preferences only when no error was found. The
 * browse button opens a workspace container dialog and writes the chosen container's absolute path
 * into the folder field.
 */
package com.esri.formats.tpk;

import com.esri.formats.tpk.PreferenceManager.DefaultedManagedCombo;
import com.esri.formats.tpk.PreferenceManager.DefaultedManagedText;
import com.esri.formats.tpk.TilePackageExporter.Maps;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.zrh.util.filesystem.Paths;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.corebounce.caf.ControlDecorations;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkspaceContainerDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TilePackageExportWizardPage extends WizardPage
{
	// Preference name constants
	private static final String PS_EXPORT_FOLDER = "folder";
	private static final String PS_EXPORT_BASENAME = "baseName";
	private static final String PS_EXPORT_MAPS = "maps";
	private static final String PS_SCENE_TYPE = "sceneType";
	private static final String PS_VERTICAL_OFFSET = "verticalOffset";

	/**
	 * Stored as the text "-0.2" through Float.toString and used as the offset field's default.
	 */
	static final float DEFAULT_VERTICAL_OFFSET = -0.2f;

	// -- UI Fields -------------------------------------
	private Managed<Button> folderButtonUI;
	private Managed<Text> folderTextUI;
	private Managed<Text> baseNameTextUI;
	private Managed<Combo> mapsDropdownUI;
	private Managed<Combo> sceneTypeUI;
	private Managed<Text> offsetUI;

	/**
	 * Its key is the string from getClass().toString(), which is "class " followed by the fully
	 * qualified class name.
	 */
	private final PreferenceManager preferenceManager;

	// -- TilePackageExportWizardPage -------------------

	protected TilePackageExportWizardPage()
	{
		super(I18N.TILE_PACKAGE_EXPORT.value(),I18N.EXPORT_TERRAIN_AS_TILE_PACKAGE.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.TPK));
		
		folderButtonUI = new Managed<Button>();
		folderTextUI = new Managed<Text>();
		baseNameTextUI = new Managed<Text>();
		mapsDropdownUI = new Managed<Combo>();
		sceneTypeUI = new Managed<Combo>();
		offsetUI = new Managed<Text>();
		preferenceManager = new PreferenceManager(this.getClass().toString());
		
		// The preferences must be registered here, before setupUIFields calls
		// loadFieldsFromPreferences.
		fillPreferencesMap();
	}

	private void fillPreferencesMap()
	{
		preferenceManager.addPreference(PS_EXPORT_FOLDER, new DefaultedManagedText(folderTextUI, getDefaultFolder()));
		preferenceManager.addPreference(PS_EXPORT_BASENAME, new DefaultedManagedText(baseNameTextUI, getDefaultBaseName()));
		// Combo defaults are given as enum ordinals because getMaps and getSceneType turn the
		// selection index back into a constant through values()[index]. The combo items must
		// therefore follow the enum order.
		preferenceManager.addPreference(PS_EXPORT_MAPS, new DefaultedManagedCombo(mapsDropdownUI, Maps.BASEMAP_AND_ELEVATION.ordinal()));
		preferenceManager.addPreference(PS_SCENE_TYPE, new DefaultedManagedCombo(sceneTypeUI, SceneType.GLOBAL.ordinal()));
		preferenceManager.addPreference(PS_VERTICAL_OFFSET, new DefaultedManagedText(offsetUI, Float.toString(DEFAULT_VERTICAL_OFFSET)));
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite container = createContainer(parent);

		setupUIFields(container);

		setControl(container);
		// Validates the loaded values once. Edits made while the fields are loaded do not reach
		// dialogChanged, because the modify listener waits until isControlCreated is true, and
		// that only happens after setControl.
		dialogChanged();
	}

	private Composite createContainer(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		container.setLayout(layout);
		return container;
	}

	private void setupUIFields(Composite container)
	{
		WizardUtilities.setupWizardRow(container, I18N.OUTPUT_FOLDER.value(), folderTextUI, new DialogChangedModifyListener(),
				folderButtonUI, ControlDecorations.BROWSE, new BrowseHandler());
		WizardUtilities.setupWizardRow(container, I18N.BASE_NAME.value(), baseNameTextUI, new DialogChangedModifyListener());
		WizardUtilities.setupWizardComboRow(container, I18N.MAPS.value(), mapsDropdownUI, new DialogChangedModifyListener(),
				Maps.uiNames());
		WizardUtilities.setupWizardComboRow(container, I18N.SCENE_ENVIRONMENT.value(), sceneTypeUI, new DialogChangedModifyListener(),
				SceneType.uiNames());
		WizardUtilities.setupWizardRow(container, I18N.VERTICAL_OFFSET.value(), offsetUI, new DialogChangedModifyListener());
		// Only float-like input is accepted here. getVerticalOffset still throws
		// NumberFormatException if the text is empty or only a sign.
		offsetUI.addVerifyListener(InputVerifiers.TEXT_FLOAT);

		preferenceManager.loadFieldsFromPreferences();
	}

	private static String getDefaultFolder()
	{
		CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
		// The default is the absolute path of the data folder of the current editor's project.
		return CEProjectFolders.getFSFolder(CEFolder.DATA, editor, false).getAbsolutePath();
	}

	private static String getDefaultBaseName()
	{
		// Uses the editor's string form up to the last dot, so "city.cej" gives the base name
		// "city".
		String sceneFileName = CEModelEditor.getCurrentCEEditor().toString();
		int index = sceneFileName.lastIndexOf(".");
		return sceneFileName.substring(0, index);
	}

	private String getFolderName()
	{
		return folderTextUI.get().getText();
	}

	private String getBaseName()
	{
		return baseNameTextUI.get().getText();
	}

	public float getVerticalOffset()
	{
		return Float.parseFloat(offsetUI.get().getText());
	}

	public TilePackageExporter.Maps getMaps()
	{
		int sel = mapsDropdownUI.get().getSelectionIndex();
		return TilePackageExporter.Maps.values()[sel];
	}

	public TilePackageExporter.SceneType getSceneType()
	{
		int sel = sceneTypeUI.get().getSelectionIndex();
		return TilePackageExporter.SceneType.values()[sel];
	}

	public File[][] getOutputPaths(List<CEFunctionAttributeLayer> layers) throws IOException
	{
		File folder = new File(getFolderName());
		ensureFolderExists(folder);
		// The folder already exists when the paths are computed. The wizard calls this before
		// asking about overwrites, so the folder is created even if the user then declines.
		return TilePackageExporter.getOutputPaths(folder, getBaseName(), layers, getMaps());
	}

	private void ensureFolderExists(File folder) throws IOException
	{
		// createDirectories also creates any missing parent directories.
		if (!folder.exists())
			Files.createDirectories(folder.toPath());
	}

	// -----------------------------------------------------------------------------------------------------------

	private static IContainer getContainerForPath(IPath path)
	{
		IContainer container;

		IWorkspaceRoot root = WorkspaceResources.getWorkspaceRoot();
		// Zero segments map to the workspace root, one segment to a project, and more to a folder.
		// For example, "/proj/data" has two segments and resolves to a folder.
		if (path.segmentCount() == 0) {
			container = root;
		} else if (path.segmentCount() == 1) {
			container = root.getProject(path.toString());
		} else {
			container = root.getFolder(path);
		}

		return container;
	}

	private void dialogChanged()
	{
		validate();
		// Saving only when there is no error keeps invalid input from replacing the stored
		// preferences.
		if (getErrorMessage() == null)
			preferenceManager.storeFieldsToPreferences();
	}

	private void validate()
	{
		StringBuilder error = new StringBuilder();
		StringBuilder warn = new StringBuilder();

		String folder = getFolderName();
		String base = getBaseName();

		// Failed checks append their messages, so one status can report several problems at once.
		if (!Paths.isValidPath(folder)) {
			error.append(I18N.THE_FOLDER_SPECIFIED_IS_NOT_A_VALID_DIRECTORY_.value());
		}
		if (!new File(folder).isAbsolute()) {
			error.append(I18N.THE_FOLDER_NEEDS_TO_BE_SPECIFIED_AS_AN_ABSOLUTE_PATH_.value());
		}
		if (!Paths.isValidPath(folder, base)) {
			error.append(I18N.THE_FILE_NAME_SPECIFIED_IS_NOT_A_VALID_FILE_NAME_.value());
		}
		try {
			final CEModel model = CEModelProvider.getDefault().getCurrentModel();
			assert (model != null);
			// The call is made only to catch the exception raised when no coordinate system is
			// chosen. The wizard adds this page only when a current model exists, so the model is
			// expected to be non-null.
			model.getSceneCS(null);
		} catch (CEModel.UserDoesntWantACoordinateSystemException e) {
			error.append(I18N.A_COORDINATE_SYSTEM_NEEDS_TO_BE_SET_TO_EXPORT_A_TPK.value());
		}

		File f = new File(folder);
		// A missing folder is only a warning, because getOutputPaths creates it at finish.
		if (!f.exists()) {
			warn.append(I18N.THE_SPECIFIED_FOLDER_DOESN_T_EXIST_IT_WILL_BE_CREATED.value());
		}

		updateStatus(error.toString(), warn.toString());
	}

	private void updateStatus(String errorMessage, String warnMessage)
	{
		// Empty strings become null, so a message that is no longer needed is cleared rather than
		// shown as blank.
		errorMessage = (errorMessage.length() > 0 ? errorMessage : null);
		warnMessage = (warnMessage.length() > 0 ? warnMessage : null);
		setMessage(warnMessage, INFORMATION);
		WizardUtilities.updateStatus(this, errorMessage);
	}

	// -- BrowseHandler ---------------------------------------------------------------------------------------

	private class BrowseHandler extends DefaultSelectionListener
	{

		@Override
		public void widgetSelected(SelectionEvent e)
		{
			WorkspaceContainerDialog wsd = createDialog();
			// The folder field changes only when the dialog is confirmed with OK.
			if (wsd.open() == WorkspaceContainerDialog.OK) {
				IPath res = (IPath) wsd.getSingleResult();
				updateUI(res);
			}
		}

		private WorkspaceContainerDialog createDialog()
		{
			CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
			IWorkspaceRoot wsRoot = WorkspaceResources.getWorkspaceRoot();

			File folder = new File(getFolderName());
			// Only the last name component of the current folder text is used to pick the
			// container preselected under the data folder.
			IContainer container = CEProjectFolders.resolveContainer(CEFolder.DATA, editor, folder.getName(), false);

			return new WorkspaceContainerDialog(getShell(), wsRoot, container, true,
					I18N.SELECT_TILE_PACKAGE_FOLDER.value());
		}

		private void updateUI(IPath container)
		{
			String absolutePath = extractPath(container);
			folderTextUI.get().setText(absolutePath);
		}

		private String extractPath(IPath container)
		{
			IContainer cur_container = getContainerForPath(container);
			// For a container that does not exist yet, this recurses on the parent path until an
			// existing container is found, then appends the missing segments. For example,
			// "/proj/data/new" resolves "/proj/data" to its location and adds "new", returned with
			// forward slashes.
			if (cur_container.exists()) {
				return cur_container.getLocation().toString();
			} else {
				// resolve the existing parent and append the missing segment
				String absoluteRemainingPath = extractPath(container.removeLastSegments(1));
				String lastSegment = container.lastSegment();
				File folder = new File(absoluteRemainingPath, lastSegment);
				return TextUtilities.toForwardSlashString(folder);
			}
		}
	}

	// -- DialogChangedModifyListener -------------------------------------------------------------------------

	private class DialogChangedModifyListener implements ModifyListener
	{
		@Override
		public void modifyText(ModifyEvent e)
		{
			// Events fired before the page's control exists are ignored, which includes those
			// fired while the fields are being filled.
			if (isControlCreated())
				dialogChanged();
		}
	}
}
