/*
 * Template for building one output frame from source tiles. createFrameFromTiles asks the subclass
 * for an empty frame and a FrameCreator bound to it, then runs that creator, which samples and
 * stores one value per cell.
 */
package com.esri.formats.tpk.resizer;

import com.esri.formats.tpk.TileGenerator;
import com.esri.formats.tpk.TilingScheme;

import org.corebounce.video.Frame;

public abstract class Resizer<F extends Frame, T> {

    public final F createFrameFromTiles(final TilingScheme.Tile tile, final TileGenerator.MultiTileAdapter<F, T> adapter) {
        final F frame = createFrame();
        // The creator writes straight into the new frame, so the frame is complete when run
        // returns.
        getFrameCreator(adapter, tile, frame).run();
        return frame;
    }

    protected abstract F createFrame();

    protected abstract FrameCreator<F, T> getFrameCreator(final TileGenerator.MultiTileAdapter<F, T> source, final TilingScheme.Tile tile, final F target);

    protected abstract static class FrameCreator<F extends Frame, T> {
        /**
         * Shared with subclasses, which read source and tile when sampling and write into target.
         */
        protected TileGenerator.MultiTileAdapter<F, T> source;
        protected TilingScheme.Tile tile;
        protected F target;

        public FrameCreator(final TileGenerator.MultiTileAdapter<F, T> source, final TilingScheme.Tile tile, final F target) {
            this.source = source;
            this.tile = tile;
            this.target = target;
        }

        /**
         * Visits every cell of the target, columns outer and rows inner, computing each value with
         * sampleForPosition before setValue stores it; the target's dimensions decide how many
         * cells are sampled.
         */
        public final void run() {
            for (int x = 0; x < target.dimI; x++) {
                for (int y = 0; y < target.dimJ; y++) {
                    final T value = sampleForPosition(x, y);
                    setValue(x, y, value);
                }
            }
        }

        protected abstract T sampleForPosition(final int x, final int y);

        protected abstract void setValue(final int x, final int y, final T value);
    }
}
