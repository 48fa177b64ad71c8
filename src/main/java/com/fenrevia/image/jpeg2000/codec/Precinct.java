package com.fenrevia.image.jpeg2000.codec;

/**
 * A precinct of a band: the range of code-block columns and rows it holds.
 */
public final class Precinct {

    public int minX;

    public int maxX;

    public int minY;

    public int maxY;
}
