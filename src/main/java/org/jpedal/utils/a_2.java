package org.jpedal.utils;

import com.fenrevia.image.jpeg2000.codec.Precinct;

/**
 * A code-block of a JPEG 2000 subband as the codestream state lays it out.
 */
public class a_2 {

    /** Column and row of the code-block in the code-block grid. */
    public int a, b;

    /** Nominal bounds: x0, x1, y0, y1. */
    public int c, d, e, f;

    /** Bounds clipped to the band: x0, y0, x1, y1. */
    public int g, h, i, j;

    /** Index of the precinct holding the code-block. */
    public int k;

    /** Subband type of the band. */
    public int l;

    /** Number of bits of the code-block's length fields (Lblock). */
    public int m;

    /** The precinct holding the code-block. */
    public Precinct n;
}
