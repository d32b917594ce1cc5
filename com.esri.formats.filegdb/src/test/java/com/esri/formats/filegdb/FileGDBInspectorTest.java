/*
 * Checks the geodatabase inspector and the readers behind it on the example city geodatabase. The
 * inspector test reads the first six columns of the tree row by row, and expects an error label
 * for a folder that holds no geodatabase. The reader test checks relationships, domains, and the
 * status, enabled and selected flags that decide how many datasets count as active. The factory
 * test shows that DatabaseReader.create shares one reader per path, counts references that destroy
 * releases, and refuses missing or overlong paths with a GeodatabaseException.
 */
package com.esri.formats.filegdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.util.IDatasetReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.corebounce.io.XFile;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileGDBInspectorTest {
	/** The example's hand-written geodatabase: a feature dataset \City with Trees (points), Streets (polylines),
	 * Buildings (polygons), Models (multipatches) and Plazas (no rows), a table \Owners, a coded-value domain and the
	 * relationship class \BuildingOwners from Buildings to Owners. */
	static final XFile CITY = XFile.get(new File("../example/data/city.gdb"));

	@TempDir
	File dir;

	@Test
	void showsOneRowPerDataset() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, 0, null);
			inspector.setInput(CITY);
			// The inspector picks FileGDBInspector as the adapter for a .gdb folder.
			assertInstanceOf(FileGDBInspector.class, inspector.getCurrentAdapters()[0]);
			List<String> rows = new ArrayList<>();
			for (TreeItem item : ((Tree) inspector.getChildren()[0]).getItems()) {
				List<String> cells = new ArrayList<>();
				// The six columns are path, label, type, row count, a Yes/No flag and the
				// coordinate system; column 6 holds the projection's name.
				for (int c = 0; c < 6; c++)
					cells.add(item.getText(c));
				rows.add(String.join("|", cells));
			}
			// Rows appear in path order. Only the feature classes with rows show Yes, and only
			// classes inside the City feature dataset carry EPSG:32632.
			assertEquals(List.of("\\BuildingOwners|BuildingOwners|Relationship Class|0|No|None or Unsupported",
					"\\City\\Buildings|Buildings|Polygon|2|Yes|EPSG:32632",
					"\\City\\Models|Models|MultiPatch|2|Yes|EPSG:32632",
					"\\City\\Plazas|Plazas (empty)|Polygon|0|No|EPSG:32632",
					"\\City\\Streets|Streets|Polyline|2|Yes|EPSG:32632",
					"\\City\\Trees|Street trees|Point|3|Yes|EPSG:32632",
					"\\Owners|Owners|Table|3|No|None or Unsupported"), rows);
			// Item 5 is Trees, and its seventh column starts with the projection's name.
			assertTrue(((Tree) inspector.getChildren()[0]).getItems()[5].getText(6).startsWith("WGS_1984_UTM_Zone_32N"));

			new File(dir, "empty.gdb").mkdir();
			// The same inspector replaces the tree with a Label when the folder holds no
			// geodatabase.
			inspector.setInput(new File(dir, "empty.gdb"));
			String message = ((Label) inspector.getChildren()[0]).getText();
			assertTrue(message.contains("is not a geodatabase"), message);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void readersWalkFeatureDatasetsAndFlagUnreadableDatasets() throws GeodatabaseException {
		UIDatabaseReader reader = UIDatabaseReader.create(CITY);
		try {
			IDatasetReader buildings = reader.getDatasetReader("\\City\\Buildings");
			// A relationship is listed on its origin dataset: Buildings lists \BuildingOwners, and
			// Owners, the destination, lists none.
			assertEquals("\\BuildingOwners", buildings.getRelationships().get(0).getPath());
			assertTrue(reader.getDatasetReader("\\Owners").getRelationships().isEmpty());
			assertTrue(reader.getDomains().containsKey("RoofType"));

			IDatasetReader owners = reader.getDatasetReader("\\Owners"), plazas = reader.getDatasetReader("\\City\\Plazas");
			// Owners is a table and Plazas has no rows, so each carries a status message and
			// neither can be enabled; Buildings has no message.
			assertEquals(I18N.UNABLE_TO_IMPORT_NOT_A_FEATURE_CLASS.value(), reader.getStatusMessage(owners));
			assertEquals(I18N.UNABLE_TO_IMPORT_NO_CONTENT.value(), reader.getStatusMessage(plazas));
			assertNull(reader.getStatusMessage(buildings));
			reader.setEnabled(plazas, true);
			assertFalse(reader.isEnabled(plazas));
			// Buildings, Models, Streets and Trees are active, four in all, and deselecting
			// Buildings leaves three.
			assertEquals(4, reader.countActiveDatasets());
			reader.setSelected(buildings, false);
			assertFalse(reader.isActive(buildings));
			assertEquals(3, reader.countActiveDatasets());
		} finally {
			UIDatabaseReader.destroy(reader);
		}
	}

	@Test
	void factoryCountsReferencesAndRefusesBadPaths() throws GeodatabaseException {
		DatabaseReader first = DatabaseReader.create(CITY);
		// A second XFile for the same path gets the same reader instance.
		DatabaseReader second = DatabaseReader.create(XFile.get(new File(CITY.getPath())));
		assertSame(first, second);
		// No UIDatabaseReader can be created for a path that already has a DatabaseReader open.
		assertThrows(IllegalArgumentException.class, () -> UIDatabaseReader.create(CITY));
		DatabaseReader.destroy(second);
		assertSame(first, DatabaseReader.create(CITY));
		// Across the creates and destroys the count goes 1, 2, 1, 2, 1, 0. The reader is dropped
		// only at zero, so the next create returns a new instance.
		DatabaseReader.destroy(first);
		DatabaseReader.destroy(first);
		DatabaseReader third = DatabaseReader.create(CITY);
		assertNotSame(first, third);
		DatabaseReader.destroy(third);

		// The exception message names the missing path.
		String missing = assertThrows(GeodatabaseException.class,
				() -> DatabaseReader.create(XFile.get(new File(dir, "missing.gdb")))).getMessage();
		assertTrue(missing.contains("missing.gdb"), missing);
		// 260 x's plus the extension make a path too long to open, which also ends in a
		// GeodatabaseException.
		assertThrows(GeodatabaseException.class, () -> DatabaseReader.create(XFile.get(new File(dir, "x".repeat(260) + ".gdb"))));
	}
}
