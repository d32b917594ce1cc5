/*
 * Lists the plugin's localized message keys and resolves each one to text from a resource bundle.
 * The bundle is loaded once for the default locale under OSGI-INF/l10n. Each constant's own name
 * is its key. When the bundle failed to load or lacks the key, the name is passed to
 * I18Ncaf.flagText instead.
 */
package com.esri.formats.filegdb;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {

	OPENING_GDB, //
	CLOSING_GDB, //
	PATH_MUST_NOT_BE_EMPTY, //
	INVALID_FILENAME, //
	INVALID_FILENAME_EXTENSION_MUST_BE_GDB, //
	PARENT_PATH_IS_NOT_VALID, //
	PARENT_PATH_IS_NOT_WRITABLE, //
	THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK, //
	ERROR_WHILE_TRYING_TO_READ_EXISTING_GEODATABASE, //
	FILTERING_SELECTION, //

	EXPORTING_STREET_SEGMENTS_TO_FILEGDB, //
	FILEGDB_IMPORT_WARNING_SUMMARY_FOR_label, //
	IGNORED_failedRows_FEATURES_WITH_INVALID_SHAPE_BUFFERS, //
	IGNORED_holeCount_HOLES, //
	IGNORED_degeneratePartCounter_DEGENERATE_PARTS_FACES, //
	FILEGDB_IMPORT, //
	SELECT_ALL_DATASETS, //
	DESELECT_ALL_DATASETS, //
	ANALYZING_dbReader_getName, //
	VERIFYING_COORDINATE_SYSTEM, //
	VALIDATING_SPATIAL_EXTENT, //
	READING_DATABASE_gdb_getName, //
	FILE_GEODATABASE_IMPORT, //

	// UI
	IMPORT, //
	STORE_DATA_OF_IMPORTED_DATASETS, //
	IMPORTING_dsReader, //
	DATASET_PATH, //
	ALIAS, //
	TYPE, //
	COUNT, //
	READABLE, //
	CS_AUTHORITY, //
	CS_DESCRIPTION, //

	// Dialogs
	UNABLE_TO_IMPORT_NOT_A_FEATURE_CLASS, //
	UNABLE_TO_IMPORT_NO_CONTENT, //
	UNABLE_TO_IMPORT_UNKNOWN_ERROR, //
	SELECTED_FILE_INPUT_IS_NOT_A_DIRECTORY_OR_DOES_NOT_EXIST, //
	FILEGEODATABASE_DIRECTORY_MUST_END_WITH_IGeodatabase_GDB_EXT, //
	PLEASE_OPEN_A_SCENE_BEFORE, //
	PLEASE_SELECT_AT_LEAST_ONE_DATASET_TO_IMPORT, //
	UNABLE_TO_VALIDATE_SPATIAL_EXTENT, //
	THE_EXTENT_OF_THE_SELECTED_DATASETS_IS_NOT_VALID, //
	THE_COMBINED_EXTENT_IS_TOO_LARGE, //
	COULD_NOT_OPEN_DATABASE; //

	/**
	 * Loaded once in the static block, after all constants exist; null when loading threw.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		RESOURCE_BUNDLE = getBundle();
	}

	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle(I18N.class.getName(), Locale.getDefault(),
					new ResourceBundle.Control() {
						@Override
						public String toBundleName(String itsBaseName, Locale locale) {
							// The default bundle name gets the OSGI-INF/l10n/ prefix, so for
							// example com.esri.formats.filegdb.I18N_de becomes
							// OSGI-INF/l10n/com.esri.formats.filegdb.I18N_de.
							String bundleName = super.toBundleName(itsBaseName, locale);
							return new StringBuilder("OSGI-INF/l10n/").append(bundleName).toString();
						}
					});
		} catch (Throwable t) {
			// Any failure, including a missing bundle, is printed and turned into null so that
			// class initialization does not fail.
			t.printStackTrace();
			return null;
		}
	}

	public String value() {
		return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString()) //
				? RESOURCE_BUNDLE.getString(this.toString()) : I18Ncaf.flagText(this.toString());
	}

	public String value(Object... args) {
		// Bundle text is used as a MessageFormat pattern, with args filling {0}, {1} and so on.
		// The fallback ignores args.
		return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString()) //
				? MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), args) //
				: I18Ncaf.flagText(this.toString());
	}
}
