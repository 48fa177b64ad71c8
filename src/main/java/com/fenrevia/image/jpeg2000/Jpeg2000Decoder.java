package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.ImageIoDecoder;
import com.fenrevia.image.jpeg2000.codec.CodeBlockGrid;
import com.fenrevia.image.jpeg2000.codec.Resolution;

/**
 * Decodes JPEG 2000 images (JP2 files and raw codestreams) through the jai-imageio JPEG 2000
 * plugin of javax.imageio.
 */
public class Jpeg2000Decoder extends ImageIoDecoder {

    public Jpeg2000Decoder() {
        super("jpeg2000");
    }

    /**
     * Sets the precinct partition of a resolution level from its precinct size exponents.
     *
     * @param resolution the resolution level, whose grid is set
     * @param resLevel its index, 0 being the lowest resolution
     * @param ppx log2 of the precinct width
     * @param ppy log2 of the precinct height
     */
    public static void updatePrecinctInfo(final Resolution resolution, final int resLevel, final int ppx, final int ppy) {
        final CodeBlockGrid grid = new CodeBlockGrid();
        grid.precinctWidth = 1 << ppx;
        grid.precinctHeight = 1 << ppy;
        // the bands of a higher resolution have half its size
        grid.bandPrecinctWidth = resLevel == 0 ? grid.precinctWidth : grid.precinctWidth >> 1;
        grid.bandPrecinctHeight = resLevel == 0 ? grid.precinctHeight : grid.precinctHeight >> 1;
        grid.precinctsWide = resolution.x1 > resolution.x0 ? ceilDiv(resolution.x1, ppx) - (resolution.x0 >> ppx) : 0;
        grid.precinctsHigh = resolution.y1 > resolution.y0 ? ceilDiv(resolution.y1, ppy) - (resolution.y0 >> ppy) : 0;
        grid.precinctCount = grid.precinctsWide * grid.precinctsHigh;
        resolution.grid = grid;
    }

    private static int ceilDiv(final int v, final int log2) {
        return (v + (1 << log2) - 1) >> log2;
    }
}
