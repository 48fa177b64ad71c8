/*
 * Reports PDF as the output format through the FormatProvider interface; it holds no state.
 */
package com.fenrevia.image.pdf.format;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

public class PdfFormatProvider implements FormatProvider {
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PDF;
    }
}
