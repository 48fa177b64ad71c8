package com.fenrevia.image.jpeg2000.codec;

/**
 * The precinct steps of every component of a tile and the position grid that covers them all.
 */
public final class PrecinctGrid {

    public ResolutionBounds[] components;

    public int stepX;

    public int stepY;

    public int columns;

    public int rows;
}
