package com.fenrevia.image.jpeg2000.codec;

/**
 * Precinct use and quantisation (QCD) values of a JPEG 2000 codestream.
 */
public final class CodingStyle {

    /** True when the precinct sizes are the defaults. */
    public boolean usesPrecincts;

    /** Number of guard bits. */
    public int guardBits;

    /** Progression order. */
    public int progressionOrder;

    /** Exponent of each subband, LL first then HL, LH, HH per level. */
    public int[] exponents;

    /** Mantissa of each subband, in the order of {@link #exponents}. */
    public int[] mantissas;
}
