/*
 * Opens the tile package export wizard in a real, non-blocking SWT dialog on a terrain selection
 * and drives its page through the widgets. It checks the defaults, the validation messages and
 * finishing, and that a second wizard recalls the fields of the first. Widgets are collected by
 * type in tree order, so Text 0 is the folder and Text 1 the base name. The last dialog is kept in
 * a field so it is closed after each test, and error pages are checked without a dialog.
 */
package com.esri.formats.tpk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ErrorPage;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TilePackageExportWizardTest {
	@TempDir
	File dir;

	/**
	 * Display.getDefault creates the display on the test thread if none exists, and the dialog
	 * shells are made on it.
	 */
	private final Display display = Display.getDefault();

	private WizardDialog dialog;

	/**
	 * Closes a dialog left open by a test, including one that failed midway.
	 */
	@AfterEach
	void close() {
		if (dialog != null)
			dialog.close();
	}

	@Test
	void finishWritesThePackagesAndThePageRemembersItsFields() throws Exception {
		TestScene scene = new TestScene(dir, CoordSysFactory.fromEPSG(32632));
		TilePackageExportWizard wizard = open(List.of(scene.terrain));
		List<Text> texts = controls(Text.class);
		List<Combo> combos = controls(Combo.class);
		// The defaults are the data folder of project P, the scene name as base name, the first
		// entry of both combos, and -0.2 in the third text field.
		assertEquals(new File(dir, "workspace/P/data").getPath(), texts.get(0).getText());
		assertEquals("Scene", texts.get(1).getText());
		assertEquals(0, combos.get(0).getSelectionIndex());
		assertEquals(0, combos.get(1).getSelectionIndex());
		assertEquals("-0.2", texts.get(2).getText());
		File out = new File(dir, "out");
		texts.get(0).setText(out.getPath());
		texts.get(1).setText("City");
		// The combo entries follow the Maps enum order, so the ordinal is the index. The Modify
		// event is sent explicitly so the page picks up the programmatic selection.
		combos.get(0).select(TilePackageExporter.Maps.ELEVATION.ordinal());
		combos.get(0).notifyListeners(SWT.Modify, null);
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		assertTrue(new File(out, "City_Elevation.tpk").length() > 0);
		// With only elevation chosen, no basemap package is written.
		assertFalse(new File(out, "City_Basemap.tpk").exists());
		dialog.close();

		// A new wizard on the same terrain shows the folder, base name and map choice of the
		// finished one.
		open(List.of(scene.terrain));
		assertEquals(out.getPath(), controls(Text.class).get(0).getText());
		assertEquals("City", controls(Text.class).get(1).getText());
		assertEquals(TilePackageExporter.Maps.ELEVATION.ordinal(), controls(Combo.class).get(0).getSelectionIndex());
	}

	@Test
	void pageReportsInvalidFields() throws Exception {
		TestScene scene = new TestScene(dir, CoordSysFactory.fromEPSG(32632));
		TilePackageExportWizard wizard = open(List.of(scene.terrain));
		IWizardPage page = wizard.getPages()[0];
		List<Text> texts = controls(Text.class);
		// A relative folder is an error and blocks finishing.
		texts.get(0).setText("relative");
		assertEquals(I18N.THE_FOLDER_NEEDS_TO_BE_SPECIFIED_AS_AN_ABSOLUTE_PATH_.value(), ((TilePackageExportWizardPage) page).getErrorMessage());
		assertFalse(wizard.canFinish());
		texts.get(0).setText(new File(dir, "new").getPath());
		// A slash makes the base name invalid; the folder is accepted even though it does not
		// exist yet.
		texts.get(1).setText("a/b");
		assertEquals(I18N.THE_FILE_NAME_SPECIFIED_IS_NOT_A_VALID_FILE_NAME_.value(), ((TilePackageExportWizardPage) page).getErrorMessage());
		texts.get(1).setText("b");
		assertNull(((TilePackageExportWizardPage) page).getErrorMessage());
		assertEquals(I18N.THE_SPECIFIED_FOLDER_DOESN_T_EXIST_IT_WILL_BE_CREATED.value(), ((TilePackageExportWizardPage) page).getMessage());
	}

	@Test
	void showsAnErrorPageWhenItCannotExport() throws Exception {
		TestScene scene = new TestScene(dir, CoordSysFactory.getNullProjection());
		assertErrorPage(I18N.THE_CURRENT_SCENE_COORDINATE_SYSTEM_IS_NOT_VALID_FOR_A_TILEPACKAGE_EXPORT, List.of(scene.terrain));
		// A selection that holds no terrain counts as empty.
		assertErrorPage(I18N.SELECTION_IS_EMPTY_SELECT_SOME_TERRAINS_FIRST, List.of("not a terrain"));
		// The model is cleared last, because the earlier cases need the scene open.
		CEModelProvider.getDefault().setCurrentModel(null);
		assertErrorPage(I18N.NO_OPEN_SCENE_OPEN_A_app_SCENE_FIRST, List.of(scene.terrain));
	}

	private void assertErrorPage(I18N message, List<?> selection) {
		TilePackageExportWizard wizard = new TilePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selection));
		// addPages is called directly because no dialog is created; the first page must then be
		// the error page.
		wizard.addPages();
		ErrorPage page = assertInstanceOf(ErrorPage.class, wizard.getPages()[0]);
		// The message is filled in with the application name.
		assertEquals(message.value("CityEngine"), page.getErrorMessage());
		assertFalse(wizard.canFinish());
	}

	private TilePackageExportWizard open(List<?> selection) {
		TilePackageExportWizard wizard = new TilePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selection));
		dialog = new WizardDialog(new Shell(display), wizard);
		// With blocking off, open() returns at once instead of running the event loop, so the test
		// continues while the dialog shows.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return wizard;
	}

	private <T extends Control> List<T> controls(Class<T> type) {
		List<T> result = new ArrayList<>();
		collect(dialog.getShell(), type, result);
		return result;
	}

	/**
	 * Pre-order walk: each composite is visited before its children, so results follow the widget
	 * tree order.
	 */
	private static <T extends Control> void collect(Control c, Class<T> type, List<T> result) {
		if (type.isInstance(c))
			result.add(type.cast(c));
		if (c instanceof Composite composite)
			for (Control child : composite.getChildren())
				collect(child, type, result);
	}
}
