/*
 * Holds per-subband sizes and steps together with an overall width and height.
 */
package com.fenrevia.image.jpeg2000.codec;

public final class SubbandLayout {

    public int[][] sizes;

    public int width;

    public int height;

    public int[] steps;
}
