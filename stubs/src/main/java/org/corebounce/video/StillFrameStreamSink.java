/* Stand-in for CityEngine's org.corebounce.video.StillFrameStreamSink (the host's API, not published): encodes one frame into
 * a stream on close, as PNG/JPEG (javax.imageio, by MIME type) or as LERC ("image/lerc"). */
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class StillFrameStreamSink implements IFrameSink {
	static final String MIME_LERC = "image/lerc";

	private OutputStream stream;
	private String mimeType;
	private Frame frame;

	/** Key/value metadata of the still; the encoders here write none. */
	public void setMetadata(Map<String, ?> metadata) {
	}

	public void setStream(OutputStream stream, String mimeType) {
		this.stream = stream;
		this.mimeType = mimeType;
	}

	@Override
	public void setFrame(Frame frame) {
		this.frame = frame;
	}

	/** Encodes the frame, if one was set, into the stream and closes the stream. */
	@Override
	public void close() {
		try (OutputStream out = stream) {
			if (frame == null) {
				return;
			}
			if (MIME_LERC.equals(mimeType)) {
				out.write(lerc2(frame));
				return;
			}
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
			if (!writers.hasNext()) {
				throw new IOException("No image writer for " + mimeType);
			}
			ImageWriter writer = writers.next();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
				writer.setOutput(ios);
				writer.write(toImage(frame));
			} finally {
				writer.dispose();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static boolean canWrite(String mimeType) {
		return MIME_LERC.equals(mimeType) || ImageIO.getImageWritersByMIMEType(mimeType).hasNext();
	}

	/** Layer 0 of the frame, top row first. */
	private static BufferedImage toImage(Frame frame) {
		BufferedImage image = new BufferedImage(frame.dimI, frame.dimJ, frame.hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		byte[] rgb = new byte[3];
		for (int y = 0; y < frame.dimJ; y++) {
			for (int x = 0; x < frame.dimI; x++) {
				int j = frame.dimJ - 1 - y;
				frame.getRGB(x, j, 0, rgb);
				int a = Math.round(frame.getAlphaComponent(x, j) * 255);
				image.setRGB(x, y, a << 24 | (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255);
			}
		}
		return image;
	}

	/**
	 * Layer 0, channel 0 of the frame as a Lerc2 (version 3) blob, all numbers little-endian: "Lerc2 ", int version,
	 * uint checksum (Fletcher-32 of the bytes after it), int rows, int columns, int valid pixels, int micro block size,
	 * int blob size, int data type (6 = float), double max error, double min, double max; then the mask: int byte count
	 * (0: all pixels valid, or none if there are no valid pixels) and the run-length coded bit mask (1 = valid, first pixel
	 * in the high bit; int16 counts, n > 0 followed by n literal bytes, -32768 ends); then, unless min equals max, the byte 1
	 * (values stored raw in one sweep) and the valid pixels' floats, top row first. NaN pixels are the invalid ones.
	 */
	private static byte[] lerc2(Frame frame) {
		int rows = frame.dimJ, cols = frame.dimI, n = rows * cols, valid = 0;
		float[] values = new float[n];
		byte[] bits = new byte[(n + 7) / 8];
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int p = 0; p < n; p++) {
			float z = frame.get(p % cols, rows - 1 - p / cols, 0, 0);
			if (!Float.isNaN(z)) {
				values[valid++] = z;
				bits[p >> 3] |= 0x80 >>> (p & 7);
				min = Math.min(min, z);
				max = Math.max(max, z);
			}
		}
		if (valid == 0) {
			min = max = 0;
		}
		int maskBytes = valid == 0 || valid == n ? 0 : bits.length + 2 * ((bits.length + Short.MAX_VALUE - 1) / Short.MAX_VALUE) + 2;
		boolean raw = min < max;
		ByteBuffer b = ByteBuffer.allocate(62 + 4 + maskBytes + (raw ? 1 + 4 * valid : 0)).order(ByteOrder.LITTLE_ENDIAN);
		b.put("Lerc2 ".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(0);
		b.putInt(rows).putInt(cols).putInt(valid).putInt(8).putInt(b.capacity()).putInt(6);
		b.putDouble(0).putDouble(min).putDouble(max).putInt(maskBytes);
		if (maskBytes > 0) {
			for (int off = 0; off < bits.length; off += Short.MAX_VALUE) {
				int len = Math.min(Short.MAX_VALUE, bits.length - off);
				b.putShort((short) len).put(bits, off, len);
			}
			b.putShort(Short.MIN_VALUE);
		}
		if (raw) {
			b.put((byte) 1);
			for (int p = 0; p < valid; p++) {
				b.putFloat(values[p]);
			}
		}
		byte[] blob = b.array();
		b.putInt(10, fletcher32(blob, 14));
		return blob;
	}

	/** Fletcher-32 as Lerc2 uses it: big-endian 16-bit words, sums from 0xffff, folded every 359 words. */
	private static int fletcher32(byte[] data, int from) {
		int sum1 = 0xffff, sum2 = 0xffff, i = from;
		while (i < data.length - 1) {
			for (int end = Math.min(i + 359 * 2, data.length - 1); i < end; i += 2) {
				sum1 += (data[i] & 255) << 8 | data[i + 1] & 255;
				sum2 += sum1;
			}
			sum1 = (sum1 & 0xffff) + (sum1 >>> 16);
			sum2 = (sum2 & 0xffff) + (sum2 >>> 16);
		}
		if (i < data.length) {
			sum1 += (data[i] & 255) << 8;
			sum2 += sum1;
		}
		sum1 = (sum1 & 0xffff) + (sum1 >>> 16);
		sum2 = (sum2 & 0xffff) + (sum2 >>> 16);
		return sum2 << 16 | sum1;
	}
}
