/* Stand-in for CityEngine's org.corebounce.video.Frame (the host's API, not published): a pixel buffer of dimI x dimJ pixels
 * in dimK layers. Rows are stored bottom-up: j = 0 is the bottom row of the image, as in a texture. 8-bit frames store
 * R, G, B(, A) bytes per pixel; pixel (i, j, k) starts at byte ((k * dimJ + j) * dimI + i) * pixelSize of pixels. */
package org.corebounce.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Frame {
	public final int dimI;
	public final int dimJ;
	public final int dimK;
	/** Components per pixel. */
	public final int channelCount;
	/** Bytes per pixel. */
	public final int pixelSize;
	public final ByteBuffer pixels;

	protected Frame(int dimI, int dimJ, int dimK, int channelCount, int bytesPerChannel, ByteBuffer pixels) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
		this.channelCount = channelCount;
		this.pixelSize = channelCount * bytesPerChannel;
		this.pixels = pixels != null ? pixels : ByteBuffer.allocate(dimI * dimJ * dimK * pixelSize).order(ByteOrder.nativeOrder());
	}

	/** A frame of 3 (RGB8Frame) or 4 (RGBA8Frame) byte channels on the given pixel bytes. */
	public static Frame newFrame(int dimI, int dimJ, int dimK, int channelCount, ByteBuffer pixels) {
		return switch (channelCount) {
		case 3 -> new RGB8Frame(dimI, dimJ, dimK, pixels);
		case 4 -> new RGBA8Frame(dimI, dimJ, dimK, pixels);
		default -> throw new IllegalArgumentException("No frame with " + channelCount + " byte channels");
		};
	}

	/** A new, empty frame of the same kind and size. */
	public abstract Frame alloc();

	public boolean hasAlpha() {
		return channelCount == 4;
	}

	/** The mean of R, G and B (or the value of a one-channel frame) at texture coordinates u, v in [0, 1]. */
	public float getBrightnessBilinear(double u, double v, int k) {
		if (channelCount < 3) {
			return bilinear(u, v, k, 0);
		}
		return (bilinear(u, v, k, 0) + bilinear(u, v, k, 1) + bilinear(u, v, k, 2)) / 3;
	}

	/** R, G, B in [0, 1] at texture coordinates u, v in [0, 1]. */
	public void getRGBBilinear(double u, double v, int k, float[] rgb) {
		for (int c = 0; c < 3; c++) {
			rgb[c] = bilinear(u, v, k, Math.min(c, channelCount - 1));
		}
	}

	/** Alpha in [0, 1] of layer 0 at texture coordinates u, v; 1 without alpha. */
	public float getAlphaBilinear(double u, double v) {
		return hasAlpha() ? bilinear(u, v, 0, 3) : 1;
	}

	public void getRGB(int i, int j, int k, byte[] rgb) {
		for (int c = 0; c < 3; c++) {
			rgb[c] = (byte) Math.round(Math.max(0, Math.min(1, get(i, j, k, Math.min(c, channelCount - 1)))) * 255);
		}
	}

	/** Alpha in [0, 1] of pixel (i, j) of layer 0; 1 without alpha. */
	public float getAlphaComponent(int i, int j) {
		return hasAlpha() ? get(i, j, 0, 3) : 1;
	}

	/** Sets the channels of pixel (i, j, k) from a packed 0xAARRGGBB colour. */
	public void setARGB(int i, int j, int k, int argb) {
		for (int c = 0; c < Math.min(channelCount, 4); c++) {
			set(i, j, k, c, ((argb >>> (c == 3 ? 24 : 16 - 8 * c)) & 255) / 255f);
		}
	}

	final int index(int i, int j, int k) {
		return ((k * dimJ + j) * dimI + i) * pixelSize;
	}

	/** Channel c of a pixel: in [0, 1] for byte channels. */
	float get(int i, int j, int k, int c) {
		return (pixels.get(index(i, j, k) + c) & 255) / 255f;
	}

	void set(int i, int j, int k, int c, float value) {
		pixels.put(index(i, j, k) + c, (byte) Math.round(Math.max(0, Math.min(1, value)) * 255));
	}

	/** Bilinear over the pixel centres, clamped at the borders; neighbours of weight 0 (e.g. NaN ones) are left out. */
	private float bilinear(double u, double v, int k, int c) {
		double x = u * dimI - 0.5, y = v * dimJ - 0.5;
		int i0 = (int) Math.floor(x), j0 = (int) Math.floor(y);
		double fx = x - i0, fy = y - j0, sum = 0;
		for (int dj = 0; dj < 2; dj++) {
			for (int di = 0; di < 2; di++) {
				double w = (di == 0 ? 1 - fx : fx) * (dj == 0 ? 1 - fy : fy);
				if (w > 0) {
					sum += w * get(Math.max(0, Math.min(dimI - 1, i0 + di)), Math.max(0, Math.min(dimJ - 1, j0 + dj)), k, c);
				}
			}
		}
		return (float) sum;
	}
}
