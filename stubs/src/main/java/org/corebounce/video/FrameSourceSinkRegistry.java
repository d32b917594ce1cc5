/* Stand-in for CityEngine's org.corebounce.video.FrameSourceSinkRegistry (the host's API, not published): frame sinks by MIME
 * type or file extension (PNG, JPEG and what else javax.imageio writes, LERC), frame sources for the image files javax.imageio
 * reads (as RGB8Frame, or RGBA8Frame when the image has alpha). */
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public final class FrameSourceSinkRegistry {
	private FrameSourceSinkRegistry() {
	}

	/** A sink for the MIME type; its stream is set with StillFrameStreamSink.setStream. */
	@SuppressWarnings("unchecked")
	public static <T extends IFrameSink> T newSink(String mimeType) {
		if (!StillFrameStreamSink.canWrite(mimeType)) {
			throw new IllegalArgumentException("No frame sink for " + mimeType);
		}
		return (T) new StillFrameStreamSink();
	}

	/** A sink that writes the file, in the format of its extension, when closed. */
	public static IFrameSink newSink(File file) throws IOException {
		String ext = extension(file), mimeType = "lerc".equals(ext) ? StillFrameStreamSink.MIME_LERC : null;
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(ext);
		if (mimeType == null && writers.hasNext()) {
			mimeType = writers.next().getOriginatingProvider().getMIMETypes()[0];
		}
		StillFrameStreamSink sink = newSink(String.valueOf(mimeType));
		sink.setStream(new FileOutputStream(file), mimeType);
		return sink;
	}

	/** A source for the image file, read when opened. */
	public static IFrameSource newSource(File file) {
		if (!ImageIO.getImageReadersBySuffix(extension(file)).hasNext()) {
			throw new IllegalArgumentException("No frame source for " + file);
		}
		return new ImageSource();
	}

	private static String extension(File file) {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static final class ImageSource implements IFrameSource {
		private Frame frame;

		@Override
		public void open(File file) throws IOException {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IOException("Cannot read the image " + file);
			}
			int w = image.getWidth(), h = image.getHeight();
			frame = image.getColorModel().hasAlpha() ? new RGBA8Frame(w, h) : new RGB8Frame(w, h, 1);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					frame.setARGB(x, h - 1 - y, 0, image.getRGB(x, y));
				}
			}
		}

		@Override
		public Frame getFrame(double time) {
			return frame;
		}

		@Override
		public void close(boolean wait) {
			frame = null;
		}
	}
}
