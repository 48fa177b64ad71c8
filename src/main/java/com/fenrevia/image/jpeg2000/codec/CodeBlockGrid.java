package com.fenrevia.image.jpeg2000.codec;

/**
 * The precinct partition of a resolution level.
 */
public final class CodeBlockGrid {

    /** Precinct size in the resolution's own coordinates. */
    public int precinctWidth;

    public int precinctHeight;

    /** Precinct size in the coordinates of the resolution's bands. */
    public int bandPrecinctWidth;

    public int bandPrecinctHeight;

    public int precinctsWide;

    public int precinctsHigh;

    public int precinctCount;
}
