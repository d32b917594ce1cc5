/* Stand-in for the FileGDB API's com.esri.filegdbapi.SpatialReferences (Esri's API, not published): spatial references of coordinate systems as ESRI WKT and WKID. */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.ISpatialReferenceInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

public final class SpatialReferences {

	private SpatialReferences() {
	}

	/** An empty spatial reference, for {@link #findSpatialReferenceBySRID}. */
	public static ISpatialReferenceInfo createReferenceInfo() {
		return new Info();
	}

	/** Fills the info with the spatial reference of the EPSG code. */
	public static void findSpatialReferenceBySRID(int srid, ISpatialReferenceInfo info) throws GeodatabaseException {
		try {
			((Info) info).set(CoordSysFactory.fromEPSG(srid));
		} catch (ProjectionException e) {
			throw new GeodatabaseException("Unknown spatial reference " + srid + ": " + e.getMessage());
		}
	}

	/** The spatial reference of the coordinate system (empty for the null projection). */
	public static ISpatialReferenceInfo getSpatialReferenceInfo(CoordSys coordSys) {
		Info info = new Info();
		info.set(coordSys);
		return info;
	}

	/** The xsi:type of a SpatialReference element: esri:ProjectedCoordinateSystem, ...Geographic... or ...Unknown... */
	public static String getSpatialReferenceTypeXML(CoordSys coordSys) {
		String wkt = getSpatialReferenceInfo(coordSys).getSRText();
		return wkt.isEmpty() ? "esri:UnknownCoordinateSystem"
				: wkt.startsWith("GEOGCS") ? "esri:GeographicCoordinateSystem" : "esri:ProjectedCoordinateSystem";
	}

	/** Appends the ESRI WKT, the WKID (if known) and the xsi:type of the coordinate system's spatial reference. */
	public static void coordSys2XML(CoordSys coordSys, StringBuilder wkt, StringBuilder wkid, StringBuilder spatialReferenceType) {
		ISpatialReferenceInfo info = getSpatialReferenceInfo(coordSys);
		wkt.append(info.getSRText());
		if (info.getAuthSRID() > 0)
			wkid.append(info.getAuthSRID());
		spatialReferenceType.append(getSpatialReferenceTypeXML(coordSys));
	}

	private static final class Info implements ISpatialReferenceInfo {

		private String srText = "";

		private int authSRID;

		void set(CoordSys coordSys) {
			if (coordSys == null || coordSys == CoordSysFactory.getNullProjection())
				return;
			try {
				srText = coordSys.getEsriWktWithAuth();
				authSRID = Integer.parseInt(coordSys.getCode());
			} catch (ProjectionException | NumberFormatException e) {
				authSRID = 0;
			}
		}

		@Override
		public String getSRText() {
			return srText;
		}

		@Override
		public int getAuthSRID() {
			return authSRID;
		}
	}
}
