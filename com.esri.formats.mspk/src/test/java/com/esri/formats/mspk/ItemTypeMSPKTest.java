/*
 * Checks that looking up a workspace item type by file maps a .mspk file to ItemTypeMSPK, reports
 * it as a mobile scene package that cannot be published, and gives no type (null) for a .slpk
 * file.
 */
package com.esri.formats.mspk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.agol.common.AbstractWorkspaceItemType;
import com.esri.core.portal.PortalItemType;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The portal sharing looks up the item type of a workspace file by its extension. */
class ItemTypeMSPKTest {
	@Test
	void mspkFilesAreMobileScenePackagesThatCannotBePublished() {
		AbstractWorkspaceItemType type = AbstractWorkspaceItemType.forFile(new File("data/City.mspk"));
		assertInstanceOf(ItemTypeMSPK.class, type);
		assertEquals(PortalItemType.MOBILE_SCENE_PACKAGE, type.getType());
		assertFalse(type.canPublish());
		// The same folder and name with another extension shows that the match rests on the
		// extension alone.
		assertNull(AbstractWorkspaceItemType.forFile(new File("data/City.slpk")));
	}
}
