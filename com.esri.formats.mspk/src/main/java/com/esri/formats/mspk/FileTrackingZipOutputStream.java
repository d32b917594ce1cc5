/*
 * Zip output stream that records the name of each entry started through putNextEntry, so callers
 * can check whether a path was already written.
 */
package com.esri.formats.mspk;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FileTrackingZipOutputStream extends ZipOutputStream {

    private HashSet<String> entryNames;

    public FileTrackingZipOutputStream(OutputStream out, Charset charset) {
        super(out, charset);
        this.entryNames = new HashSet<>();
    }

    @Override
    public void putNextEntry(ZipEntry e) throws IOException {

        // The name is recorded before the superclass call, so it stays recorded even if starting
        // the entry throws, for example on a duplicate name.
        entryNames.add(e.getName());
        super.putNextEntry(e);
    }

    public boolean containsEntry(String name) {
        return entryNames.contains(name);
    }

}
