/*
 * Options of the HEIC writer; it holds no settings and only reports HEIC as its output format.
 */
package com.fenrevia.image.heic.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * Options of the HEIC writer.
 */
public class HeicEncoderOptions implements FormatProvider {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.HEIC;
    }
}
