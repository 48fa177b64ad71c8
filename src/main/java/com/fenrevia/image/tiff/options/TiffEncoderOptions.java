package com.fenrevia.image.tiff.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * TIFF output options: compression (none by default), XMP metadata, and a resolution of 72 pixels
 * per inch.
 */
public class TiffEncoderOptions implements FormatProvider {

    private CompressionType compression = CompressionType.NONE;
    private String xmpMetaData;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.TIFF;
    }

    public CompressionType getCompression() {
        return compression;
    }

    public void setCompression(final CompressionType compression) {
        this.compression = compression;
    }

    /**
     * @return the XMP packet written with each page, or null for none
     */
    public String getXMPMetaData() {
        return xmpMetaData;
    }

    public void setXMPMetaData(final String xmpMetaData) {
        this.xmpMetaData = xmpMetaData;
    }

    public ResolutionUnit getResolutionUnit() {
        return ResolutionUnit.INCH;
    }

    public int getXResolution() {
        return 72;
    }

    public int getYResolution() {
        return 72;
    }
}
