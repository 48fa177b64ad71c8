package org.jpedal.examples.html;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.examples.AbstractPdfConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.forms.render.FormRenderer;
import org.jpedal.forms.render.factory.FormFactory;
import org.jpedal.render.output.AnnotationRenderer;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HtmlPageOutput;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.AbstractPageOutput;
import org.jpedal.utils.LogWriter;

public class PDFtoHTML5Converter extends AbstractPdfConverter {

    /**
     * Creates new instance of converter using byte data from input PDF
     * @param input End users PDF
     * @param outputDir Directory where converted data will be saved
     * @param conversionOptions Options relating to end users customisation of IDRViewer
     * @param options Options relating to conversion of PDF data in IDRViewer
     */
    public PDFtoHTML5Converter(final byte[] input, final File outputDir, final HTMLConversionOptions conversionOptions, final OutputModeOptions options) {
        super(input, outputDir, conversionOptions, options);
    }

    /**
     * Creates new instance of converter using file path to input PDF
     * @param input End users PDF
     * @param outputDir Directory where converted data will be saved
     * @param conversionOptions Options relating to end users customisation of IDRViewer
     * @param options Options relating to conversion of PDF data in IDRViewer
     */
    public PDFtoHTML5Converter(final File input, final File outputDir, final HTMLConversionOptions conversionOptions, final OutputModeOptions options) {
        super(input, outputDir, conversionOptions, options);
    }

    /**
     * Creates new instance of converter using input stream for input PDF
     *
     * @param input             Input Stream to PDF
     * @param outputDir         Directory where converted data will be saved
     * @param conversionOptions Options relating to end users customisation of IDRViewer
     * @param options Options relating to conversion of PDF data in IDRViewer
     */
    public PDFtoHTML5Converter(final InputStream input, final File outputDir, final HTMLConversionOptions conversionOptions, final OutputModeOptions options) {
        super(input, outputDir, conversionOptions, options);
    }

    @Override
    protected final AbstractPageOutput createOutput(final String hiddenPageData, final int iFormPageCount, final int pageCount) {
        return new HtmlPageOutput(hiddenPageData, iFormPageCount, pageCount, decoder.getPdfPageData(), (HTMLConversionOptions) options, outputModeOptions, decoder.getObjectStore());
    }

    @Override
    protected final FormFactory createFormFactory() {
        if(!AbstractPageOutput.formsDisabled && "FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName())){
            try {
                return (FormFactory) Class.forName("org.jpedal.examples.html.HTMLFormFactory").getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LogWriter.writeLog("[PDF] Unable to instance HTMLFormFactory " +e);
            }
        }
        return new AnnotationRenderer();
    }

    @Override
    protected final void processDocument() throws PdfException {
        if("FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName())){
            if(!decoder.isForm()){
                throw new PdfException("File is not a form. To understand which files are supported by " +
                        "FormVu, see https://help.example/faqs/which-pdf-files-are-supported");
            }
            FormRenderer formRenderer = decoder.getFormRenderer();
            if(formRenderer.hasFormFields() && formRenderer.isOutputSupported()){
                Map<String, String> properties = new HashMap<>();
                if(!options.getApplyBranding().isEmpty()){
                    properties.put("applyBranding", options.getApplyBranding());
                }
                if(outputModeOptions.getBooleanValue("SETTING_INLINE_JAVASCRIPT_AND_CSS", false)){
                    properties.put("inlineJavaScriptAndCSS", "true");
                }
                if(outputModeOptions.getBooleanValue("SETTING_ENABLE_MENU", true)){
                    properties.put("outputMenu", "true");
                }
                String outputPath = getBaseName();
                outputPath = outputDir.getPath() + File.separator + outputPath;
                FormRenderer.writeFormOutput();
            } else {
                super.processDocument();
            }
        } else {
            super.processDocument();
        }
    }

    @Override
    public void convert() throws PdfException {
        if(org.jpedal.external.LicenseInfo.isFormsEdition() && outputModeOptions instanceof IDRViewerOptions && !AbstractPageOutput.formsDisabled
                && !org.jpedal.external.LicenseInfo.isFullEdition()){
            throw new PdfException("IDRViewerOptions is not available in FormVu, please use FormViewerOptions instead.");
        }
        super.convert();
    }

    @Override
    public void setCustomErrorTracker(ErrorTracker errorTracker) {
        super.setCustomErrorTracker(errorTracker);
    }

    @Override
    public void setCustomIO(CustomIO customIO) {
        super.setCustomIO(customIO);
    }

    @Override
    public void setPassword(String password) {
        super.setPassword(password);
    }

    @Override
    public void setEncryptTempFiles() {
        super.setEncryptTempFiles();
    }
}
