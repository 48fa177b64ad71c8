package com.fenrevia.image.pdf.format;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.OutputFormatProvider;

public class PdfFormatProvider implements OutputFormatProvider {
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PDF;
    }
}
