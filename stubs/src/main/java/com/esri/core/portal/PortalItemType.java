/* Stand-in for CityEngine's com.esri.core.portal.PortalItemType (host API, not published): the types of
 * portal items. */
package com.esri.core.portal;

public enum PortalItemType {
	MOBILE_SCENE_PACKAGE
}
