package com.fenrevia.image.encoder.format;

import com.fenrevia.image.encoder.OutputFormat;

public interface FormatProvider {
    /**
     * @return the output format
     */
    OutputFormat getOutputFormat();
}
