/* Stand-in for the FileGDB API's com.esri.filegdb.Num (Esri's API, not published): a number handed back through an argument. */
package com.esri.filegdb;

public class Num {

	public long value;
}
