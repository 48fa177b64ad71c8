package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * Options of the JPEG 2000 writer.
 */
public class Jpeg2000EncoderOptions implements FormatProvider {

    private int quality = 100;

    private Jpeg2000Format format = Jpeg2000Format.JP2;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG2000;
    }

    /**
     * @return the quality, 0 to 100; 100 (the default) is lossless
     */
    public int getQuality() {
        return quality;
    }

    /**
     * @param quality 0 to 100; 100 writes the image losslessly, lower values quantise it more
     */
    public void setQuality(final int quality) {
        this.quality = quality;
    }

    /**
     * @return the file layout, JP2 by default
     */
    public Jpeg2000Format getFormat() {
        return format;
    }

    /**
     * @param format JP2 for a JP2 file, J2K for the bare codestream
     */
    public void setFormat(final Jpeg2000Format format) {
        this.format = format;
    }
}
