/* Stand-in for the FileGDB API's com.esri.filegdb.IFieldInfo (Esri's API, not published): field types as the definition XML names them. */
package com.esri.filegdb;

public interface IFieldInfo {

	enum FieldType {
		esriFieldTypeSmallInteger("xs:short"), esriFieldTypeInteger("xs:int"), esriFieldTypeSingle("xs:float"), //
		esriFieldTypeDouble("xs:double"), esriFieldTypeString("xs:string"), esriFieldTypeDate("xs:dateTime"), //
		esriFieldTypeOID("xs:int"), esriFieldTypeGeometry("xs:base64Binary"), esriFieldTypeBlob("xs:base64Binary"), //
		esriFieldTypeRaster("xs:base64Binary"), esriFieldTypeGUID("xs:string"), esriFieldTypeGlobalID("xs:string"), //
		esriFieldTypeXML("xs:string");

		private final String xsType;

		FieldType(String xsType) {
			this.xsType = xsType;
		}

		/** The XML schema type of a value, e.g. xs:int. */
		public String toXML() {
			return xsType;
		}
	}
}
