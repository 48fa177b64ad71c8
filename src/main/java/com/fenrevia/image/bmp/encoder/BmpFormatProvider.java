package com.fenrevia.image.bmp.encoder;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * <p>
 * Provides the BMP output format.
 * </p>
 */
public class BmpFormatProvider implements FormatProvider {
    /**
     * This provider only ever answers for BMP and holds no state.
     */
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.BMP;
    }
}
