package example;

import com.esri.formats.tpk.TilePackageExportWizard;
import com.esri.formats.tpk.TilePackageExportWizardPage;
import com.esri.formats.tpk.TilePackageScriptInterfaceExport;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.inspectors.Inspector;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The start: plays CityEngine's part for one job. It builds a scene from its arguments, selects what the job needs and
 * runs the job the way CityEngine does (a wizard in a dialog, a script interface through its methods, ...), then prints
 * what came out. Arguments are a job name and key=value settings; see README.md.
 */
public class Example {
	private final Map<String, String> args = new LinkedHashMap<>();

	public static void main(String[] argv) throws Exception {
		if (argv.length == 0) {
			System.out.println("usage: Example tpk-script|tpk-wizard|inspector [key=value ...]  (see README.md)");
			return;
		}
		// CityEngine's user interface is up before anything runs; its OSGi framework starts the plug-ins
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
		case "tpk-wizard" -> e.tpkWizard();
		case "inspector" -> e.inspector();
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
	 * Opens the scene scenes/NAME.cej (scene=NAME; none: no scene is open) of the project Example in the workspace
	 * folder workspace=DIR, in the coordinate system epsg=CODE (none: no coordinate system, unknown: one without EPSG
	 * code), with a terrain if heightmap= is given.
	 */
	private CEModel openScene() throws Exception {
		File workspace = workspaceFolder();
		for (String folder : new String[] { "scenes", "data", "models" })
			new File(workspace, "Example/" + folder).mkdirs();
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
			model.addLayer(new CEFunctionAttributeLayer(model, arg("terrain", "Terrain"), heightmap,
					new File(arg("texture", arg("heightmap", null))), numbers("extent", "500000,5200000,2000,2000"),
					cs == null ? 1 : cs.getToMeter()));
		}
		return model;
	}

	/** J6: the tile package export as CityEngine's Python runs it, on the scene's terrains. */
	private void tpkScript() throws Exception {
		CEModel model = openScene();
		List<?> objects = model == null ? List.of() : List.copyOf(model.getLayers());
		TilePackageScriptInterfaceExport settings = new TilePackageScriptInterfaceExport();
		settings.setPath(arg("out", new File("target/tpk").getAbsolutePath()));
		settings.setBaseName(arg("base", arg("scene", "Example")));
		settings.setMaps(arg("maps", "BASEMAP_AND_ELEVATION"));
		settings.setSceneType(arg("sceneType", "GLOBAL"));
		settings.setVerticalOffset(Float.parseFloat(arg("offset", "-0.2")));
		settings.setOverwrite(Boolean.parseBoolean(arg("overwrite", "true")));
		if (!args.containsKey("out"))
			new File(settings.getPath()).mkdirs();
		try {
			settings.export(objects, Boolean.parseBoolean(arg("popup", "false")));
		} catch (org.eclipse.core.commands.ExecutionException ex) {
			System.out.println("Export refused: " + ex.getMessage());
			return;
		}
		printFiles(new File(settings.getPath()));
	}

	/** J5: File > Export > Tile Package with the scene's terrains selected. */
	private void tpkWizard() throws Exception {
		CEModel model = openScene();
		TilePackageExportWizard wizard = new TilePackageExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(model == null ? List.of() : model.getLayers()));
		openWizard(wizard);
		// the folder the page used last, from the scene's store where the page keeps its fields
		if (model != null)
			printFiles(new File(model.getStore(TilePackageExportWizardPage.class.toString()).getString("folder")));
	}

	/** J3: the inspector on the .gdb folder gdb=PATH, in a shell. */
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

	private static void printFiles(File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files)
			System.out.println(f.getPath() + " (" + f.length() + " bytes)");
	}
}
