package org.jpedal.settings;

import java.awt.image.AffineTransformOp;

/**
 * Settings of image output.
 */
public final class ImageSettings {

    /** The interpolation used when images are transformed (an AffineTransformOp type). */
    public static int interpolationType = AffineTransformOp.TYPE_BILINEAR;

    private ImageSettings() {
    }
}
