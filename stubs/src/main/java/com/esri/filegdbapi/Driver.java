/*
 * Stand-in for the FileGDB API's com.esri.filegdbapi.Driver (Esri's native File Geodatabase driver, not published):
 * a Java driver that keeps a geodatabase in a plain text format of its own inside the .gdb folder. It cannot read
 * Esri's binary File Geodatabases. The format, "FileGDB text format 1" (all files UTF-8):
 *
 *   <name>.gdb/
 *     gdb.txt                    marker, first line: FileGDB text format 1
 *     domains/<DomainName>.xml   one attribute domain each, as FileGDB domain XML (see below)
 *     datasets/                  one folder per dataset, nested like the catalog path: \Buildings\Roofs is datasets/Buildings/Roofs
 *       .../definition.xml       the dataset definition XML (see below)
 *       .../rows.txt             the rows of a table or feature class (see below)
 *       .../rows.lock            present while the table's write lock or load-only mode is on
 *
 * definition.xml is FileGDB dataset definition XML. Its root element (any name, e.g. esri:DataElement) has an
 * xsi:type of esri:DEFeatureDataset, esri:DEFeatureClassInfo, esri:DETableInfo or esri:DERelationshipClassInfo and
 * these children (others are kept but not read):
 *   all:                   Name (the folder name), AliasName, CatalogPath
 *   tables/feature classes: Fields/FieldArray/Field, each with Name, Type (esriFieldTypeOID, ...SmallInteger,
 *                          ...Integer, ...Single, ...Double, ...String, ...Date, ...Geometry, ...Blob, ...GUID,
 *                          ...GlobalID, ...XML), AliasName, Length, and optionally Domain (a domain definition as
 *                          below, root tag Domain); one field of type OID holds the object id, one of type
 *                          Geometry the shape
 *   feature classes:       ShapeType (esriGeometryPoint, ...Multipoint, ...Polyline, ...Polygon, ...MultiPatch),
 *                          SpatialReference with WKT, WKID and/or LatestWKID (an EPSG code)
 *   relationship classes:  Cardinality (esriRelCardinalityOneToOne, ...OneToMany, ...ManyToMany),
 *                          OriginClassNames/Name and DestinationClassNames/Name (dataset names or catalog paths),
 *                          OriginClassKeys/RelationshipClassKey with ObjectKeyName and KeyRole
 *                          (esriRelKeyRoleOriginPrimary: key field of the origin; esriRelKeyRoleOriginForeign: field
 *                          of the destination that holds the origin's key)
 * A domain definition has DomainName, FieldType, Description and either CodedValues/CodedValue (Name, Code) for
 * xsi:type esri:CodedValueDomain or MinValue and MaxValue for esri:RangeDomain.
 *
 * rows.txt: the first line holds field names separated by tabs, each further line one row with its values
 * separated by tabs in that order (missing fields and values are null). Values: \N is null; strings escape \\ \t
 * \n \r; numbers in Java notation; an empty non-string value is null; dates are ISO-8601 UTC instants
 * (2024-05-01T12:00:00Z); shapes and blobs are the hex digits of their bytes. Lines starting with # are comments.
 *
 * A shape is an Esri shape buffer: the content of a shapefile record without its record header, little-endian:
 * int shape type, then e.g. for a point (1) double x, y; for a point with Z (9) x, y, z; for polylines (3, 10 with Z)
 * and polygons (5, 19 with Z) double xMin, yMin, xMax, yMax, int numParts, numPoints, int parts[numParts] (first
 * point of each part), double x/y of the points, with Z double zMin, zMax, zs[numPoints]; Ms follow the Zs (types
 * 11, 13, 15, 21, 23, 25 and 31). Multipatches (31, 32 and the general 54) add int partTypes[numParts] after the
 * parts (bits 0-7: 0 triangle strip, 1 triangle fan, 2 outer ring, 3 inner ring, 4 first ring, 5 ring, 6 triangles;
 * bits 8 and up: the part's material index). Type 54 carries flags in its high bits (0x80000000 Zs, 0x40000000 Ms,
 * 0x04000000 textures, 0x01000000 materials) and after the Zs/Ms appends:
 *   textures:  int numTexCoords, int firstTexCoord[numParts], float u/v[2 * numTexCoords]
 *   materials: int numMaterials, int size (bytes of the records that follow), then per material int numProps and
 *              per property int type, width, height, alphaOffset, size, byte data[size]; type 2 is a texture whose
 *              data is a JPEG image, followed from alphaOffset on (if > 0) by its zlib-deflated 8-bit alpha channel
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class Driver implements IGeodatabaseDriver {

	/** Whether the .gdb folder holds lock files (files ending in .lock). */
	public static boolean hasLockFiles(File gdb) {
		try (Stream<Path> files = Files.walk(gdb.toPath())) {
			return files.anyMatch(f -> f.getFileName().toString().endsWith(".lock"));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public IGeodatabase openGeodatabase(File gdb, boolean forWriting) throws GeodatabaseException {
		return new Geodatabase(gdb, forWriting);
	}

	@Override
	public IGeodatabase createGeodatabase(File gdb) throws GeodatabaseException {
		if (gdb.exists())
			throw new GeodatabaseException("Cannot create the geodatabase, it exists: " + gdb);
		if (!new File(gdb, "datasets").mkdirs() || !new File(gdb, "domains").mkdirs())
			throw new GeodatabaseException("Cannot create the geodatabase " + gdb);
		Geodatabase.write(new File(gdb, Geodatabase.MARKER), Geodatabase.FORMAT + "\n");
		return new Geodatabase(gdb, true);
	}

	@Override
	public void closeGeodatabase(IGeodatabase database) throws GeodatabaseException {
		Geodatabase gdb = (Geodatabase) database;
		for (Table table : gdb.openTables.toArray(new Table[0]))
			gdb.closeTable(table);
	}
}
