package com.fenrevia.image.jpeg2000.codec;

/**
 * Precinct steps of a component, per resolution level: [level][0] in x, [level][1] in y.
 */
public final class ResolutionBounds {

    public int[][] steps;
}
