package com.esri.formats.filegdb;

/**
 * Keys of table and field definition records.
 */
public interface ITableTokenMap {

	/**
	 * Keys of table and field definition records.
	 */
	public enum TableDefinitionTokens {
		GEOMETRYTYPE, //
		CATALOGPATH, //
		NAME, //
		FIELDNAME, //
		FIELDALIASNAME, //
		FIELDMODELNAME, //
		ALIASNAME, //
		MODELNAME, //
		SHAPEFIELDNAME, //
		SPATIALREFTYPE, //
		WKT, //
		WKID;
	}
}
