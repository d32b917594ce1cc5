/* Stand-in for the FileGDB API's com.esri.filegdb.IFieldDef (Esri's API, not published): a field of a table. */
package com.esri.filegdb;

public interface IFieldDef {

	String getName() throws GeodatabaseException;

	String getAlias() throws GeodatabaseException;

	IFieldInfo.FieldType getType() throws GeodatabaseException;
}
