/*
 * Imports the Streets layer of the example city geodatabase into a fresh scene. It then drives
 * FileGDBGraphExportContext the way the example script does: createFields sets a default filename,
 * validate checks the target, and doExport writes the selected street segments as a polyline
 * table. Setup needs the SWT display, the plugin Activator and a workspace folder before the scene
 * editor opens. It reuses FileGDBImportWizardTest.Dialog to finish the import without showing it.
 * Repeated exports into one geodatabase add numbered tables, and validate reports each bad target
 * through a wizard page's error message.
 */
package com.esri.formats.filegdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.IDatasetReader;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The export as the example runs it: the context's Filename, validate, doExport on the selected segments. */
class FileGDBGraphExportTest {
	@TempDir
	File workspace;
	private CEModel model;

	@BeforeEach
	void importStreets() throws Exception {
		// Display.getDefault creates the SWT display if none exists yet; the editor and the
		// dialogs below need it.
		Display.getDefault();
		new Activator();
		WorkspaceResources.setWorkspaceFolder(workspace);
		// The models folder has to exist so the default target p/models/Test.gdb has a parent
		// folder and passes validate.
		new File(workspace, "p/models").mkdirs();
		// EPSG 32632 is the projected system that the export later writes as the table's
		// coordinate system code.
		model = new CEModel("Test", CoordSysFactory.fromEPSG(32632));
		CEModelEditor.open(WorkspaceResources.toIFile("/p/scenes/Test.cej", false), model);
		FileGDBImportParameters settings = new FileGDBImportParameters();
		settings.put("File", new File("../example/data/city.gdb").getAbsolutePath());
		// Only the streets feature class is imported, so the scene ends up with a single layer of
		// segments.
		settings.setDatasetFilter(new ArrayList<>(List.of("/City/Streets")));
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.setParams(settings);
		FileGDBImportWizardTest.Dialog dialog = new FileGDBImportWizardTest.Dialog(wizard);
		dialog.create();
		// create builds the pages without opening the dialog, and finish then runs the import at
		// once.
		dialog.finish();
	}

	@Test
	void exportsOnePolylineTablePerStreetLayer() throws Throwable {
		FileGDBGraphExportContext context = new FileGDBGraphExportContext();
		context.createFields();
		// The default filename is the scene's name with .gdb, placed in the project's models
		// folder.
		assertEquals(new File(workspace, "p/models/Test.gdb").getPath(), context.filename);
		assertTrue(context.validate(null));
		// Exporting twice into the same geodatabase returns status 0 both times. The second export
		// adds a table Streets1 instead of overwriting Streets.
		assertEquals(0, context.doExport(new ProgressMonitorDialog(null), selectedSegments()).getStatus());
		assertEquals(0, context.doExport(new ProgressMonitorDialog(null), selectedSegments()).getStatus());

		DatabaseReader reader = DatabaseReader.create(XFile.get(context.filename));
		try {
			assertEquals(List.of("\\Streets", "\\Streets1"), reader.getDatasetReaders().stream().map(IDatasetReader::getPath).toList());
			DatasetReader streets = (DatasetReader) reader.getDatasetReader("\\Streets");
			// The three street segments each become one row. The first row runs from (500000,
			// 5200000) to (500050, 5200000) at height 400, and it keeps its attributes NAME and
			// LANES and the NAME field's alias.
			assertEquals(3, streets.getRowCount());
			assertEquals("Street name", streets.getFields().get("NAME").getAlias());
			assertEquals("32632", streets.getCoordSys().getCode());
			var table = streets.openDataset();
			IEnumRows rows = table.search("*", "", false);
			IRow first = rows.next();
			// The shape keeps its x, y pairs and its z values in separate arrays, hence the two
			// checks.
			assertArrayEquals(new double[] { 500000, 5200000, 500050, 5200000 }, ((IMultiPartShapeBuffer) first.getGeometry()).getPoints(), 1e-3);
			assertArrayEquals(new double[] { 400, 400 }, ((IMultiPartShapeBuffer) first.getGeometry()).getZs(), 1e-3);
			assertEquals("Main Street", first.getString("NAME"));
			assertEquals(2, first.getDouble("LANES"));
			// The table opened from the reader is handed back before the reader is destroyed.
			streets.closeDataset(table);
		} finally {
			DatabaseReader.destroy(reader);
		}
	}

	@Test
	void tablesGetTheNextFreeNumber() throws Throwable {
		FileGDBGraphExportContext context = new FileGDBGraphExportContext();
		// The filename is set directly, so validate never runs and the target does not exist
		// before the first export.
		context.filename = new File(workspace, "t.gdb").getPath();
		context.doExport(new ProgressMonitorDialog(null), selectedSegments());
		// The table name follows the layer label. The first export writes Streets and the second,
		// after the rename, writes Streets2. The third finds Streets2 taken and takes the next
		// free number, giving Streets3.
		model.getLayers().get(0).setLabel("Streets2");
		context.doExport(new ProgressMonitorDialog(null), selectedSegments());
		context.doExport(new ProgressMonitorDialog(null), selectedSegments());
		DatabaseReader reader = DatabaseReader.create(XFile.get(context.filename));
		try {
			assertEquals(List.of("\\Streets", "\\Streets2", "\\Streets3"),
					reader.getDatasetReaders().stream().map(IDatasetReader::getPath).toList());
		} finally {
			DatabaseReader.destroy(reader);
		}
	}

	@Test
	void validateReportsBadTargets() throws Exception {
		FileGDBGraphExportContext context = new FileGDBGraphExportContext();
		// A page with no controls is enough here, because validate reports through the page's
		// error message.
		WizardPage page = new WizardPage("export") {
			@Override
			public void createControl(Composite parent) {
			}
		};
		// Each case sets the filename and expects validate to fail with exactly that message. The
		// cases are an empty path, a name starting with a dot, a wrong extension, a parent folder
		// that does not exist, and a name with a space.
		assertInvalid(context, page, "", I18N.PATH_MUST_NOT_BE_EMPTY);
		assertInvalid(context, page, new File(workspace, ".hidden.gdb").getPath(), I18N.INVALID_FILENAME);
		assertInvalid(context, page, new File(workspace, "out.txt").getPath(), I18N.INVALID_FILENAME_EXTENSION_MUST_BE_GDB);
		assertInvalid(context, page, new File(workspace, "missing/out.gdb").getPath(), I18N.PARENT_PATH_IS_NOT_WRITABLE);
		assertInvalid(context, page, new File(workspace, "a b.gdb").getPath(), I18N.INVALID_FILENAME);
		// A rows.lock file under datasets marks the geodatabase as locked, so validate refuses it.
		File locked = new File(workspace, "locked.gdb");
		new File(locked, "datasets").mkdirs();
		new File(locked, "datasets/rows.lock").createNewFile();
		assertInvalid(context, page, locked.getPath(), I18N.THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK);
		// An empty existing .gdb folder cannot be read as a geodatabase. The message starts with
		// the read-error text and may carry more after it, which is why only the start is
		// compared.
		File plain = new File(workspace, "plain.gdb");
		plain.mkdir();
		context.filename = plain.getPath();
		assertFalse(context.validate(page));
		assertTrue(page.getErrorMessage().startsWith(I18N.ERROR_WHILE_TRYING_TO_READ_EXISTING_GEODATABASE.value()));
		// A target that does not exist yet is valid, and validating it clears the earlier error
		// message.
		context.filename = new File(workspace, "new.gdb").getPath();
		assertTrue(context.validate(page));
		assertNull(page.getErrorMessage());
	}

	@Test
	void anSridThatIsNotFoundIsAnUnknownCoordinateSystem() {
		// An ID that matches no known coordinate system gives the unknown coordinate system type
		// and an empty WKT.
		TableTokenMap tokens = new TableTokenMap();
		tokens.setSpatialRef(999999);
		assertEquals("esri:UnknownCoordinateSystem", tokens.get(ITableTokenMap.TableDefinitionTokens.SPATIALREFTYPE));
		assertEquals("", tokens.get(ITableTokenMap.TableDefinitionTokens.WKT));
	}

	private static void assertInvalid(FileGDBGraphExportContext context, WizardPage page, String filename, I18N message) {
		context.filename = filename;
		assertFalse(context.validate(page));
		assertEquals(message.value(), page.getErrorMessage());
	}

	/**
	 * Collects each layer object that is an IExportable, across all layers of the scene; the
	 * imported street segments are among them.
	 */
	private ExportSelection selectedSegments() {
		List<IExportable> segments = new ArrayList<>();
		for (CELayer layer : model.getLayers())
			for (Object o : layer.getLayerObjects(false))
				if (o instanceof IExportable e)
					segments.add(e);
		return new ExportSelection(segments);
	}
}
