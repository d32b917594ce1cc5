/* Stand-in for the FileGDB API's com.esri.filegdb.IShapeBuffer (Esri's API, not published): a shape as Esri shape buffer bytes. */
package com.esri.filegdb;

public interface IShapeBuffer {

	/** Shape types of the Esri shape buffer (their codes are the shapefile's and the extended shape buffer's). */
	enum ShapeType {
		shapeNull, shapePoint, shapePointM, shapePointZM, shapePointZ, shapeMultipoint, shapeMultipointM, shapeMultipointZM,
		shapeMultipointZ, shapePolyline, shapePolylineM, shapePolylineZM, shapePolylineZ, shapePolygon, shapePolygonM,
		shapePolygonZM, shapePolygonZ, shapeMultiPatchM, shapeMultiPatch, shapeGeneralPolyline, shapeGeneralPolygon,
		shapeGeneralPoint, shapeGeneralMultipoint, shapeGeneralMultiPatch
	}

	/** Geometry types of feature classes. */
	enum GeometryType {
		esriGeometryNull("Null"), esriGeometryPoint("Point"), esriGeometryMultipoint("Multipoint"), //
		esriGeometryPolyline("Polyline"), esriGeometryPolygon("Polygon"), esriGeometryMultiPatch("MultiPatch");

		private final String label;

		GeometryType(String label) {
			this.label = label;
		}

		/** The name in definition XML, e.g. esriGeometryPoint. */
		public String toEsriName() {
			return name();
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** The basic shape type (without the flags of the general types). */
	ShapeType getShapeType();

	boolean hasZs(ShapeType type);

	/** The shape buffer bytes themselves. */
	byte[] shapeBuffer();
}
