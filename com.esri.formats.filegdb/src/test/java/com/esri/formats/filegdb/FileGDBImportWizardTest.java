/*
 * Drives FileGDBImportWizard against the example city geodatabase in two ways. One opens the
 * wizard in a non-blocking Dialog whose tree and buttons the test operates. The other creates it
 * unseen with FileGDBImportParameters as a script would set them, then finishes it. Each test then
 * reads the scene's layers and attribute map to check which rows, values and session data came in.
 * Setup needs the SWT display, the plugin Activator and a workspace folder before the scene editor
 * opens, and find locates widgets by type and, for buttons, by text.
 */
package com.esri.formats.filegdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import as the example runs it: the wizard in a dialog, or finished unseen with a script's settings. */
class FileGDBImportWizardTest {
	private static final File GDB = new File("../example/data/city.gdb").getAbsoluteFile();

	@TempDir
	File workspace;
	private CEModel model;

	@BeforeEach
	void openScene() throws Exception {
		Display.getDefault();
		new Activator();
		WorkspaceResources.setWorkspaceFolder(workspace);
		model = new CEModel("Test", CoordSysFactory.fromEPSG(32632));
		CEModelEditor.open(WorkspaceResources.toIFile("/p/scenes/Test.cej", false), model);
	}

	@Test
	void wizardImportsTheSelectedDatasets() {
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.init(null, new StructuredSelection(GDB));
		// Relationship import is on, so the owners related to each building arrive as the
		// Owners_OWNER list.
		wizard.getParams().put(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, true);
		Dialog dialog = new Dialog(wizard);
		dialog.open();
		// Unchecking an item in code sends no SWT event. A Selection event with detail CHECK is
		// therefore sent to the tree, so the wizard's listener drops Trees.
		for (TreeItem item : find(dialog.getShell(), Tree.class, null).getItems())
			if (item.getText(0).equals("\\City\\Trees")) {
				item.setChecked(false);
				Event e = new Event();
				e.item = item;
				e.detail = SWT.CHECK;
				item.getParent().notifyListeners(SWT.Selection, e);
			}
		dialog.finish();

		// Trees is missing because it was unchecked, and the remaining layers come in the order
		// Streets, Buildings, Models.
		assertEquals(List.of("Streets", "Buildings", "Models"), model.getLayers().stream().map(CELayer::getLabel).toList());
		List<?> streets = model.getLayers().get(0).getLayerObjects(true);
		assertEquals(7, streets.size(), "3 segments, 4 nodes");
		CEStreetSegment main = (CEStreetSegment) streets.get(0), side = (CEStreetSegment) streets.get(2);
		assertSame(main.getNode1(), side.getNode0(), "the side street starts at the main street's node (merged by the graph cleanup)");
		// LANES arrives as a double and OPENED as an ISO-8601 string with milliseconds.
		assertEquals(List.of("Main Street", 2.0, 8.0, "1999-06-01T00:00:00.000Z"), values(main, "NAME", "LANES", "streetWidth", "OPENED"));
		List<?> buildings = model.getLayers().get(1).getLayerObjects(true);
		assertEquals(2, buildings.size());
		IAttributeObject building = (IAttributeObject) buildings.get(0);
		// BLDG_ID and HEIGHT become doubles, ROOF keeps its coded value, and the related owners
		// form a list in row order.
		assertEquals(List.of(17.0, "FLAT", 12.5, List.of("Alice", "Bob")), values(building, "BLDG_ID", "ROOF", "HEIGHT", "Owners_OWNER"));
		assertEquals(2, model.getLayers().get(2).getLayerObjects(true).size());
		// The two models' walls share one texture, so a single file is written to the data folder.
		assertEquals(1, new File(workspace, "p/data/city-data").list().length, "the walls share their texture");

		// Per model, the session keeps three things: which dataset each object came from, the
		// relationship classes by origin dataset and name, and the domains read from the file.
		assertEquals("\\City\\Buildings", FileGDBImportSession.getStoredDatasetReader(model, building).getPath());
		assertEquals("\\Owners", FileGDBImportSession.getRelationship(model, "\\City\\Buildings", "BuildingOwners").getDestinationDatasetPath());
		assertEquals(Set.of("RoofType"), FileGDBImportSession.getFGDBSessionDomains(model).keySet());
	}

	@Test
	void scriptSettingsImportTheNamedDatasetsAndTheRowsOfTheQueryInTheEnvelope() {
		FileGDBImportParameters settings = new FileGDBImportParameters();
		settings.put("File", GDB.getPath());
		settings.setDatasetFilter(new ArrayList<>(List.of("/City/Trees", "/City/Streets")));
		// The query and the envelope filter rows of both named datasets, and the flag set below
		// turns on the use of the envelope.
		settings.setImportQueryAndEnvelope("OBJECTID > 1", new double[] { 500000, 5199940, 55, 130 }, "sw");
		settings.put(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, true);
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.setParams(settings);
		Dialog dialog = new Dialog(wizard);
		dialog.create();
		dialog.finish();

		// Streets comes before Trees, although the filter lists Trees first.
		assertEquals(List.of("Streets", "Trees"), model.getLayers().stream().map(CELayer::getLabel).toList());
		List<?> streets = model.getLayers().get(0).getLayerObjects(true), trees = model.getLayers().get(1).getLayerObjects(true);
		// Only Side Street passes both the query and the envelope, so the layer holds that segment
		// and its two nodes.
		assertEquals(3, streets.size(), "1 segment, 2 nodes");
		assertEquals(List.of("Side Street"), values((IAttributeObject) streets.get(0), "NAME"));
		assertEquals(1, trees.size(), "tree 1 fails the query, tree 3 lies outside");
		assertEquals(List.of("Birch"), values((IAttributeObject) trees.get(0), "SPECIES"));
	}

	@Test
	void pageReportsWhatIsWrong() {
		// The test types three paths into the page's first text field: a folder without the .gdb
		// ending, then a missing .gdb path, then the real geodatabase.
		File plain = new File(workspace, "plain");
		plain.mkdir();
		Dialog dialog = new Dialog(new FileGDBImportWizard());
		dialog.open();
		IWizardPage page = dialog.getCurrentPage();
		Text file = find(dialog.getShell(), Text.class, null);
		file.setText(plain.getPath());
		// The ending is checked first, and existence is checked only for a path that has the right
		// ending.
		assertError(page, I18N.FILEGEODATABASE_DIRECTORY_MUST_END_WITH_IGeodatabase_GDB_EXT.value(".gdb"));
		file.setText(new File(workspace, "missing.gdb").getPath());
		assertError(page, I18N.SELECTED_FILE_INPUT_IS_NOT_A_DIRECTORY_OR_DOES_NOT_EXIST.value());
		file.setText(GDB.getPath());
		assertNull(page.getErrorMessage());
		assertTrue(page.isPageComplete());
		// Deselecting every dataset makes the page incomplete. Once no scene is current,
		// reselecting still fails, now because a scene must be open.
		press(dialog, I18N.DESELECT_ALL_DATASETS.value());
		assertError(page, I18N.PLEASE_SELECT_AT_LEAST_ONE_DATASET_TO_IMPORT.value());
		CEModelProvider.getDefault().setCurrentModel(null);
		press(dialog, I18N.SELECT_ALL_DATASETS.value());
		assertError(page, I18N.PLEASE_OPEN_A_SCENE_BEFORE.value());
		// The dialog was opened without blocking, so cancel is what closes it.
		dialog.cancel();
	}

	private List<Object> values(IAttributeObject object, String... names) {
		Map<String, Object> attributes = model.getAttributeMap().getAttributes(object);
		return Arrays.stream(names).map(attributes::get).toList();
	}

	private static void assertError(IWizardPage page, String message) {
		assertEquals(message, page.getErrorMessage());
		assertTrue(!page.isPageComplete());
	}

	private static void press(Dialog dialog, String text) {
		find(dialog.getShell(), Button.class, text).notifyListeners(SWT.Selection, new Event());
	}

	/** @return the first control of the type (with the text, if given) */
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// The text test casts to Button, so a text may be given only when the type is Button or a
		// subclass; for Text and Tree the callers pass null.
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
			return type.cast(control);
		// Searches children depth first and returns the first match in tree order.
		if (control instanceof Composite c)
			for (Control child : c.getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A wizard dialog that does not block when opened and whose buttons the test presses. */
	static final class Dialog extends WizardDialog {
		/**
		 * The dialog has no parent shell. setBlockOnOpen(false) makes open return at once, so the
		 * test can keep operating the dialog.
		 */
		Dialog(IWizard wizard) {
			super(null, wizard);
			setBlockOnOpen(false);
		}

		void finish() {
			// finishPressed and cancelPressed are protected in WizardDialog, so these wrappers let
			// the tests trigger them as if the buttons were clicked.
			finishPressed();
		}

		void cancel() {
			cancelPressed();
		}
	}
}
