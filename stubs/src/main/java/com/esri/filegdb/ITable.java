/* Stand-in for the FileGDB API's com.esri.filegdb.ITable (Esri's API, not published): an open table or feature class. */
package com.esri.filegdb;

public interface ITable {

	/**
	 * Rows that match the where clause (comparisons such as OBJECTID > 0 or NAME = 'x' joined by AND/OR; empty for all)
	 * and whose shape extent intersects the envelope. All fields are returned whatever the subfields say.
	 */
	IEnumRows search(String subfields, String whereClause, IEnvelope envelope, boolean recycling) throws GeodatabaseException;

	IEnumRows search(String subfields, String whereClause, boolean recycling) throws GeodatabaseException;

	/** Extent of all shapes; NaN where unknown. */
	IEnvelope getExtent() throws GeodatabaseException;

	/** Adds the field that the field definition XML describes. */
	void addField(String fieldDefinition) throws GeodatabaseException;

	/** A new row with all values null, for {@link #insert}. */
	IRow createRowObject() throws GeodatabaseException;

	/** Stores the row with the next object id. */
	void insert(IRow row) throws GeodatabaseException;

	/** Load-only mode and the write lock each hold a lock file in the geodatabase while on. */
	void loadOnlyMode(boolean on) throws GeodatabaseException;

	void setWriteLock() throws GeodatabaseException;

	void freeWriteLock() throws GeodatabaseException;
}
