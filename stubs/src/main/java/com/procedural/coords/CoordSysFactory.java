/* Stand-in for CityEngine's com.procedural.coords.CoordSysFactory (the host's API, not published): coordinate systems by
 * EPSG code through proj4j (with proj4j-epsg), one shared instance per code, and the null projection. */
package com.procedural.coords;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.Proj4jException;

public final class CoordSysFactory {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final Map<Integer, CoordSys> BY_EPSG = new ConcurrentHashMap<>();
	/** Esri's identifier of the unknown coordinate system. */
	private static final CoordSys NULL_PROJECTION = new CoordSys("{B286C06B-0879-11D2-AACA-00C04FA33C20}", "Unknown", null);

	private CoordSysFactory() {
	}

	/** The coordinate system of an EPSG code; the same instance for the same code. */
	public static CoordSys fromEPSG(int code) throws ProjectionException {
		CoordSys cs = BY_EPSG.get(code);
		if (cs == null) {
			try {
				cs = new CoordSys(Integer.toString(code), epsgName(code), CRS_FACTORY.createFromName("EPSG:" + code));
			} catch (Proj4jException | IOException e) {
				throw new ProjectionException("Unknown coordinate system EPSG:" + code, e);
			}
			CoordSys known = BY_EPSG.putIfAbsent(code, cs);
			cs = known != null ? known : cs;
		}
		return cs;
	}

	/** Web Mercator (EPSG:3857). */
	public static CoordSys getWebmercator() throws ProjectionException {
		return fromEPSG(3857);
	}

	/** Web Mercator, or null if it cannot be built. */
	public static CoordSys getWebmercatorNullable() {
		return nullable(3857);
	}

	/** WGS84 longitude/latitude (EPSG:4326), or null if it cannot be built. */
	public static CoordSys getWgs84Nullable() {
		return nullable(4326);
	}

	public static CoordSys getNullProjection() {
		return NULL_PROJECTION;
	}

	/** The WGS84 UTM zone (EPSG:326zz north, 327zz south) that holds the given longitude and latitude in degrees. */
	public static CoordSys getUTM_CSforLonLat(double lon, double lat) {
		int zone = Math.max(1, Math.min(60, (int) Math.floor((lon + 180) / 6) + 1));
		try {
			return fromEPSG((lat < 0 ? 32700 : 32600) + zone);
		} catch (ProjectionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static CoordSys nullable(int code) {
		try {
			return fromEPSG(code);
		} catch (ProjectionException e) {
			return null;
		}
	}

	/** The name of the code in proj4j-epsg's list, the comment line above "<code>". */
	private static String epsgName(int code) throws IOException {
		try (InputStream in = CRSFactory.class.getResourceAsStream("/proj4/nad/epsg")) {
			if (in == null) {
				return "EPSG:" + code;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String key = "<" + code + ">", name = "EPSG:" + code;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("# ")) {
					name = line.substring(2).trim();
				} else if (line.startsWith(key)) {
					return name;
				}
			}
			return "EPSG:" + code;
		}
	}
}
