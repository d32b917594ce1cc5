/*
 * Shrinks colour tiles by averaging each 2×2 group of source samples with alpha weighting. Resizer
 * drives the loop over the target frame, and Averager supplies one colour per target pixel.
 */
package com.esri.formats.tpk.resizer;

import com.esri.formats.tpk.TileGenerator;
import com.esri.formats.tpk.TilingScheme;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.MathUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.RGBA8Frame;

public class ColorAverageResizer extends Resizer<Frame, C3DColor> {

    /**
     * The alpha summed over the four samples must exceed this, otherwise the pixel becomes
     * transparent instead of dividing by a near-zero weight.
     */
    private static final double MIN_ALPHA = 0.01;

    @Override
    protected Frame createFrame() {
        // Square frame with the tiling scheme's tile size on each side.
        final int tileSize = TilingScheme.getTileSize();
        return new RGBA8Frame(tileSize, tileSize);
    }

    @Override
    protected FrameCreator<Frame, C3DColor> getFrameCreator(final TileGenerator.MultiTileAdapter<Frame, C3DColor> source, final TilingScheme.Tile tile, final Frame target) {
        return new Averager(source, tile, target);
    }

    private static class Averager extends FrameCreator<Frame, C3DColor> {

        public Averager(final TileGenerator.MultiTileAdapter<Frame, C3DColor> source, final TilingScheme.Tile tile, final Frame target) {
            super(source, tile, target);
        }

        @Override
        protected C3DColor sampleForPosition(final int x, final int y) {
            // Each colour is weighted by its alpha so transparent samples do not pull the result
            // toward black; the colour sums are then divided by the alpha sum and the alpha by the
            // sample count. Example: one opaque red sample and three with alpha 0 give a = 1, r =
            // 1/1 = 1 and alpha 1/4 = 0.25.
            final int count = 4;
            float r = 0, g = 0, b = 0, a = 0;

            for (int x2 = 0; x2 < 2; x2++) {
                for (int y2 = 0; y2 < 2; y2++) {
                    final C3DColor value = source.getValue(tile, x, x2, y, y2);
                    r += value.getRed() * value.getAlpha();
                    g += value.getGreen() * value.getAlpha();
                    b += value.getBlue() * value.getAlpha();
                    a += value.getAlpha();
                }
            }
            if (a > MIN_ALPHA) {
                r = MathUtilities.clamp(0, 1, r / a);
                g = MathUtilities.clamp(0, 1, g / a);
                b = MathUtilities.clamp(0, 1, b / a);
                a = MathUtilities.clamp(0, 1, a / count);
                return new C3DColor(r, g, b, a);
            } else {
                return C3DColor.TRANSPARENT;
            }
        }

        @Override
        protected void setValue(final int x, final int y, final C3DColor value) {
            target.setARGB(x, y, 0, value.toInt());
        }

    }

}
