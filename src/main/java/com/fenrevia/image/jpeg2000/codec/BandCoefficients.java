package com.fenrevia.image.jpeg2000.codec;

/**
 * The wavelet coefficients of one subband, row by row, with its quantisation values.
 */
public final class BandCoefficients {

    public float[] coefficients;

    public int exponent;

    public int mantissa;

    /** 0 LL, 1 LH, 2 HL, 3 HH. */
    public int bandType;
}
