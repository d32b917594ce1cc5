package example;

import com.esri.formats.filegdb.FileGDBImportParameters;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.formats.filegdb.FileGDBImportWizard;
import com.esri.formats.tpk.TilePackageScriptInterfaceExport;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The start: plays CityEngine's part for one job. It builds a scene from its arguments, selects what the job needs and
 * runs the job the way CityEngine does (a wizard in a dialog, a script interface through its methods, ...), then prints
 * what came out. Arguments are a job name and key=value settings; see README.md.
 */
public class Example {
	private final Map<String, String> args = new LinkedHashMap<>();

	public static void main(String[] argv) throws Exception {
		if (argv.length == 0) {
			System.out.println("usage: Example tpk-script|gdb-import|gdb-script [key=value ...]  (see README.md)");
			return;
		}
		// CityEngine's user interface thread, then the plug-ins, started as CityEngine's OSGi framework does
		Display.getDefault();
		new com.esri.formats.filegdb.Activator();
		new com.esri.formats.tpk.Activator();
		Example e = new Example();
		for (String a : Arrays.copyOfRange(argv, 1, argv.length)) {
			int eq = a.indexOf('=');
			e.args.put(a.substring(0, eq), a.substring(eq + 1));
		}
		switch (argv[0]) {
		case "tpk-script" -> e.tpkScript();
		case "gdb-import" -> e.gdbImport();
		case "gdb-script" -> e.gdbScript();
		default -> throw new IllegalArgumentException("Unknown job " + argv[0]);
		}
	}

	private String arg(String key, String fallback) {
		return args.getOrDefault(key, fallback);
	}

	private double[] numbers(String key, String fallback) {
		return Arrays.stream(arg(key, fallback).split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	/**
	 * Opens a scene in the coordinate system epsg=CODE (none with epsg=none), with a terrain if heightmap= is given. The
	 * scene is scenes/<scene>.cej of the project project=NAME in the workspace folder workspace=DIR.
	 */
	private CEModel openScene() throws Exception {
		String epsg = arg("epsg", "32632");
		CoordSys cs = epsg.equals("none") ? null : CoordSysFactory.fromEPSG(Integer.parseInt(epsg));
		CEModel model = new CEModel(arg("scene", "Example"), cs);
		WorkspaceResources.setWorkspaceFolder(new File(arg("workspace", "target/workspace")));
		IFile sceneFile = WorkspaceResources.toIFile("/" + arg("project", "example") + "/scenes/" + model.getName() + ".cej", false);
		WorkspaceResources.toFile(sceneFile.getParent()).mkdirs();
		CEModelEditor.open(sceneFile, model);
		if (args.containsKey("heightmap")) {
			double[] elevation = numbers("elevation", "400,600");
			HeightmapAttribute heightmap = new HeightmapAttribute(new File(arg("heightmap", null)), (float) elevation[0],
					(float) elevation[1]);
			model.addLayer(new CEFunctionAttributeLayer(model, arg("terrain", "Terrain"), heightmap,
					new File(arg("texture", arg("heightmap", null))), numbers("extent", "500000,5200000,2000,2000"),
					cs == null ? 1 : cs.getToMeter()));
		}
		return model;
	}

	/** J6: the tile package export as CityEngine's Python runs it, on the scene's terrains. */
	private void tpkScript() throws Exception {
		CEModel model = openScene();
		TilePackageScriptInterfaceExport settings = new TilePackageScriptInterfaceExport();
		settings.setPath(arg("out", new File("target/tpk").getAbsolutePath()));
		settings.setBaseName(arg("base", model.getName()));
		settings.setMaps(arg("maps", "BASEMAP_AND_ELEVATION"));
		settings.setSceneType(arg("sceneType", "GLOBAL"));
		settings.setVerticalOffset(Float.parseFloat(arg("offset", "-0.2")));
		settings.setOverwrite(Boolean.parseBoolean(arg("overwrite", "true")));
		if (!args.containsKey("out"))
			new File(settings.getPath()).mkdirs();
		try {
			settings.export(List.copyOf(model.getLayers()), false);
		} catch (org.eclipse.core.commands.ExecutionException ex) {
			System.out.println("Export refused: " + ex.getMessage());
			return;
		}
		printFiles(new File(settings.getPath()));
	}

	/**
	 * J1: the FileGDB import wizard in a dialog on gdb=PATH (a .gdb folder, as if selected in the navigator), with
	 * relationships=true|false ticked as asked; the datasets deselect=PATH,PATH are unticked in its list, then Finish.
	 */
	private void gdbImport() throws Exception {
		CEModel model = openScene();
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.init(null, new StructuredSelection(new File(arg("gdb", "data/city.gdb"))));
		wizard.getParams().put(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, Boolean.parseBoolean(arg("relationships", "true")));
		Dialog dialog = new Dialog(wizard);
		dialog.open();
		List<String> deselect = List.of(arg("deselect", "").split(","));
		for (TreeItem item : find(dialog.getShell(), Tree.class).getItems())
			if (deselect.contains(item.getText(0)))
				click(item);
		dialog.finish();
		printScene(model);
	}

	/**
	 * J2: the same import as CityEngine's Python runs it (ce.importFile(gdb, settings)): settings with the datasets
	 * datasets=/PATH,/PATH only, the rows query=SQL inside envelope=x,y,width,height only; the wizard finishes unseen.
	 */
	private void gdbScript() throws Exception {
		CEModel model = openScene();
		FileGDBImportParameters settings = new FileGDBImportParameters();
		settings.put("File", new File(arg("gdb", "data/city.gdb")).getAbsolutePath());
		settings.put(FileGDBImportParameters.IMPORT_PARAM_RELATIONSHIPS, Boolean.parseBoolean(arg("relationships", "true")));
		if (args.containsKey("datasets"))
			settings.setDatasetFilter(new ArrayList<>(List.of(arg("datasets", null).split(","))));
		if (args.containsKey("query")) {
			settings.setImportQueryAndEnvelope(arg("query", null), args.containsKey("envelope") ? numbers("envelope", null) : null, arg("anchor", null));
			settings.put(FileGDBImportParameters.IMPORT_PARAM_USE_IMPORT_ENVELOPE, true);
		}
		FileGDBImportWizard wizard = new FileGDBImportWizard();
		wizard.setParams(settings);
		Dialog dialog = new Dialog(wizard);
		dialog.create();
		dialog.finish();
		printScene(model);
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
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof Composite c)
			for (Control child : c.getChildren()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Prints the layers with their objects and attributes, the import sessions' data and the extracted textures. */
	private static void printScene(CEModel model) {
		for (CELayer layer : model.getLayers()) {
			System.out.println(layer.getLabel() + " (" + layer.getClass().getSimpleName() + ")");
			for (Object o : layer.getLayerObjects(true)) {
				System.out.println("  " + o);
				model.getAttributeMap().getAttributes((IAttributeObject) o).forEach((k, v) -> System.out.println("    " + k + " = " + v));
			}
			List<?> objects = layer.getLayerObjects(true);
			if (!objects.isEmpty())
				System.out.println("  stored dataset: " + FileGDBImportSession.getStoredDatasetReader(model, (IAttributeObject) objects.get(0)));
		}
		System.out.println("stored relationship BuildingOwners: " + FileGDBImportSession.getRelationship(model, "\\City\\Buildings", "BuildingOwners"));
		System.out.println("stored domains: " + FileGDBImportSession.getFGDBSessionDomains(model).keySet());
		File data = WorkspaceResources.toFile(CEFolder.DATA.getFolder(CEFolder.getCurrentProject(), true));
		for (File f : data.listFiles())
			printFiles(f);
	}

	private static void printFiles(File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files)
			System.out.println(f.getPath() + " (" + f.length() + " bytes)");
	}
}
