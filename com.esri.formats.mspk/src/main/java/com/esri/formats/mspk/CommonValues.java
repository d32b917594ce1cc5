package com.esri.formats.mspk;

/** Contains values shared across several components of the plugin. */
interface CommonValues {
    /**
     * Prefix of a data URI holding a base64-encoded PNG.
     */
    String DATA_BASE64 = "data:image/png;base64,";
    String MSPK_TYPE = "Mobile Scene Package";
    String[] DEFAULT_KEYWORDS = {"Mobile Scene", "Scene", "3D", "CityEngine", "Mobile"};
}
