/*
 * Workspace item type that matches files by the mobile scene package extension, maps them to the
 * portal's mobile scene package type and marks them as not publishable.
 */
package com.esri.formats.mspk;

import com.esri.agol.common.AbstractWorkspaceItemType;
import com.esri.core.portal.PortalItemType;

public class ItemTypeMSPK extends AbstractWorkspaceItemType {

    private static final String[] EXTS = { MobileScenePackageExporter.MSPK_FILE_EXT };

    @Override
    public String[] getSourceExts() {
        return EXTS;
    }

    @Override
    public PortalItemType getType() {
        return PortalItemType.MOBILE_SCENE_PACKAGE;
    }

    @Override
    public boolean canPublish() {
        return false;
    }

}
