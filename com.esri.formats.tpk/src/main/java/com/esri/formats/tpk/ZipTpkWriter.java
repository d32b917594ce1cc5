/*
 * Writes tile package files into an uncompressed ZIP archive, one STORED entry per writeData call.
 * The entry's size, compressed size and CRC-32 are computed from the byte array before the entry
 * is opened, as ZipOutputStream requires for STORED entries. The file constructor creates any
 * missing parent directories before opening the output stream.
 */
package com.esri.formats.tpk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.corebounce.util.TextUtilities;

public class ZipTpkWriter extends AbstractTpkWriter {
	
	private final ZipOutputStream zipStream;
	
	/** Create TPK with parent folders if not exists. */
	public ZipTpkWriter(File tpk) throws IOException {
		this(new FileOutputStream(createParentsIfNotExists(tpk)), tpk);
	}

	protected ZipTpkWriter(OutputStream out, File tpk) {
		super(tpk);
		// Entry names are encoded as US-ASCII.
		this.zipStream = new ZipOutputStream(out, StandardCharsets.US_ASCII);
		this.zipStream.setMethod(ZipOutputStream.STORED);
		this.zipStream.setLevel(Deflater.NO_COMPRESSION);
	}
	
	private static File createParentsIfNotExists(File tpk) throws IOException {
		File parent = tpk.getParentFile();
		// A bare file name has no parent folder to create.
		if(parent == null) {
			return tpk;
		}
		// An existing non-directory at the parent path cannot hold the archive, so it fails here
		// instead of when the stream opens.
		if(parent.exists() && ! parent.isDirectory()) {
			throw new IOException("Cannot create containing directory.");
		}
		if(!parent.exists()) {
			Files.createDirectories(parent.toPath());
		}
		return tpk;
	}

	@Override
	protected void writeData(byte[] data, File filepath) throws IOException {
		// putNextEntry, write and closeEntry must run in this order. For STORED entries,
		// closeEntry throws a ZipException if the bytes written disagree with the preset size or
		// CRC.
		zipStream.putNextEntry(createZipEntry(data, filepath));
		zipStream.write(data);
		zipStream.closeEntry();
	}
	
	private static ZipEntry createZipEntry(byte[] data, File filename) {
		ZipEntry zipEntry = new ZipEntry(TextUtilities.toForwardSlashString(filename));
		zipEntry.setSize(data.length);
		// Compressed size equals size because STORED entries are not compressed.
		zipEntry.setCompressedSize(data.length);
		zipEntry.setCrc(getCrcChecksum(data));
		return zipEntry;
	}
	
	private static long getCrcChecksum(byte[] value) {
		CRC32 crc32 = new CRC32();
		crc32.update(value);
		return crc32.getValue();
	}
	
	@Override
	public void close() throws IOException {
		// Writes the ZIP central directory and closes the underlying output stream.
		zipStream.close();
	}
	
}
