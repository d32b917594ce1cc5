package com.esri.formats.filegdb;

import com.esri.filegdb.FileGDB;
import com.esri.filegdb.IGeodatabaseDriver;

/**
 * DRIVER is resolved once, when the interface is initialised; with no drivers, next() throws
 * NoSuchElementException.
 */
public interface IGeodatabaseDriverProvider {

	/**
	 * First available libFileGDB data access driver.
	 */
	public IGeodatabaseDriver DRIVER = FileGDB.getDrivers().iterator().next();
}
