package com.fenrevia.image.jpeg2000.codec;

/**
 * A precinct of a band: the range of code-block columns and rows it holds.
 */
public final class Precinct {

    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    /** Tag tree of the layer in which each code-block of the precinct is first included. */
    public TagTree inclusionTree;

    /** Tag tree of the number of zero bit-planes of each code-block of the precinct. */
    public TagTreeDecoder zeroBitPlaneTree;
}
