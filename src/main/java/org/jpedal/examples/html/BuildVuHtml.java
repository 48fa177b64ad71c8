/*
 * Entry point for HTML output: main stores the HTML release version for the shared messages and
 * runs the base argument handling, which ends in convertDocument building a PDFtoHTML5Converter.
 */
package org.jpedal.examples.html;

import java.io.File;
import java.util.Map;

import org.jpedal.exception.PdfException;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HtmlPageOutput;

public class BuildVuHtml extends BuildVuBase{

    public static void main(final String[] args) {
        softwareVersion = HtmlPageOutput.releaseVersion;
        new BuildVuHtml().convert(args);
    }

    @Override
    protected final void convertDocument(final File file, final File outputDir, final OutputModeOptions options, final String password, final Map<String, String> properties) {
        PDFtoHTML5Converter converter = new PDFtoHTML5Converter(file, outputDir, new HTMLConversionOptions(properties), options);
        if (password != null) {
            converter.setPassword(password);
        }

        try {
            converter.convert();
        } catch (PdfException e) {
            System.out.println(e.getMessage());
        }
    }
}
