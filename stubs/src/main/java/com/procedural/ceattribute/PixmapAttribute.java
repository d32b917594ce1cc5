/* Stand-in for CityEngine's com.procedural.ceattribute.PixmapAttribute (host API, not published): a map layer's
 * function attribute read from an image file. */
package com.procedural.ceattribute;

import java.io.File;
import java.io.IOException;

import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;

public class PixmapAttribute {
	private final File file;

	public PixmapAttribute(File file) {
		this.file = file;
	}

	/** @return the image's pixels (bottom row first) */
	public Frame getPixmapFrame() throws IOException {
		return read(file);
	}

	static Frame read(File file) throws IOException {
		IFrameSource source = FrameSourceSinkRegistry.newSource(file);
		source.open(file);
		Frame frame = source.getFrame(0);
		source.close(false);
		return frame;
	}
}
