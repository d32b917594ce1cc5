package example;

import com.esri.formats.tpk.TilePackageScriptInterfaceExport;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays CityEngine's part for one job. It builds a scene from its arguments, selects what the job needs and
 * runs the job the way CityEngine does (a wizard in a dialog, a script interface through its methods, ...), then prints
 * what came out. Arguments are a job name and key=value settings; see README.md.
 */
public class Example {
	private final Map<String, String> args = new LinkedHashMap<>();

	public static void main(String[] argv) throws Exception {
		if (argv.length == 0) {
			System.out.println("usage: Example tpk-script [key=value ...]  (see README.md)");
			return;
		}
		// start the plug-ins, as CityEngine's OSGi framework does
		new com.esri.formats.filegdb.Activator();
		new com.esri.formats.tpk.Activator();
		Example e = new Example();
		for (String a : Arrays.copyOfRange(argv, 1, argv.length)) {
			int eq = a.indexOf('=');
			e.args.put(a.substring(0, eq), a.substring(eq + 1));
		}
		switch (argv[0]) {
		case "tpk-script" -> e.tpkScript();
		default -> throw new IllegalArgumentException("Unknown job " + argv[0]);
		}
	}

	private String arg(String key, String fallback) {
		return args.getOrDefault(key, fallback);
	}

	private double[] numbers(String key, String fallback) {
		return Arrays.stream(arg(key, fallback).split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	/** Opens a scene in the coordinate system epsg=CODE (none with epsg=none), with a terrain if heightmap= is given. */
	private CEModel openScene() throws Exception {
		String epsg = arg("epsg", "32632");
		CoordSys cs = epsg.equals("none") ? null : CoordSysFactory.fromEPSG(Integer.parseInt(epsg));
		CEModel model = new CEModel(arg("scene", "Example"), cs);
		CEModelProvider.getDefault().setCurrentModel(model);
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

	private static void printFiles(File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files)
			System.out.println(f.getPath() + " (" + f.length() + " bytes)");
	}
}
