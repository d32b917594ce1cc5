/*
 * Message keys for the plugin's UI texts, each resolved through one resource bundle that is loaded
 * once, when the enum class initializes. The bundle is looked up under OSGI-INF/l10n/ for the
 * default locale. If loading fails or a key is absent, value returns the key text flagged by
 * I18Ncaf instead of throwing.
 */
package com.esri.formats.mspk;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {

    SELECT_OUTPUT_FILE,
    OUTPUT_FILE,
    MOBILE_SCENE_PACKAGE_EXPORT,
    EXPORT_SCENE_AS_A_MOBILE_SCENE_PACKAGE,
    THE_SPECIFIED_FILE_PATH_IS_NOT_VALID_,
    THE_SPECIFIED_FILE_IS_NOT_IN_YOUR_WORKSPACE_,
    THE_SPECIFIED_PATH_IS_A_FOLDER_,
    PLEASE_ENTER_A_FILE_NAME_,
    THE_SPECIFIED_FILE_EXTENSION_DOES_NOT_MATCH_A_MOBILE_SCENE_PACKAGE,
    A_COORDINATE_SYSTEM_NEEDS_TO_BE_SET_TO_EXPORT_A_MOBILE_SCENE_PACKAGE_,
    THE_SPECIFIED_FILE_ALREADY_EXIST_,
    THE_SPECIFIED_FOLDER_DOESN_T_EXIST_IT_WILL_BE_CREATED_,
    CREATING_TILE_PACKAGES_FOR_TERRAIN, PREPARING_MSPK_EXPORT, TEXTURE_PRESET, LOCAL, GLOBAL, EXPORT_CONTENT,
    SELECTION, COMPLETE_SCENE, THE_CURRENT_SCENE_COORDINATE_SYSTEM_IS_NOT_VALID;
    
    private static final ResourceBundle RESOURCE_BUNDLE;

    static{
        RESOURCE_BUNDLE = getBundle();
    }
    
    static ResourceBundle getBundle(){
        try{
            // The custom Control keeps the standard locale suffix and only prefixes the folder.
            // For a German default locale the bundle name becomes
            // OSGI-INF/l10n/com.esri.formats.mspk.I18N_de.
            return ResourceBundle.getBundle(I18N.class.getName(), Locale.getDefault(), new ResourceBundle.Control(){
                @Override
                public String toBundleName(String baseName, Locale locale) {
                    String bundleName = super.toBundleName(baseName, locale);
                    return new StringBuilder().append("OSGI-INF/l10n/").append(bundleName).toString();
                } 
            });
        }catch(Throwable e){
            // Any failure, including a missing bundle, leaves RESOURCE_BUNDLE null, so every value
            // call falls back to flagged keys.
            e.printStackTrace();
            return null;
        }
    }
    
    public String value(){
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
            return I18Ncaf.flagText(toString());
        } else {
            return RESOURCE_BUNDLE.getString(toString());
        }
    }

    /**
     * Placeholders such as {0} in the bundle text are filled from args through MessageFormat. The
     * flagged fallback ignores args.
     */
    public String value(Object ... args) {
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
            return I18Ncaf.flagText(toString());
        } else {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
        }
    }

}
