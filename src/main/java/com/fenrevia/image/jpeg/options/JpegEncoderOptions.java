/*
 * Options of the JPEG writer; it holds no settings and only reports JPEG as its output format.
 */
package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * Options of the JPEG writer.
 */
public class JpegEncoderOptions implements FormatProvider {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG;
    }
}
