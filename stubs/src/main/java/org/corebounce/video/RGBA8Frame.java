/* Stand-in for CityEngine's org.corebounce.video.RGBA8Frame (the host's API, not published): R, G, B, A bytes per pixel. */
package org.corebounce.video;

import java.nio.ByteBuffer;

public class RGBA8Frame extends Frame {
	public RGBA8Frame(int dimI, int dimJ, int dimK) {
		this(dimI, dimJ, dimK, null);
	}

	public RGBA8Frame(int dimI, int dimJ) {
		this(dimI, dimJ, 1);
	}

	/** A copy of any frame as RGBA; opaque where the source has no alpha. */
	public RGBA8Frame(Frame src) {
		this(src.dimI, src.dimJ, src.dimK);
		for (int k = 0; k < dimK; k++) {
			for (int j = 0; j < dimJ; j++) {
				for (int i = 0; i < dimI; i++) {
					for (int c = 0; c < 4; c++) {
						set(i, j, k, c, c < 3 ? src.get(i, j, k, Math.min(c, src.channelCount - 1)) : src.hasAlpha() ? src.get(i, j, k, 3) : 1);
					}
				}
			}
		}
	}

	RGBA8Frame(int dimI, int dimJ, int dimK, ByteBuffer pixels) {
		super(dimI, dimJ, dimK, 4, 1, pixels);
	}

	@Override
	public Frame alloc() {
		return new RGBA8Frame(dimI, dimJ, dimK);
	}
}
