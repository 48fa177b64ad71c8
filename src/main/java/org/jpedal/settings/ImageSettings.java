package org.jpedal.settings;

import java.awt.image.AffineTransformOp;

/**
 * Settings of image output.
 */
public final class ImageSettings {

    /** The interpolation used when images are transformed (an AffineTransformOp type). */
    public static int interpolationType = AffineTransformOp.TYPE_BILINEAR;

    /** True when images are written out as files of their own. */
    public static boolean exportImages;

    /** The format images are written in (5 and 6 are JPEG outputs). */
    public static int outputFormat;

    /** The 3x3 smoothing kernel applied to subsampled 1-bit images written as JPEG. */
    public static double[][] getKernel() {
        return new double[][]{{1 / 16d, 2 / 16d, 1 / 16d}, {2 / 16d, 4 / 16d, 2 / 16d}, {1 / 16d, 2 / 16d, 1 / 16d}};
    }

    private ImageSettings() {
    }
}
