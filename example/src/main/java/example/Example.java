package example;

import com.esri.agol.common.AbstractWorkspaceItemType;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.formats.filegdb.DatabaseReader;
import com.esri.formats.filegdb.FileGDBGraphExportContext;
import com.esri.formats.filegdb.FileGDBImportParameters;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.formats.filegdb.FileGDBImportWizard;
import com.esri.formats.mspk.MSPKExportSettings;
import com.esri.formats.mspk.MobileScenePackageExportWizard;
import com.esri.formats.mspk.SceneLayoutConversion.ExportSource;
import com.esri.formats.tpk.TilePackageExportWizard;
import com.esri.formats.tpk.TilePackageExportWizardPage;
import com.esri.formats.tpk.TilePackageExporter.SceneType;
import com.esri.formats.tpk.TilePackageScriptInterfaceExport;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.corebounce.caf.AdaptableField;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.ui.EnumToolBar;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * The start: plays CityEngine's part for one job. It builds a scene from its arguments, selects what the job needs and
 * runs the job the way CityEngine does (a wizard in a dialog, a script interface through its methods, ...), then prints
 * what came out. Arguments are a job name and key=value settings; see README.md.
 */
public class Example {
	/**
	 * Keeps the arguments in order. A key given twice keeps its last value.
	 */
	private final Map<String, String> args = new LinkedHashMap<>();
	/**
	 * Set by the dialog callback of finishWhenOpen just before it presses Finish. It stays null if
	 * the wizard could not finish.
	 */
	private File written;

	public static void main(String[] argv) throws Exception {
		if (argv.length == 0) {
			System.out.println("usage: Example tpk-script|tpk-wizard|mspk-script|mspk-wizard|gdb-import|gdb-script|gdb-export|inspector [key=value ...]  (see README.md)");
			return;
		}
		// CityEngine's user interface is up before anything runs; its OSGi framework starts the plug-ins
		Display.getDefault();
		new com.esri.formats.filegdb.Activator();
		new com.esri.formats.tpk.Activator();
		new com.esri.formats.mspk.Activator();
		Example e = new Example();
		for (String a : Arrays.copyOfRange(argv, 1, argv.length)) {
			int eq = a.indexOf('=');
			// Only the first '=' splits, so a value may contain '='. A setting without '=' makes
			// substring(0, -1) throw.
			e.args.put(a.substring(0, eq), a.substring(eq + 1));
		}
		switch (argv[0]) {
		case "tpk-script" -> e.tpkScript();
		case "tpk-wizard" -> e.tpkWizard();
		case "inspector" -> e.inspector();
		case "mspk-wizard" -> e.mspkWizard();
		case "mspk-script" -> e.mspkScript();
		case "gdb-import" -> e.gdbImport();
		case "gdb-script" -> e.gdbScript();
		case "gdb-export" -> e.gdbExport();
		default -> throw new IllegalArgumentException("Unknown job " + argv[0]);
		}
	}

	private String arg(String key, String fallback) {
		return args.getOrDefault(key, fallback);
	}

	/**
	 * Comma-separated numbers. A non-number throws NumberFormatException, and a missing key with a
	 * null fallback throws too, so callers check containsKey first.
	 */
	private double[] numbers(String key, String fallback) {
		return Arrays.stream(arg(key, fallback).split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	/**
	 * Opens the scene scenes/NAME.cej (scene=NAME; none: no scene is open) of the project Example in the workspace
	 * folder workspace=DIR, in the coordinate system epsg=CODE (none: no coordinate system, unknown: one without EPSG
	 * code), with a terrain if heightmap= is given.
	 */
	private CEModel openScene() throws Exception {
		File workspace = workspaceFolder();
		for (String folder : new String[] { "scenes", "data", "models" })
			new File(workspace, "Example/" + folder).mkdirs();
		// The project folders and the workspace are set up even for scene=none, because the jobs
		// write into them.
		WorkspaceResources.setWorkspaceFolder(workspace);
		if (arg("scene", "").equals("none"))
			return null;
		String epsg = arg("epsg", "32632");
		CoordSys cs = switch (epsg) {
		case "none" -> null;
		case "unknown" -> CoordSysFactory.getNullProjection();
		default -> CoordSysFactory.fromEPSG(Integer.parseInt(epsg));
		};
		CEModel model = new CEModel(arg("scene", "Example"), cs);
		CEModelEditor.open(WorkspaceResources.getWorkspaceRoot().getProject("Example")
				.getFile(new Path("scenes/" + model.getName() + ".cej")), model);
		if (args.containsKey("heightmap")) {
			double[] elevation = numbers("elevation", "400,600");
			HeightmapAttribute heightmap = new HeightmapAttribute(new File(arg("heightmap", null)), (float) elevation[0],
					(float) elevation[1]);
			// The texture defaults to the heightmap file. Without a coordinate system the factor
			// to metres is 1.
			model.addLayer(new CEFunctionAttributeLayer(model, arg("terrain", "Terrain"), heightmap,
					new File(arg("texture", arg("heightmap", null))), numbers("extent", "500000,5200000,2000,2000"),
					cs == null ? 1 : cs.getToMeter()));
		}
		// The import runs after the scene is open, so its layers land in this scene.
		if (args.containsKey("import"))
			importGdb(arg("import", null));
		return model;
	}

	/** The tile package export as CityEngine's Python runs it, on the scene's terrains. */
	private void tpkScript() throws Exception {
		CEModel model = openScene();
		// A fixed copy of the layers as they are now.
		List<?> objects = model == null ? List.of() : List.copyOf(model.getLayers());
		TilePackageScriptInterfaceExport settings = new TilePackageScriptInterfaceExport();
		settings.setPath(arg("out", new File("target/tpk").getAbsolutePath()));
		settings.setBaseName(arg("base", arg("scene", "Example")));
		settings.setMaps(arg("maps", "BASEMAP_AND_ELEVATION"));
		settings.setSceneType(arg("sceneType", "GLOBAL"));
		settings.setVerticalOffset(Float.parseFloat(arg("offset", "-0.2")));
		settings.setOverwrite(Boolean.parseBoolean(arg("overwrite", "true")));
		// Only the default folder is created; a folder given by out= is used as it is.
		if (!args.containsKey("out"))
			new File(settings.getPath()).mkdirs();
		boolean popup = Boolean.parseBoolean(arg("popup", "false"));
		try {
			settings.export(objects, popup);
		} catch (org.eclipse.core.commands.ExecutionException ex) {
			System.out.println("Export refused: " + ex.getMessage());
			return;
		}
		// With the popup, the wizard page chose the folder, so it is read from the page's store.
		if (popup)
			printPageFolder(model);
		else
			printFiles(new File(settings.getPath()));
	}

	/** File > Export > Tile Package with the scene's terrains selected. */
	private void tpkWizard() throws Exception {
		CEModel model = openScene();
		TilePackageExportWizard wizard = new TilePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(model == null ? List.of() : model.getLayers()));
		openWizard(wizard);
		printPageFolder(model);
	}

	/** Prints the folder the tile package page used last, from the scene's store where the page keeps its fields (none if it never finished). */
	private static void printPageFolder(CEModel model) {
		String folder = model == null ? "" : model.getStore(TilePackageExportWizardPage.class.toString()).getString("folder");
		if (!folder.isEmpty())
			printFiles(new File(folder));
	}

	/** The inspector on the .gdb folder gdb=PATH, in a shell. */
	private void inspector() {
		Shell shell = new Shell(Display.getDefault());
		shell.setText("Inspector");
		shell.setLayout(new FillLayout());
		new Inspector(shell, 0, null).setInput(new File(arg("gdb", "data/example.gdb")));
		shell.setSize(900, 300);
		shell.open();
		run(shell);
	}

	private void openWizard(IWizard wizard) {
		// A WizardDialog blocks in open() until it is closed.
		WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		dialog.create();
		dialog.open();
	}

	private static void run(Shell shell) {
		while (!shell.isDisposed())
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
	}

	private File workspaceFolder() {
		return new File(arg("workspace", "target/workspace")).getAbsoluteFile();
	}

	/** The mobile scene package export wizard in a dialog, file=, source= and sceneType= filled in as a user would. */
	private void mspkWizard() throws Exception {
		CEModel model = openScene();
		MobileScenePackageExportWizard wizard = new MobileScenePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(model == null ? List.of() : selected(model)));
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		// Text fields and tool bars are found in widget order. The page's layout decides which
		// index is which.
		Control page = dialog.getCurrentPage().getControl();
		if (args.containsKey("file"))
			controls(page, Text.class).forEach(t -> t.setText(arg("file", null)));
		List<EnumToolBar> bars = controls(page, EnumToolBar.class);
		if (args.containsKey("source"))
			bars.get(0).setSelected(ExportSource.valueOf(arg("source", null)).ordinal());
		if (args.containsKey("sceneType"))
			bars.get(1).setSelected(SceneType.valueOf(arg("sceneType", null)).ordinal());
		// Must be queued before the blocking open(). The callback then runs inside the dialog's
		// event loop, once the dialog shows.
		finishWhenOpen();
		dialog.open();
		if (written != null)
			printMspk(written);
	}

	/** The mobile scene package export as CityEngine's Python runs it; popup=true opens the wizard instead. */
	private void mspkScript() throws Exception {
		CEModel model = openScene();
		MSPKExportSettings settings = new MSPKExportSettings();
		boolean popup = Boolean.parseBoolean(arg("popup", "false"));
		try {
			// The setters are inside the try because they can throw IllegalArgumentException,
			// which is reported as a refusal.
			settings.setPath(arg("out", new File(project(), "data").getAbsolutePath()));
			settings.setBaseName(arg("base", arg("scene", "Example")));
			settings.setSceneType(arg("sceneType", "GLOBAL"));
			if (popup)
				finishWhenOpen();
			settings.export(model == null ? List.of() : selected(model), popup);
		} catch (org.eclipse.core.commands.ExecutionException | IllegalArgumentException ex) {
			System.out.println("Export refused: " + ex.getMessage());
			return;
		} catch (RuntimeException ex) {
			// what CityEngine's Python reports of an exception that the settings throw
			System.out.println("Export failed: " + ex);
			return;
		}
		// With the popup, the file came from the wizard page, through finishWhenOpen.
		printMspk(popup ? written : settings.getOutputFile());
	}

	/** @return the layers named by select=A,B (all if not given), selected in the scene as a user would */
	private List<CELayer> selected(CEModel model) {
		List<String> names = Arrays.asList(arg("select", "").split(","));
		List<CELayer> layers = model.getLayers().stream()
				.filter(l -> !args.containsKey("select") || names.contains(l.getLabel())).toList();
		model.getSelectionProvider().setSelection(new StructuredSelection(layers));
		return layers;
	}

	/**
	 * Plays the user of the wizard dialog about to open: prints its page's messages, then presses Finish if the wizard
	 * can finish (removing an earlier package, as the user would agree to replace it), else closes the dialog.
	 */
	private void finishWhenOpen() {
		// Display.getCurrent() is null off the UI thread, so this must be called on it.
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells())
				if (shell.getData() instanceof WizardDialog dialog) {
					IWizardPage page = dialog.getCurrentPage();
					System.out.println(page.getTitle() + ": error: " + page.getErrorMessage() + ", message: " + page.getMessage());
					if (!page.getWizard().canFinish()) {
						dialog.close();
						return;
					}
					// The first Text of the page holds the output path, a workspace path that is
					// resolved to a file-system location.
					written = WorkspaceResources.toIResource(controls(page.getControl(), Text.class).get(0).getText(), false)
							.getLocation().toFile();
					written.delete();
					for (Button b : controls(shell, Button.class))
						if (IDialogConstants.FINISH_LABEL.equals(b.getText()))
							b.notifyListeners(SWT.Selection, new Event());
				}
		});
	}

	/** Prints a package's entries, its scene's spatial reference, extent and layer paths, and its portal item type. */
	private static void printMspk(File mspk) throws IOException {
		try (ZipFile zip = new ZipFile(mspk)) {
			zip.stream().forEach(e -> System.out.println(e.getName() + " (" + e.getSize() + " bytes)"));
			// The first .mscene entry, decoded in the platform charset. It throws
			// NoSuchElementException if the package has none.
			String mscene = new String(zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith(".mscene")).findFirst()
					.orElseThrow()).readAllBytes());
			// Picks wkid as digits, extent as a bracketed array of arrays without letters, and
			// path as a string. It only matches where no space follows the colon.
			Matcher m = Pattern.compile("\"(wkid|extent|path)\":(\\d+|\\[[^a-z]*?\\]\\]|\"[^\"]*\")").matcher(mscene);
			while (m.find())
				System.out.println("  mscene " + m.group(1) + ": " + m.group(2));
		}
		AbstractWorkspaceItemType type = AbstractWorkspaceItemType.forFile(mspk);
		System.out.println(mspk + ": portal item type " + (type == null ? "unknown" : type.getType() + ", publishable: " + type.canPublish()));
	}

	/** @return the controls of the type in the control and its children */
	private static <T> List<T> controls(Control control, Class<T> type) {
		List<T> result = new ArrayList<>();
		if (type.isInstance(control))
			result.add(type.cast(control));
		if (control instanceof Composite c)
			for (Control child : c.getChildren())
				result.addAll(controls(child, type));
		return result;
	}

	private File project() {
		return new File(workspaceFolder(), "Example");
	}

	/**
	 * The FileGDB import wizard in a dialog on gdb=PATH (a .gdb folder, as if selected in the navigator), with
	 * relationships=true|false ticked as asked; the datasets deselect=PATH,PATH are unticked in its list, then Finish.
	 */
	private void gdbImport() throws Exception {
		CEModel model = openScene();
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.init(null, new StructuredSelection(new File(arg("gdb", "data/city.gdb"))));
		wizard.getParams().put(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, Boolean.parseBoolean(arg("relationships", "true")));
		Dialog dialog = new Dialog(wizard);
		dialog.open();
		IWizardPage page = dialog.getCurrentPage();
		if (page.getErrorMessage() != null) {
			System.out.println(page.getTitle() + ": error: " + page.getErrorMessage());
			dialog.close();
			return;
		}
		List<String> deselect = List.of(arg("deselect", "").split(","));
		// The first Tree on the dialog. Datasets are matched by the text of its first column.
		for (TreeItem item : controls(dialog.getShell(), Tree.class).get(0).getItems())
			if (deselect.contains(item.getText(0)))
				click(item);
		// Finishes without an event loop; the dialog was opened without blocking.
		dialog.finish();
		printScene(model);
	}

	/**
	 * The same import as CityEngine's Python runs it (ce.importFile(gdb, settings)): settings with the datasets
	 * datasets=/PATH,/PATH only, the rows query=SQL inside envelope=x,y,width,height only; the wizard finishes unseen.
	 */
	private void gdbScript() throws Exception {
		CEModel model = openScene();
		importGdb(arg("gdb", "data/city.gdb"));
		printScene(model);
	}

	private void importGdb(String gdb) {
		FileGDBImportParameters settings = new FileGDBImportParameters();
		settings.put("File", new File(gdb).getAbsolutePath());
		settings.put(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, Boolean.parseBoolean(arg("relationships", "true")));
		if (args.containsKey("datasets"))
			settings.setDatasetFilter(new ArrayList<>(List.of(arg("datasets", null).split(","))));
		if (args.containsKey("query")) {
			// Only applied with query=. Without envelope= the envelope is null, and envelope=
			// without query= is ignored.
			settings.setImportQueryAndEnvelope(arg("query", null), args.containsKey("envelope") ? numbers("envelope", null) : null, arg("anchor", null));
			settings.put(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, true);
		}
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.setParams(settings);
		Dialog dialog = new Dialog(wizard);
		// create() builds the pages without showing the dialog, so Finish works unseen.
		dialog.create();
		dialog.finish();
	}

	/**
	 * File > Export Models > FileGDB on the street segments of the layers select=A,B (default: all) of the scene
	 * imported from import=GDB: the export page with the context's fields (Filename as file= if given), validated on
	 * every change; prints the page's message, presses Finish (Cancel if invalid) and prints the .gdb read back.
	 */
	private void gdbExport() throws Exception {
		CEModel model = openScene();
		FileGDBGraphExportContext context = new FileGDBGraphExportContext();
		// Must run before getFields, which the page reads.
		context.createFields();
		List<IExportable> segments = new ArrayList<>();
		for (CELayer layer : selected(model))
			for (Object o : layer.getLayerObjects(false))
				if (o instanceof CEStreetSegment segment)
					segments.add(segment);
		WizardPage page = new WizardPage("export", "Export Models: FileGDB", null) {
			@Override
			public void createControl(Composite parent) {
				Composite fields = new Composite(parent, SWT.NONE);
				fields.setLayout(new GridLayout(2, false));
				for (Field field : context.getFields()) {
					// Each field must carry AdaptableField; otherwise getAnnotation gives null and
					// this throws.
					new Label(fields, SWT.NONE).setText(field.getAnnotation(AdaptableField.class).name());
					Text text = new Text(fields, SWT.BORDER);
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					// The listener is added before setText, so the initial value is also stored
					// and validated.
					text.addModifyListener(e -> {
						set(field, context, text.getText());
						setPageComplete(context.validate(this));
					});
					// A null field shows as "null", and the listener then stores that text.
					String value = String.valueOf(get(field, context));
					text.setText(field.getName().equals("filename") ? args.getOrDefault("file", value) : value);
				}
				setControl(fields);
			}
		};
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				try {
					// Only status 0 counts as a successful export. Checked exceptions are wrapped,
					// because performFinish cannot declare them.
					return context.doExport(getContainer(), new ExportSelection(segments)).getStatus() == 0;
				} catch (Throwable t) {
					throw new IllegalStateException(t);
				}
			}
		};
		// doExport is given the dialog as its container, which needs the progress monitor part.
		wizard.setNeedsProgressMonitor(true);
		Dialog dialog = new Dialog(wizard);
		dialog.open();
		System.out.println(page.getTitle() + ": error: " + page.getErrorMessage());
		if (!page.isPageComplete()) {
			dialog.close();
			return;
		}
		dialog.finish();
		if (!new File(context.filename).exists())
			return;
		// Only read back if the export wrote the file.
		DatabaseReader reader = DatabaseReader.create(XFile.get(context.filename));
		try {
			for (IDatasetReader dataset : reader.getDatasetReaders()) {
				System.out.println(dataset.getPath() + ": " + dataset.getGeometryType() + ", " + dataset.getRowCount() + " rows");
				dataset.getFields().values().forEach(f -> System.out.println("  field " + f.getName() + " (" + f.getAlias() + ")"));
				ITable table = dataset.openDataset();
				IEnumRows rows = table.search("*", "", false);
				for (IRow row = rows.next(); row != null; row = rows.next()) {
					// Every row is expected to have a multipart geometry; any other geometry
					// throws ClassCastException.
					IMultiPartShapeBuffer line = (IMultiPartShapeBuffer) row.getGeometry();
					System.out.println("  row " + row.getOID() + ": " + Arrays.toString(line.getPoints()) + " z " + Arrays.toString(line.getZs()));
				}
				((DatasetReader) dataset).closeDataset(table);
			}
		} finally {
			// The reader is released even if a dataset fails.
			DatabaseReader.destroy(reader);
		}
	}

	private static Object get(Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object object, String value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A wizard dialog that does not block when opened and whose Finish the example presses. */
	private static final class Dialog extends WizardDialog {
		Dialog(IWizard wizard) {
			super(null, wizard);
			setBlockOnOpen(false);
		}

		void finish() {
			finishPressed();
		}
	}

	/** Clicks the check box of a tree item, as the user does. */
	private static void click(TreeItem item) {
		// The check state is toggled first, then Selection is sent with detail CHECK, as SWT does
		// for a click on the box.
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	/** Prints the layers with their objects and attributes, the import sessions' data and the extracted textures. */
	private static void printScene(CEModel model) {
		for (CELayer layer : model.getLayers()) {
			System.out.println(layer.getLabel() + " (" + layer.getClass().getSimpleName() + ")");
			for (Object o : layer.getLayerObjects(true)) {
				System.out.println("  " + o);
				// Every layer object must be an IAttributeObject.
				model.getAttributeMap().getAttributes((IAttributeObject) o).forEach((k, v) -> System.out.println("    " + k + " = " + v));
			}
			List<?> objects = layer.getLayerObjects(true);
			if (!objects.isEmpty())
				System.out.println("  stored dataset: " + FileGDBImportSession.getStoredDatasetReader(model, (IAttributeObject) objects.get(0)));
		}
		System.out.println("stored relationship BuildingOwners: " + FileGDBImportSession.getRelationship(model, "\\City\\Buildings", "BuildingOwners"));
		System.out.println("stored domains: " + FileGDBImportSession.getFGDBSessionDomains(model).keySet());
		File data = WorkspaceResources.toFile(CEFolder.DATA.getFolder(CEFolder.getCurrentProject(), true));
		// Each entry of the data folder is listed as a folder. listFiles gives null for a plain
		// file, and printFiles then throws.
		for (File f : data.listFiles())
			printFiles(f);
	}

	private static void printFiles(File folder) {
		File[] files = folder.listFiles();
		// Sorted so the output does not depend on the file system's listing order.
		Arrays.sort(files);
		for (File f : files)
			System.out.println(f.getPath() + " (" + f.length() + " bytes)");
	}
}
