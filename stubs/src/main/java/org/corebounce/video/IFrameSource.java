/* Stand-in for CityEngine's org.corebounce.video.IFrameSource (the host's API, not published): reads frames from a file. */
package org.corebounce.video;

import java.io.File;
import java.io.IOException;

public interface IFrameSource {
	void open(File file) throws IOException;

	/** The frame at the given time in seconds; a still image has one frame for all times. */
	Frame getFrame(double time);

	/** Releases the frame; a still image has nothing running to wait for. */
	void close(boolean wait);
}
