/*
 * Buffers every byte written to it in memory. On the first close it writes them to the wrapped zip
 * stream as a single entry, with size, compressed size and CRC-32 taken from the complete buffer
 * before the entry is opened. withStream creates one such stream per entry path and closes it
 * after the consumer returns or throws, so the entry is written either way.
 */
package com.esri.formats.mspk;

import com.procedural.coords.ProjectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.corebounce.util.TextUtilities;

final class ZipEntryOutputStream extends OutputStream {

	@FunctionalInterface
	interface IOConsumer<A> {
		void accept(A a) throws IOException, ProjectionException;
	}

	static void withStream(ZipOutputStream os, File name, IOConsumer<ZipEntryOutputStream> consumer)
			throws IOException, ProjectionException {
		final ZipEntryOutputStream stream = new ZipEntryOutputStream(os, name);
		try {
			consumer.accept(stream);
		} finally {
			stream.close();
		}
	}

	private final ByteArrayOutputStream innerStream = new ByteArrayOutputStream();
	private final ZipOutputStream outStream;
	private final File innerPath;
	/**
	 * getAndSet makes close run only once. A consumer that closes the stream itself does not
	 * produce a second entry when withStream closes it again.
	 */
	private AtomicBoolean isClosed = new AtomicBoolean(false);

	ZipEntryOutputStream(ZipOutputStream outStream, File innerPath) {
		this.outStream = outStream;
		this.innerPath = innerPath;
	}

	private void addZipEntry(byte[] bytes) throws IOException {
		outStream.putNextEntry(createZipEntry(bytes, innerPath));
		outStream.write(bytes);
		outStream.closeEntry();
	}

	private static ZipEntry createZipEntry(byte[] bytes, File file) {
		// The entry name uses forward slashes whatever the platform separator is, and the
		// compressed size is set equal to the raw size.
		final ZipEntry result = new ZipEntry(TextUtilities.toForwardSlashString(file));
		result.setSize(bytes.length);
		result.setCompressedSize(bytes.length);
		result.setCrc(getCrcChecksum(bytes));
		return result;
	}

	private static long getCrcChecksum(byte[] bytes) {
		final CRC32 checksum = new CRC32();
		checksum.update(bytes);
		return checksum.getValue();
	}

	@Override
	public void write(int b) throws IOException {
		innerStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		innerStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		innerStream.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (isClosed.getAndSet(true)) {
			return;
		} else {
			innerStream.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
			// everything written.
			addZipEntry(innerStream.toByteArray());
		}
	}
}
