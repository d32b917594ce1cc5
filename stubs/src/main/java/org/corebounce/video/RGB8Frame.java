/* Stand-in for CityEngine's org.corebounce.video.RGB8Frame (the host's API, not published): R, G, B bytes per pixel. */
package org.corebounce.video;

import java.nio.ByteBuffer;

public class RGB8Frame extends Frame {
	public RGB8Frame(int dimI, int dimJ, int dimK) {
		this(dimI, dimJ, dimK, null);
	}

	RGB8Frame(int dimI, int dimJ, int dimK, ByteBuffer pixels) {
		super(dimI, dimJ, dimK, 3, 1, pixels);
	}

	@Override
	public Frame alloc() {
		return new RGB8Frame(dimI, dimJ, dimK);
	}
}
