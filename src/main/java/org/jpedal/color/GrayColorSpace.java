/*
 * Binds the DeviceGray name key to PDFBox's gray space for colour conversion.
 */
package org.jpedal.color;

import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;

/**
 * DeviceGray.
 */
public class GrayColorSpace extends GenericColorSpace {

    /** DeviceGray painting black. */
    public GrayColorSpace() {
        // The base constructor sets the paint from PDFBox's initial gray colour.
        super(DEVICE_GRAY, PDDeviceGray.INSTANCE);
    }
}
