/*
 * Shrinks single-channel float tiles by blending, for each target cell, the mean of a 3×3
 * neighbourhood with its lowest value, treating NaN as no data. Resizer drives the loop and
 * LoweringAverager supplies each value.
 */
package com.esri.formats.tpk.resizer;

import com.esri.formats.tpk.TileGenerator;
import com.esri.formats.tpk.TilingScheme;

import org.corebounce.video.FloatFrame;

public class FloatLowerAverageResizer extends Resizer<FloatFrame, Float> {

    @Override
    protected FrameCreator<FloatFrame, Float> getFrameCreator(final TileGenerator.MultiTileAdapter<FloatFrame, Float> source, final TilingScheme.Tile tile, final FloatFrame target) {
        return new LoweringAverager(source, tile, target);
    }

    @Override
    protected FloatFrame createFrame() {
        // Target is fixed at 257×257 rather than the tiling scheme's tile size, and every cell
        // starts as NaN.
        final FloatFrame frame = new FloatFrame(257, 257);
        for (int x = 0; x < 257; x++) {
            for (int y = 0; y < 257; y++) {
                frame.setBrightness(x, y, 0, Float.NaN);
            }
        }
        return frame;
    }

    private static class LoweringAverager extends FrameCreator<FloatFrame, Float> {

        public LoweringAverager(final TileGenerator.MultiTileAdapter<FloatFrame, Float> source, final TilingScheme.Tile tile, final FloatFrame target) {
            super(source, tile, target);
        }

        @Override
        protected Float sampleForPosition(final int x, final int y) {
            final int max = 9;
            // count starts at 9 and drops by one per NaN sample. min is only read when count > 4,
            // so at least one real value has replaced Float.MAX_VALUE. Example: two NaN, one 10
            // and six 20s give count 7, mean 130/7 ≈ 18.57 and result (10 + 18.57) / 2 ≈ 14.29,
            // below the plain mean.
            int count = max;
            float sum = 0;
            float min = Float.MAX_VALUE;
            for (int x2 = -1; x2 < 2; x2++) {
                for (int y2 = -1; y2 < 2; y2++) {
                    final Float value = source.getValue(tile, x, x2, y, y2);
                    if (Float.isNaN(value)) {
                        count--;
                    } else {
                        sum += value;
                        min = Math.min(value, min);
                    }
                }
            }

            // with more than 4 valid samples, blend the mean with the lowest sample
            if (count > 4) {
                return (min + sum / count) * 0.5f;
            } else {
                return Float.NaN;
            }
        }

        @Override
        protected void setValue(final int x, final int y, final Float value) {
            target.setBrightness(x, y, 0, value);
        }
    }
}
