package org.jpedal.color;

import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

/**
 * DeviceRGB; with alpha, image data of four components per pixel (RGB and alpha), as masked
 * images are turned into.
 */
public class RGBColorSpace extends GenericColorSpace {

    private final boolean hasAlpha;

    /** DeviceRGB. */
    public RGBColorSpace() {
        this(false);
    }

    /** DeviceRGB, with a fourth (alpha) component in image data when hasAlpha is true. */
    public RGBColorSpace(final boolean hasAlpha) {
        super(DEVICE_RGB, PDDeviceRGB.INSTANCE);
        this.hasAlpha = hasAlpha;
    }

    /** True when image data carries alpha as a fourth component. */
    public boolean hasAlpha() {
        return hasAlpha;
    }

    @Override
    public int getColorComponentCount() {
        return hasAlpha ? 4 : super.getColorComponentCount();
    }

    @Override
    public java.awt.color.ColorSpace getColorSpace() {
        return hasAlpha ? super.getColorSpace() : java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB);
    }
}
