package com.fenrevia.image.jpeg2000.codec;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.utils.CodeBlock;

/**
 * Represents a single subband within a tile component resolution level.
 *
 * <p>Each band contains one or more code-blocks, which are the
 * entropy-coding units.
 */
public final class TileBand {

    /**
     * Band type, which selects the context label table of the code-block coder.
     */
    public final byte bandType;

    /**
     * Left x-coordinate of the band.
     */
    public int x0;

    /**
     * Top y-coordinate of the band.
     */
    public int y0;

    /**
     * Right x-coordinate of the band.
     */
    public int x1;

    /**
     * Bottom y-coordinate of the band.
     */
    public int y1;

    /**
     * Subband step sizes for inverse quantisation
     */
    public float[] stepSizes;

    public int missingBitPlanes;

    /**
     * Code-blocks belonging to this band.
     */
    public final List<CodeBlock> codeBlocks = new ArrayList<>();

    /**
     * Precincts of this band.
     */
    public final List<Precinct> precincts = new ArrayList<>();

    public TileBand(final byte bandType) {
        this.bandType = bandType;
    }

    @Override
    public final String toString() {
        return "TileBand{" +
            "x0=" + x0 +
            ", y0=" + y0 +
            ", x1=" + x1 +
            ", y1=" + y1 +
            ", type=" + bandType +
            '}';
    }
}
