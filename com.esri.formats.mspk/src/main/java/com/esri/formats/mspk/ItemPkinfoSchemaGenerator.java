/*
 * Reuses the tile package pkinfo generator unchanged, except that getType reports the mobile scene
 * package type.
 */
package com.esri.formats.mspk;

import java.io.IOException;
import java.io.OutputStream;

public class ItemPkinfoSchemaGenerator extends com.esri.formats.tpk.metadata.ItemPkinfoSchemaGenerator {

    public ItemPkinfoSchemaGenerator(String sceneName) {
        super(sceneName);
    }

    @Override
    protected String getType() {
        return CommonValues.MSPK_TYPE;
    }
    
    @Override
    public void generateSchema(OutputStream out) throws IOException {
        super.generateSchema(out);
    }

}
