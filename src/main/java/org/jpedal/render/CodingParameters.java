package org.jpedal.render;

/**
 * The coding style (COD) values of a JPEG 2000 codestream.
 */
public class CodingParameters extends h {

    /** Number of quality layers. */
    public int numLayers;

    /** 1 when the multiple component transform (RCT or ICT) is used, else 0. */
    public int multiComponentTransform;

    /** Number of wavelet decomposition levels. */
    public int decompositionLevels;

    /** Log2 of the code-block width. */
    public int codeBlockWidthExp;

    /** Log2 of the code-block height. */
    public int codeBlockHeightExp;

    /** 1 for the reversible 5/3 wavelet, 0 for the irreversible 9/7 one. */
    public int waveletTransform;

    /** True when packets may start with an SOP marker segment. */
    public boolean useSop;

    /** True when packet headers end with an EPH marker. */
    public boolean useEph;
}
