/*
 * Covers the checks that stop a mobile scene package export before anything is written: the script
 * setters, the interactive export, and the wizard's error page and output file page. Wizard tests
 * build a JFace WizardDialog with create() only, so pages and controls exist without an open
 * window. They then drive the file field found by a depth-first search. TestScene.open makes the
 * temporary folder the workspace root, so /proj paths refer to it.
 */
package com.esri.formats.mspk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ErrorPage;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {
	@TempDir
	File dir;

	@Test
	void scriptRefusesInvalidSettings() throws Exception {
		MSPKExportSettings settings = new MSPKExportSettings();
		// Each setter validates its argument at once and throws, so bad values never reach export;
		// only the scene type throws IllegalArgumentException instead of ExecutionException.
		assertEquals("The supplied path is not valid.", assertThrows(ExecutionException.class, () -> settings.setPath("a|b")).getMessage());
		assertEquals("Base name cannot contain path separators",
				assertThrows(ExecutionException.class, () -> settings.setBaseName("a\\b")).getMessage());
		assertEquals("MSPKExportSettings.setSceneType() only takes values of 'GLOBAL', 'LOCAL'.",
				assertThrows(IllegalArgumentException.class, () -> settings.setSceneType("MARS")).getMessage());
		CEModel model = TestScene.open(dir, CoordSysFactory.fromEPSG(32632));
		// The parent of the temporary folder lies outside the workspace, which is refused here
		// because the export below is interactive (true).
		settings.setPath(dir.getParent());
		settings.setBaseName("outside");
		// Creates the SWT display on this thread before the interactive export is tried.
		Display.getDefault();
		assertEquals("The export path is not in the workspace. Interactive export is not possible.",
				assertThrows(ExecutionException.class, () -> settings.export(model.getLayers(), true)).getMessage());
	}

	@Test
	void wizardShowsErrorPageWithoutAValidScene() throws Exception {
		// With no current model, the wizard can only show its error page.
		CEModelProvider.getDefault().setCurrentModel(null);
		assertEquals("No open scene, open a CityEngine scene first", errorPage().getErrorMessage());
		// A missing coordinate system and the null projection are refused with the same message;
		// each pass opens the Test scene afresh with that system.
		for (CoordSys cs : new CoordSys[] { null, CoordSysFactory.getNullProjection() }) {
			TestScene.open(dir, cs);
			assertEquals("The current scene coordinate system is not valid", errorPage().getErrorMessage());
		}
	}

	@Test
	void wizardPageChecksTheOutputFile() throws Exception {
		TestScene.open(dir, CoordSysFactory.fromEPSG(32632));
		IWizardPage page = dialog(StructuredSelection.EMPTY).getCurrentPage();
		assertNull(page.getErrorMessage());
		// Each output is refused for one reason: a project absent from the workspace, the data
		// folder that TestScene.open created, and a file without the .mspk extension.
		for (String[] fileAndError : new String[][] { { "/other/x.mspk", "The specified file is not in your workspace." },
				{ "/proj/data", "The specified path is a folder." },
				{ "/proj/data/x.zip", "The specified file extension does not match a Mobile Scene Package (.mspk)" } }) {
			text(page.getControl()).setText(fileAndError[0]);
			assertEquals(fileAndError[1], page.getErrorMessage());
		}
		// A missing folder is no error, only an information message.
		text(page.getControl()).setText("/proj/new/x.mspk");
		assertNull(page.getErrorMessage());
		assertEquals("The specified folder doesn't exist, it will be created.", page.getMessage());
	}

	/** The wizard on the selected shape layer writes the package of the selection. */
	@Test
	void wizardFinishWritesTheSelection() throws Exception {
		CEModel model = TestScene.open(dir, CoordSysFactory.fromEPSG(32632));
		TestScene.terrain(model, "Terrain");
		TestScene.shapes(model, "Buildings", 1);
		// Index 1 is Buildings because the terrain was added first. With only Buildings selected,
		// the package holds its .slpk and no tile packages, and the list comparison checks the
		// zip's entry order too.
		StructuredSelection buildings = new StructuredSelection(model.getLayers().get(1));
		model.getSelectionProvider().setSelection(buildings);
		WizardDialog dialog = dialog(buildings);
		text(dialog.getCurrentPage().getControl()).setText("/proj/data/w.mspk");
		assertTrue(dialog.getCurrentPage().getWizard().performFinish());
		assertEquals(List.of("commondata/Buildings.slpk", "p20/Test.mscene", "Test.info", "esriinfo/thumbnail/thumbnail.png",
				"esriinfo/iteminfo.xml", "esriinfo/item.pkinfo"), List.copyOf(TestScene.unzip(new File(dir, "proj/data/w.mspk")).keySet()));
	}

	private static IWizardPage errorPage() {
		return assertInstanceOf(ErrorPage.class, dialog(StructuredSelection.EMPTY).getCurrentPage());
	}

	/**
	 * create() builds the shell and pages without opening the dialog, so the test can read and
	 * edit the current page directly.
	 */
	private static WizardDialog dialog(StructuredSelection selection) {
		MobileScenePackageExportWizard wizard = new MobileScenePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		return dialog;
	}

	/**
	 * Searches depth-first for the first Text below the control and returns null if there is none.
	 */
	private static Text text(Control control) {
		if (control instanceof Text t)
			return t;
		for (Control child : control instanceof Composite c ? c.getChildren() : new Control[0])
			if (text(child) != null)
				return text(child);
		return null;
	}
}
