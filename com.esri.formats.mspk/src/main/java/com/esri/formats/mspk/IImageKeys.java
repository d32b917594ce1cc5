/*
 * Absolute resource paths of the plugin's PNG icons, one per constant.
 */
package com.esri.formats.mspk;

public interface IImageKeys {
    final String MSPK = "/icons/mspk64x64.png";
    final String GLOBAL = "/icons/global32x32.png";
    final String LOCAL = "/icons/local32x32.png"; 
    final String SELECTION = "/icons/selection32x32.png"; 
    final String COMPLETE_SCENE = "/icons/completeScene32x32.png";
}
