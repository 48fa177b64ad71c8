/*
 * Encoder options for GIF whose only behaviour is reporting OutputFormat.GIF to callers.
 */
package com.fenrevia.image.gif.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

public final class GifEncoderOptions implements FormatProvider {

    @Override
    public final OutputFormat getOutputFormat() {
        return OutputFormat.GIF;
    }
}
