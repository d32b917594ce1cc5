/* Stand-in for CityEngine's com.procedural.coords.ProjectedFrame (the host's API, not published): a frame with a GDAL-style
 * geotransform, and its reprojection into another coordinate system. Frames hold their rows bottom-up (j = 0 is south). */
package com.procedural.coords;

import org.corebounce.math.Vector2D;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.RGBA8Frame;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.Proj4jException;

public class ProjectedFrame {
	/** Points sampled along each edge of the source to find the target extent. */
	private static final int EDGE_SAMPLES = 32;

	public final Frame frame;
	/** {originX, pixelWidth, 0, originY, 0, pixelHeight}: origin at the top-left corner, pixelHeight negative. */
	public final double[] geotransform;

	private ProjectedFrame(Frame frame, double[] geotransform) {
		this.frame = frame;
		this.geotransform = geotransform;
	}

	/** The GDAL geotransform of a north-up frame with its top-left corner at origin and the given (x, negative y) pixel size. */
	public static double[] getGeoTransform(Vector2D origin, Vector2D pixelSize) {
		return new double[] { origin.x(), pixelSize.x(), 0, origin.y(), 0, pixelSize.y() };
	}

	/**
	 * Reprojects a frame from src to dst: the target covers the projected outline of the source with square pixels, about
	 * as many as the source has; each target pixel samples the source bilinearly at its inverse-projected centre. Outside
	 * the source a float target holds NaN and a colour target (RGBA) is transparent.
	 */
	public static ProjectedFrame project(CoordSys src, CoordSys dst, Frame frame, double[] gt) throws ProjectionException {
		CoordinateTransform forward = src.transformTo(dst), inverse = dst.transformTo(src);
		ProjCoordinate p = new ProjCoordinate(), q = new ProjCoordinate();
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		try {
			for (int s = 0; s < EDGE_SAMPLES; s++) {
				double t = (double) s / EDGE_SAMPLES;
				for (double[] uv : new double[][] { { t, 0 }, { 1, t }, { 1 - t, 1 }, { 0, 1 - t } }) {
					p.x = gt[0] + uv[0] * frame.dimI * gt[1];
					p.y = gt[3] + uv[1] * frame.dimJ * gt[5];
					forward.transform(p, q);
					minX = Math.min(minX, q.x);
					maxX = Math.max(maxX, q.x);
					minY = Math.min(minY, q.y);
					maxY = Math.max(maxY, q.y);
				}
			}
		} catch (Proj4jException e) {
			throw new ProjectionException("Cannot project the frame from " + src + " to " + dst, e);
		}
		double res = Math.sqrt((maxX - minX) * (maxY - minY) / ((double) frame.dimI * frame.dimJ));
		int dimI = Math.max(1, (int) Math.ceil((maxX - minX) / res));
		int dimJ = Math.max(1, (int) Math.ceil((maxY - minY) / res));
		Frame target = frame instanceof FloatFrame ? new FloatFrame(dimI, dimJ) : new RGBA8Frame(dimI, dimJ);
		float[] rgb = new float[3];
		for (int j = 0; j < dimJ; j++) {
			for (int i = 0; i < dimI; i++) {
				p.x = minX + (i + 0.5) * res;
				p.y = maxY - (dimJ - j - 0.5) * res;
				double u = Double.NaN, v = Double.NaN;
				try {
					inverse.transform(p, q);
					u = (q.x - gt[0]) / (gt[1] * frame.dimI);
					v = 1 - (q.y - gt[3]) / (gt[5] * frame.dimJ);
				} catch (Proj4jException e) {
					// outside the domain of the projection: no data
				}
				boolean inside = u >= 0 && u <= 1 && v >= 0 && v <= 1;
				if (target instanceof FloatFrame f) {
					f.setBrightness(i, j, 0, inside ? frame.getBrightnessBilinear(u, v, 0) : Float.NaN);
				} else if (inside) {
					frame.getRGBBilinear(u, v, 0, rgb);
					target.setARGB(i, j, 0, Math.round(frame.getAlphaBilinear(u, v) * 255) << 24 | Math.round(rgb[0] * 255) << 16
							| Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255));
				}
			}
		}
		return new ProjectedFrame(target, new double[] { minX, res, 0, maxY, 0, -res });
	}
}
