package org.jpedal.function;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * A PDF function (sampled, exponential, stitching or PostScript calculator), evaluated by PDFBox.
 */
public class PdfFunction {

    private final PDFunction function;

    /** A function over its PDFBox form. */
    public PdfFunction(final PDFunction function) {
        this.function = function;
    }

    /** The function defined by a dictionary or stream, or null when it cannot be read. */
    public static PdfFunction create(final PdfObject functionObject) {
        return functionObject == null || functionObject.getCOSObject() == null ? null : create(functionObject.getCOSObject());
    }

    /** The function defined by a PDF value (dictionary, stream or /Identity), or null when it cannot be read. */
    public static PdfFunction create(final COSBase definition) {
        try {
            return new PdfFunction(PDFunction.create(definition));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " reading function");
            return null;
        }
    }

    /** The outputs for the inputs (clipped to the domain and range); the inputs when evaluation fails. */
    public float[] compute(final float[] input) {
        try {
            return function.eval(input);
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " evaluating function");
            return input;
        }
    }
}
