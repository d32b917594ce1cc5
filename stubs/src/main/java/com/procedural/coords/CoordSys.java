/* Stand-in for CityEngine's com.procedural.coords.CoordSys (the host's API, not published): a coordinate system, an EPSG one
 * whose maths is proj4j's, or the null projection (unknown system, no CRS). */
package com.procedural.coords;

import java.math.BigDecimal;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.proj.Projection;

public class CoordSys {
	private final String code;
	private final String label;
	final CoordinateReferenceSystem crs;

	/** @param label the EPSG name, e.g. "WGS 84 / UTM zone 32N"; crs null for the null projection */
	CoordSys(String code, String label, CoordinateReferenceSystem crs) {
		this.code = code;
		this.label = label;
		this.crs = crs;
	}

	/** The EPSG code as a string, e.g. "32632"; the null projection's is Esri's GUID of the unknown coordinate system. */
	public String getCode() {
		return code;
	}

	public String getAuthority() {
		return crs == null ? "" : "EPSG";
	}

	public String getLabel() {
		return label;
	}

	/** The Esri name, e.g. "WGS_1984_UTM_Zone_32N". */
	public String getPeTitle() {
		return crs == null ? label : (crs.isGeographic() ? "GCS_" : "") + esriName(label);
	}

	/** A projected (planar) system; the null projection counts as one. */
	public boolean isPCS() {
		return crs == null || !crs.isGeographic();
	}

	/** Metres per unit; for a geographic system metres per degree along the equator. */
	public double getToMeter() {
		if (crs == null) {
			return 1;
		}
		Projection p = crs.getProjection();
		return crs.isGeographic() ? p.getEllipsoid().getA() * Math.PI / 180 : 1 / p.getFromMetres();
	}

	/** ESRI-flavoured WKT (PROJCS/GEOGCS, names as ArcGIS writes them) from the proj4j parameters. */
	public String getEsriWKT() throws ProjectionException {
		if (crs == null) {
			throw new ProjectionException("The null projection has no WKT", null);
		}
		Projection p = crs.getProjection();
		String proj = param("proj");
		boolean auxSphere = "merc".equals(proj) && p.getEllipsoid().getEccentricitySquared() == 0;
		Ellipsoid e = auxSphere ? Ellipsoid.WGS84 : p.getEllipsoid();
		String gcsName = esriName(label.split(" / ")[0]);
		String pm = p.getPrimeMeridian().getName();
		ProjCoordinate pmLon = new ProjCoordinate(0, 0);
		p.getPrimeMeridian().toGreenwich(pmLon);
		String gcs = "GEOGCS[\"GCS_" + gcsName + "\",DATUM[\"D_" + gcsName + "\",SPHEROID[\"" + esriName(e.getName()) + "\"," + num(e.getA())
				+ "," + num(e.getA() == e.getB() ? 0 : Math.round(1e9 * e.getA() / (e.getA() - e.getB())) / 1e9) + "]],PRIMEM[\"" + pm.substring(0, 1).toUpperCase()
				+ pm.substring(1) + "\"," + num(pmLon.x) + "],UNIT[\"Degree\"," + num(Math.PI / 180) + "]]";
		if (crs.isGeographic()) {
			return gcs;
		}
		double f = p.getFromMetres();
		StringBuilder wkt = new StringBuilder("PROJCS[\"" + getPeTitle() + "\"," + gcs + ",PROJECTION[\"" + esriProjection(proj, auxSphere, p) + "\"]");
		parameter(wkt, "False_Easting", p.getFalseEasting() * f);
		parameter(wkt, "False_Northing", p.getFalseNorthing() * f);
		parameter(wkt, "Central_Meridian", p.getProjectionLongitudeDegrees());
		switch (proj) {
		case "merc" -> parameter(wkt, "Standard_Parallel_1", p.getTrueScaleLatitudeDegrees());
		case "lcc", "aea" -> {
			parameter(wkt, "Standard_Parallel_1", p.getProjectionLatitude1Degrees());
			parameter(wkt, "Standard_Parallel_2", p.getProjectionLatitude2Degrees());
		}
		default -> parameter(wkt, "Scale_Factor", p.getScaleFactor());
		}
		if (auxSphere) {
			parameter(wkt, "Auxiliary_Sphere_Type", 0);
		} else if (!"merc".equals(proj)) {
			parameter(wkt, "Latitude_Of_Origin", p.getProjectionLatitudeDegrees());
		}
		String units = param("units");
		String unit = "us-ft".equals(units) ? "Foot_US" : "ft".equals(units) ? "Foot" : f == 1 ? "Meter" : esriName(p.getUnits().name);
		return wkt.append(",UNIT[\"").append(unit).append("\",").append(num(1 / f)).append("]]").toString();
	}

	/** {@link #getEsriWKT()} with AUTHORITY["EPSG",code] as its last element. */
	public String getEsriWktWithAuth() throws ProjectionException {
		String wkt = getEsriWKT();
		return wkt.substring(0, wkt.length() - 1) + ",AUTHORITY[\"EPSG\"," + code + "]]";
	}

	/** Projects the points (xs[i], ys[i]) of this system in place to WGS84 longitude and latitude in degrees. */
	public void unproject2DLonLatDeg(double[] xs, double[] ys) throws ProjectionException {
		project2D(CoordSysFactory.fromEPSG(4326), xs, ys);
	}

	/** Projects the points (xs[i], ys[i]) of this system in place to dst. */
	public void project2D(CoordSys dst, double[] xs, double[] ys) throws ProjectionException {
		CoordinateTransform t = transformTo(dst);
		ProjCoordinate p = new ProjCoordinate(), q = new ProjCoordinate();
		try {
			for (int i = 0; i < xs.length; i++) {
				p.x = xs[i];
				p.y = ys[i];
				t.transform(p, q);
				xs[i] = q.x;
				ys[i] = q.y;
			}
		} catch (Proj4jException e) {
			throw new ProjectionException("Cannot project from " + label + " to " + dst.label, e);
		}
	}

	/** The proj4j transform from this system to dst. */
	CoordinateTransform transformTo(CoordSys dst) throws ProjectionException {
		if (crs == null || dst.crs == null) {
			throw new ProjectionException("The null projection cannot be projected", null);
		}
		return new BasicCoordinateTransform(crs, dst.crs);
	}

	@Override
	public String toString() {
		return label + " (" + code + ")";
	}

	private String param(String key) {
		for (String p : crs.getParameters()) {
			if (p.startsWith("+" + key + "=")) {
				return p.substring(key.length() + 2);
			}
		}
		return "";
	}

	private static String esriProjection(String proj, boolean auxSphere, Projection p) {
		return switch (proj) {
		case "utm", "tmerc", "etmerc" -> "Transverse_Mercator";
		case "merc" -> auxSphere ? "Mercator_Auxiliary_Sphere" : "Mercator";
		case "lcc" -> "Lambert_Conformal_Conic";
		case "aea" -> "Albers";
		case "laea" -> "Lambert_Azimuthal_Equal_Area";
		case "sterea" -> "Double_Stereographic";
		case "somerc" -> "Hotine_Oblique_Mercator_Azimuth_Center";
		default -> esriName(p.toString());
		};
	}

	private static void parameter(StringBuilder wkt, String name, double value) {
		wkt.append(",PARAMETER[\"").append(name).append("\",").append(num(value)).append(']');
	}

	private static String num(double d) {
		return BigDecimal.valueOf(d).toPlainString();
	}

	/** An EPSG name spelled as Esri names coordinate systems: "WGS 84 / UTM zone 32N" becomes "WGS_1984_UTM_Zone_32N". */
	private static String esriName(String name) {
		return name.replace("WGS 84", "WGS 1984").replace("NAD83", "NAD 1983").replace("NAD27", "NAD 1927")
				.replace("Pseudo-Mercator", "Web Mercator Auxiliary Sphere").replace("zone", "Zone").replaceAll("\\(.*?\\)", "")
				.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
	}
}
