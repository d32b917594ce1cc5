/* Stand-in for CityEngine's com.esri.agol.common.AbstractWorkspaceItemType (host API, not published): what the
 * portal sharing asks a plug-in about the files of the workspace it knows. Plug-ins register their item types in
 * META-INF/services/com.esri.agol.common.AbstractWorkspaceItemType. */
package com.esri.agol.common;

import com.esri.core.portal.PortalItemType;

import java.io.File;
import java.util.Arrays;
import java.util.ServiceLoader;

public abstract class AbstractWorkspaceItemType {
	/** @return the registered item type of the file, by its extension; null if none knows it */
	public static AbstractWorkspaceItemType forFile(File file) {
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
		for (AbstractWorkspaceItemType type : ServiceLoader.load(AbstractWorkspaceItemType.class))
			if (Arrays.asList(type.getSourceExts()).contains(ext))
				return type;
		return null;
	}

	/** @return the extensions (without dot) of the files of this type */
	public abstract String[] getSourceExts();

	/** @return the portal item type the files are shared as */
	public abstract PortalItemType getType();

	/** @return whether the portal can publish such an item as a service */
	public abstract boolean canPublish();
}
