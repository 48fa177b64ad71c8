package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * Options of the JPEG 2000 writer.
 */
public class Jpeg2000EncoderOptions implements FormatProvider {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG2000;
    }
}
