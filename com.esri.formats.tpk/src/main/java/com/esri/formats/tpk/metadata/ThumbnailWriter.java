/*
 * Serves one bundled thumbnail image in three ways: as Base64 text, copied to a stream, or stored
 * in the package at esriinfo/thumbnail/thumbnail.png through writeMetaData. Each method opens its
 * own resource stream and closes it through try-with-resources.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.ITilePackageWriter;
import com.esri.formats.tpk.TilePackageExporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.corebounce.io.IOUtilities;

public class ThumbnailWriter {

	private static final String PK_THUMBNAIL_PATH = "esriinfo/thumbnail/thumbnail.png";
	private static final String PLUGIN_THUMBNAIL_PATH = "/icons/thumbnail.png";

	public static String getThumbnailPath() {
		return PK_THUMBNAIL_PATH;
	}

	public static String getThumbnailBase64() throws IOException {
		try (InputStream thumbnail = getThumbnail()) {
			return IOUtilities.encodeBase64(IOUtilities.readFully(thumbnail));
		}
	}
	
	public static void writeThumbnail(OutputStream stream) throws IOException {
		try (InputStream thumbnail = getThumbnail()) {
			IOUtilities.copy(thumbnail, stream, false);
		}
	}

	public static void writeThumbnail(ITilePackageWriter writer) throws IOException {
		try (InputStream thumbnail = getThumbnail()) {
			writer.writeMetaData(IOUtilities.readFully(thumbnail), new File(PK_THUMBNAIL_PATH));
		}
	}

	private static InputStream getThumbnail() {
		// The leading slash makes the path absolute on the classpath rather than relative to the
		// exporter's package. getResourceAsStream returns null when nothing is found there.
		return TilePackageExporter.class.getResourceAsStream(PLUGIN_THUMBNAIL_PATH);
	}

}
