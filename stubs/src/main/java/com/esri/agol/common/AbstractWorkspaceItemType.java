/* Stand-in for CityEngine's com.esri.agol.common.AbstractWorkspaceItemType (host API, not published): what the
 * portal sharing asks a plug-in about the files of the workspace it knows. */
package com.esri.agol.common;

import com.esri.core.portal.PortalItemType;

public abstract class AbstractWorkspaceItemType {
	/** @return the extensions (without dot) of the files of this type */
	public abstract String[] getSourceExts();

	/** @return the portal item type the files are shared as */
	public abstract PortalItemType getType();

	/** @return whether the portal can publish such an item as a service */
	public abstract boolean canPublish();
}
