/*
 * Hands out reference-counted handlers for open file geodatabases, one per file, through one
 * shared factory. create looks the file up in a static cache and either reuses the handler,
 * raising its count, or instantiates the requested handler class and opens it in a task scheduled
 * on FILE_GDB_DOMAIN. destroy lowers the count and, on the last reference, removes the entry and
 * closes the database on the same domain. Each create must be matched by one destroy with the same
 * handler. All cache access is serialized on CACHE_LOCK.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.util.IFileGDBThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.corebounce.io.XFile;
import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;

public final class DatabaseFactory implements IFileGDBThread {

	private static final Object CACHE_LOCK = new Object();

	/**
	 * Locked by the open task and kept held while a database is open. It is released when open
	 * throws, or later by the close task. ReentrantLock.unlock must run on the thread that locked
	 * it, so both tasks need to run on the same thread.
	 */
	private static final ReentrantLock OPEN_DATABASES_LOCK = new ReentrantLock();

	private static final Map<XFile, AbstractDatabaseHandler> GDBCACHE = 
	new HashMap<XFile, AbstractDatabaseHandler>();

	private static DatabaseFactory SINGLETON = null;

	/**
	 * Longest absolute path, in characters, that create accepts.
	 */
	private static final int FILEGDBAPI_MAX_PATH_LENGTH = 260;

	private static final boolean DBG = false;

	public static synchronized DatabaseFactory get() {
		if (SINGLETON == null) {
			SINGLETON = new DatabaseFactory();
		}
		return SINGLETON;
	}

	/**
	 * Same characters as the field-name set plus backslash, so catalog path separators survive
	 * cleaning.
	 */
	private static final String VALID_PATH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_\\";

	public static String getCleanFieldName(final String fieldName) {
		if (fieldName.isEmpty()) {
			return fieldName; // won't make much sense anyways
		}
		return TextUtilities.filterFirstNotNumber(fieldName,
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_");
	}

	public static String getCleanCatalogPath(final String catalogPath) {
		if (catalogPath.isEmpty()) {
			return catalogPath; // won't make much sense anyways
		}
		return TextUtilities.filterFirstNotNumber(catalogPath, VALID_PATH_CHARS);
	}

	/**
	 * Strips a trailing .gdb, filters the rest against letters, digits and underscore with
	 * TextUtilities.filter, then appends .gdb again. If filtering leaves nothing, the result is
	 * default.gdb.
	 */
	public static String getCleanDatabaseName(final String databaseName) {
		String nameWithoutExtension = databaseName;
		final String extension = ".gdb";
		if (databaseName.endsWith(extension)) {
			nameWithoutExtension = databaseName.substring(0, databaseName.length() - extension.length());
		}
		nameWithoutExtension = TextUtilities.filter(nameWithoutExtension,
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_");
		if (nameWithoutExtension.isEmpty()) {
			nameWithoutExtension = "default";
		}
		return nameWithoutExtension + extension;
	}

	public abstract static class AbstractDatabaseHandler implements IFileGDBThread,
			IGeodatabaseDriverProvider {

		protected IGeodatabase database;

		/**
		 * Number of outstanding create calls for this handler; only the factory changes it, and
		 * only under CACHE_LOCK.
		 */
		private int refCount;

		protected abstract void open(XFile gdbFile) throws GeodatabaseException;

		protected void close() throws GeodatabaseException {
			// Closing twice, or closing a handler whose open never set database, throws.
			if (this.database == null) {
				throw new GeodatabaseException(
						"Cannot close file geodatabase: database is not open (or has already been closed)");
			}
			try {
				DRIVER.closeGeodatabase(this.database);
			} finally {
				// database is cleared even when the driver's close throws, so the handler counts
				// as closed afterwards.
				this.database = null;
			}
		}

	}

	private DatabaseFactory() {
	}

	public AbstractDatabaseHandler create(final XFile gdbFile, final Class<?> handlerType)
			throws GeodatabaseException {
		// The limit applies to the absolute path: a 261-character path is rejected before any
		// cache lookup.
		if (gdbFile.getAbsolutePath().length() > FILEGDBAPI_MAX_PATH_LENGTH) {
			throw new GeodatabaseException("Path is too long for the FileGDB API: " + gdbFile);
		}
		synchronized (CACHE_LOCK) {
			AbstractDatabaseHandler dbh = GDBCACHE.get(gdbFile);
			if (dbh != null) {
				// One file maps to one handler, so asking for the same file with a different
				// handler class fails rather than opening the file twice.
				if (dbh.getClass() != handlerType) {
					throw new IllegalArgumentException("Cannot aquire handler for "
							+ handlerType.getName() + " - it is already in use.");
				}
				++dbh.refCount;
				assert dbh.refCount > 1;
				if (DBG) {
					dumpCacheStats("found in cache");
				}
				return dbh;
			}

			// Opening happens while CACHE_LOCK is held, so concurrent creates for any file wait
			// until this open finishes.
			dbh = createInternal(gdbFile, handlerType);
			++dbh.refCount;
			assert dbh.refCount == 1;

			assert !GDBCACHE.containsKey(gdbFile);
			GDBCACHE.put(gdbFile, dbh);
			if (DBG) {
				dumpCacheStats("created");
			}
			return dbh;
		}
	}

	public void destroy(final AbstractDatabaseHandler dbh) throws GeodatabaseException {
		synchronized (CACHE_LOCK) {
			XFile gdbFile = null;
			// Finds the cache key by identity, scanning every entry.
			for (final Map.Entry<XFile, AbstractDatabaseHandler> e : GDBCACHE.entrySet()) {
				if (e.getValue() == dbh) {
					gdbFile = e.getKey();
					break;
				}
			}
			assert gdbFile != null;
			assert dbh.refCount > 0;
			// Trace: two creates for one file leave refCount at 2. The first destroy lowers it to
			// 1, and the second removes the entry and closes the database; the count is not
			// brought to 0 because the handler leaves the cache.
			if (dbh.refCount == 1) {
				GDBCACHE.remove(gdbFile);
				destroyInternal(dbh);
				if (DBG) {
					dumpCacheStats("destroyed");
				}
			} else {
				--dbh.refCount;
				if (DBG) {
					dumpCacheStats("not removed (still " + dbh.refCount + ")");
				}
			}
		}
	}

	private AbstractDatabaseHandler createInternal(final XFile gdbFile, final Class<?> handlerType)
			throws GeodatabaseException {
		// Single-element arrays carry the handler and the exception out of the anonymous Runnable.
		// They are read right after schedule returns, which relies on Exec.SYNC having finished
		// the task by then.
		final AbstractDatabaseHandler[] dbh = new AbstractDatabaseHandler[1];
		final GeodatabaseException[] exc = new GeodatabaseException[1];
		FILE_GDB_DOMAIN.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					OPEN_DATABASES_LOCK.lock();
					try {
						dbh[0] = (AbstractDatabaseHandler) handlerType.newInstance();
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
						throw new GeodatabaseException(e.getMessage());
					}
					try {
						dbh[0].open(gdbFile);
					} catch (final GeodatabaseException e) {
						// If open threw after setting database, close releases it; otherwise close
						// throws and that exception is dropped, so the open error is the one
						// reported.
						try {
							dbh[0].close();
						} catch (final GeodatabaseException ee) {
							// ignore for now
						}
						// Released here because no destroy will follow for a handler that failed
						// to open.
						OPEN_DATABASES_LOCK.unlock();
						throw e;
					}
				} catch (final GeodatabaseException e) {
					exc[0] = e;
				}
			}

			@Override
			public String toString() {
				return I18N.OPENING_GDB.value();
			}
		}, Exec.SYNC);

		if (exc[0] != null) {
			throw exc[0];
		}

		return dbh[0];
	}

	private void destroyInternal(final AbstractDatabaseHandler dbh) throws GeodatabaseException {
		final GeodatabaseException[] exc = new GeodatabaseException[1];
		FILE_GDB_DOMAIN.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					dbh.close();
				} catch (final GeodatabaseException e) {
					exc[0] = e;
				} finally {
					// Released whether or not close succeeds, pairing with the lock taken when
					// this handler was opened.
					OPEN_DATABASES_LOCK.unlock();
				}
			}

			@Override
			public String toString() {
				return I18N.CLOSING_GDB.value();
			}
		}, Exec.SYNC);
		if (exc[0] != null) {
			throw exc[0];
		}
	}

	private static void dumpCacheStats(final String message) {
		System.out.println(message + ": GDBCACHE #entries = " + GDBCACHE.size());
		for (final Map.Entry<XFile, AbstractDatabaseHandler> e : GDBCACHE.entrySet()) {
			System.out.println(e.getKey().getAbsolutePath());
		}
	}
}
