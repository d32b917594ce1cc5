/*
 * Maps each constant to translated text from a resource bundle that is loaded once, when the enum
 * class initializes, from the OSGI-INF/l10n folder for the default locale. value() returns the
 * bundle text, and value(args) also fills MessageFormat placeholders. If the bundle failed to load
 * or lacks the key, both return I18Ncaf.flagText of the constant name.
 */
package com.esri.formats.tpk;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

/**
 * Translated texts for this plugin.
 * 
 */
// ANT_INSERT_I18N_DO_NOT_DELETE
public enum I18N {

	/**
	 * Constant names serve directly as bundle keys, so renaming a constant also means renaming its
	 * key in every translation file.
	 */
	SELECTION_IS_EMPTY_SELECT_SOME_TERRAINS_FIRST,
	NO_OPEN_SCENE_OPEN_A_app_SCENE_FIRST,
	WRITING_TPK,
	TILE_PACKAGE_EXPORT,
	OUTPUT_FOLDER,
	BASE_NAME,
	SELECT_TILE_PACKAGE_FOLDER,
	THE_FOLDER_SPECIFIED_IS_NOT_A_VALID_DIRECTORY_,
	THE_FOLDER_NEEDS_TO_BE_SPECIFIED_AS_AN_ABSOLUTE_PATH_,
	THE_FILE_NAME_SPECIFIED_IS_NOT_A_VALID_FILE_NAME_,
	A_COORDINATE_SYSTEM_NEEDS_TO_BE_SET_TO_EXPORT_A_TPK,
	EXPORT_TERRAIN_AS_TILE_PACKAGE,
	THE_SPECIFIED_FOLDER_DOESN_T_EXIST_IT_WILL_BE_CREATED,
	MAPS,
	BASEMAP_ELEVATION,
	BASEMAP_ONLY,
	ELEVATION_ONLY,
	SCENE_ENVIRONMENT,
	CREATE_A_GLOBAL_SCENE,
	CREATE_A_LOCAL_SCENE,
	THE_CURRENT_SCENE_COORDINATE_SYSTEM_IS_NOT_VALID_FOR_A_TILEPACKAGE_EXPORT,
	BASEMAP,
	ELEVATION,
	PREPARING_DATA,
	COMPUTING_TILES,
	PACKING_FILE,
	PREPARING_THE_TPK_EXPORT,
	VERTICAL_OFFSET;

	/**
	 * Loads the localized resource bundle.
	 * 
	 * @return resource bundle
	 */
	static ResourceBundle getBundle() {
		try {
			return ResourceBundle
					.getBundle(
							I18N.class.getName(),
							Locale.getDefault(),
							new ResourceBundle.Control() {
								/**
								 * @see java.util.ResourceBundle.Control#toBundleName(java.lang.String,
								 *      java.util.Locale)
								 */
								@Override
								public String toBundleName(String baseName,
										Locale locale) {
									String s = super.toBundleName(baseName,
											locale);
									// The folder prefix makes the lookup happen inside
									// OSGI-INF/l10n: for example, "com.esri.formats.tpk.I18N_de"
									// becomes "OSGI-INF/l10n/com.esri.formats.tpk.I18N_de".
									return new StringBuilder()
											.append("OSGI-INF/l10n/")
											.append(s).toString();
								}
							});
		} catch (Throwable t) {
			// Any failure is printed and turned into null, so building RESOURCE_BUNDLE never
			// throws and both value methods check for null.
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Resource bundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	/**
	 * @see Enum#toString()
	 * 
	 * @return Long text
	 */
	public String value() {
		if (RESOURCE_BUNDLE != null
				&& RESOURCE_BUNDLE.containsKey(toString())) {
			return RESOURCE_BUNDLE.getString(toString());
		}
		return I18Ncaf.flagText(toString());
	}

	/**
	 * @see Enum#toString()
	 * 
	 * @param args format parameters
	 * @return Long text
	 */
	public String value(Object... args) {
		if (RESOURCE_BUNDLE != null
				&& RESOURCE_BUNDLE.containsKey(toString())) {
			// Arguments are applied only to translated text, and the fallback ignores them.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
		}
		return I18Ncaf.flagText(toString());
	}

}
