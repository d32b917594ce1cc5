/* Stand-in for CityEngine's org.corebounce.video.IFrameSink (the host's API, not published): takes frames and writes them. */
package org.corebounce.video;

public interface IFrameSink {
	void setFrame(Frame frame);

	/** Writes what was set and releases the output. */
	void close();
}
