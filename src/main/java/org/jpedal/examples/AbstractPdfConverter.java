/*
 * Converts a PDF, given as bytes, a stream or a file, into page outputs made by a subclass.
 * convert opens the document in a server-side decoder, registers the script, settings, error and
 * form handlers, and checks that an encrypted file may be read. It then calls processDocument,
 * which prepares the output folder and walks the chosen page range. For each page it registers a
 * fresh page output, binds the form factory and script handler to it, decodes and flushes. The
 * decoder, script handler, form factory and IO object are fields shared across pages.
 */
package org.jpedal.examples;

import java.io.File;
import java.io.InputStream;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontInitializer;
import org.jpedal.engine.display.base.BaseRenderer;
import org.jpedal.forms.render.factory.FormFactory;
import org.jpedal.interactive.forms.actions.JavaScriptHandler;
import org.jpedal.render.output.AbstractOutputRenderer;
import org.jpedal.render.output.AbstractPageOutput;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.utils.LogWriter;

/**
 * Helper class to convert from PDF to other formats
 */
public abstract class AbstractPdfConverter {

    /**
     * Read once when the class loads; when true, a page redone after an abort gets false as its
     * first preview flag.
     */
    private static final boolean redecodeTests = "true".equalsIgnoreCase(System.getProperty("testRedecodes"));

    /**
     * Each constructor sets one of these three sources; convert checks bytes first, then the
     * stream, then the file.
     */
    private File inputFile;

    private InputStream inputStream;

    private byte[] inputBytes;

    /**
     * processDocument replaces this with a subfolder named after the document unless the options
     * say to omit it.
     */
    protected File outputDir;

    protected final ConversionOptions options;

    protected final OutputModeOptions outputModeOptions;

    /**
     * A value given to setPassword wins; otherwise convert takes the one from the options.
     */
    private String password;

    /**
     * Set from the system property or by setEncryptTempFiles; it is read only in convert, so it
     * has to be set before that call.
     */
    private boolean encryptTempFiles = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.encryptTempFiles"));

	private ErrorTracker errorTracker;

    /**
     * When null, processDocument creates a DefaultIO on the first converted page and reuses it;
     * when set, a null output folder is allowed.
     */
    private CustomIO customIO;

	private static final String fileSeparator = System.getProperty("file.separator");

	protected PdfDecoderInt decoder;

	private JavaScriptHandler javaScriptHandler;

	private FormFactory formFactory;

    /**
     * For supplying PDF bytes without a file
     */
    protected AbstractPdfConverter(byte[] inputBytes, File outputdir, ConversionOptions options, OutputModeOptions outputOptions) {
        this.inputBytes = inputBytes;
        this.outputDir = outputdir;
        this.options = options;
        this.outputModeOptions = outputOptions;
    }

    protected AbstractPdfConverter(File inputFile, File outputdir, ConversionOptions options, OutputModeOptions outputOptions) {
        this.inputFile = inputFile;
        this.outputDir = outputdir;
        this.options = options;
        this.outputModeOptions = outputOptions;
    }

    protected AbstractPdfConverter(InputStream inputStream, File outputdir, ConversionOptions options, OutputModeOptions outputOptions) {
        this.inputStream = inputStream;
        this.outputDir = outputdir;
        this.options = options;
        this.outputModeOptions = outputOptions;
    }

	/**
	 * Called in convert and again each time a page is redone after an abort, so each redo gets a
	 * new handler.
	 */
	protected JavaScriptHandler createHandler() {
		return new JavaScriptHandler();
	}

	/**
	 * The factory that writes the annotations of each page, given the document and each page output.
	 */
	protected abstract FormFactory createFormFactory();

	public void convert() throws PdfException {
		try {
            decoder = new PdfDecoderServer(true);
            if (encryptTempFiles) {
                decoder.setEncryptTempFiles();
            }

			FontInitializer.initialize();
            javaScriptHandler = createHandler();
            // Handlers are keyed by slot number; slot 3 is registered again in processDocument
            // when a page is redone.
            decoder.addExternalHandler(javaScriptHandler, 3);
			decoder.addExternalHandler(AbstractOutputRenderer.getDefaultSettings(), 5);

			if (errorTracker != null) {
                decoder.addExternalHandler(errorTracker, 31);
            }
			
			// Example: with no setPassword call and an options password "x", the document opens
			// with "x"; if both are null it opens without one.
			if(password==null) {
				password  = options.getPassword();
			}

			if (inputBytes != null) {
                if (password != null) {
                    decoder.openPdfArray(inputBytes, password);
                } else {
                    decoder.openPdfArray(inputBytes);
                }
            } else if (inputStream != null) {
                if (password != null) {
                    decoder.openPdfFileFromInputStream(inputStream, false, password);
                } else {
                    decoder.openPdfFileFromInputStream(inputStream, false);
                }
            } else {
                if (password != null) {
                    decoder.openPdfFile(inputFile.getAbsolutePath(), password);
                } else {
                    decoder.openPdfFile(inputFile.getAbsolutePath());
                }
            }

		} catch (PdfException ex) {
			// Only PdfException is rewrapped, naming the file path, or "supplied input" for bytes
			// and streams; the cause is kept only as text in the message.
			throw new PdfException("Exception " + ex + " in pdf code in " + (inputFile != null ? inputFile.getAbsolutePath() : "supplied input"));
		}

		// These checks run after opening, so the decoder knows the encryption state; each closes
		// the file itself because processDocument, whose finally block closes it, is never
		// reached.
		if (decoder.isEncrypted() && !decoder.isFileViewable()) {
			decoder.closePdfFile();
			throw new PdfException("Wrong password used=>" + password + '<');
		}

		// Extraction permission is tested only when no password was supplied.
		if (decoder.isEncrypted() && !decoder.isPasswordSupplied() && !decoder.isExtractionAllowed()) {
			decoder.closePdfFile();
			throw new PdfException("Extraction not allowed");
		}

		// The annotation factory is kept as handler 21 and told each page output.
		formFactory = createFormFactory();
		// Renderer-type factories get the decoder before they are registered in slot 21.
		if (formFactory instanceof BaseRenderer) {
			((BaseRenderer) formFactory).setDecoder(decoder);
		}
		decoder.addExternalHandler(formFactory, 21);

		processDocument();
	}

	/**
	 * Drops the last four characters as an extension and turns spaces into underscores, e.g. "My
	 * Report.pdf" gives "My_Report"; byte and stream input give "output".
	 */
	protected final String getBaseName() {
		String baseName = "output";
		if (inputFile != null) {
			String filename = inputFile.getName();
			filename = filename.substring(0, filename.length() - 4);
			baseName = filename.replaceAll(" ", "_");
		}
		return baseName;
	}


    protected abstract AbstractPageOutput createOutput(String destination, int pageNumber, int pageCount);

	protected void processDocument() throws PdfException {
		String baseName = getBaseName();

		// A null folder needs custom IO; page outputs then get a null destination.
		if (outputDir == null) {
			if (customIO == null) {
                throw new RuntimeException("Output directory can only be null if customIO set ");
            }
		} else {
            // Both branches add a subfolder named by getBaseName; a name without ".pdf" uses the
            // parent-and-child File constructor.
            if (!options.getOmitNameDir()) {
            	if(inputFile!=null && !inputFile.getName().toLowerCase().contains(".pdf")){
            		outputDir = new File(outputDir, baseName + fileSeparator);
            	}else{
            		outputDir = new File(outputDir.getAbsolutePath() + fileSeparator + baseName + fileSeparator);
            	}
            }

            // The whole path is created if it is absent, but an existing plain file with the same
            // name is refused.
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    throw new RuntimeException("Unable to create directory " + outputDir);
                }
            } else if (!outputDir.isDirectory()) {
                throw new RuntimeException("Unable to create directory - file with same name already exists " + outputDir);
            }
        }

		//make sure any option errors are visible
        String optionErrors = options.getErrors();
        // Option errors are reported here, after the folder exists but before any page is decoded.
        if (!optionErrors.isEmpty()) {
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + optionErrors);
        }

        String outputErrors = outputModeOptions.getErrors();
        if(!outputErrors.isEmpty()){
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + outputErrors);
        }

		try {
			int pageCount = decoder.getPageCount();
			// A logical range takes precedence over a real one; with neither, every page is
			// converted.
			PageRanges pageRange = options.getLogicalPageRange();
			if (pageRange == null) {
				pageRange = options.getRealPageRange();
			}

			// the first and last pages of the range, which take the document-wide data
			int firstPage = 1, lastPage = pageCount;
			// Example: 10 pages and range 3-7 give firstPage 3 and lastPage 7; the bounds stop
			// both scans even if the range holds no page, and then no page is converted.
			while (pageRange != null && firstPage < pageCount && !pageRange.contains(firstPage)) {
				firstPage++;
			}
			while (pageRange != null && lastPage > 1 && !pageRange.contains(lastPage)) {
				lastPage--;
			}

			boolean previewFinished = false;
			for (int page = 1; page <= pageCount; page++) {
				if (pageRange != null && !pageRange.contains(page)) {
					continue;
				}
				
				// A new output is made for every pass, including a redone page, with a destination
				// ending in a separator or null under custom IO.
				AbstractPageOutput converter = createOutput(outputDir == null ? null : outputDir.getAbsolutePath() + fileSeparator, page, pageCount);
				converter.setPreviewFlags(previewFinished && !redecodeTests, previewFinished);
				// Redoing a page re-initialises its form components and puts a new script handler
				// in slot 3 and in the form renderer, replacing the one bound to the aborted
				// output.
				if (previewFinished) {
					decoder.getFormRenderer().getFormComponents().initPage(page, null, true);
                    javaScriptHandler = createHandler();
                    decoder.getJavaScript();
					javaScriptHandler.setPageOutput(converter);
                    javaScriptHandler.setDecodeContext(decoder.getFormRenderer().getFormData(), decoder.getFormRenderer().getActionHandler(), decoder.getPdfPageData(), decoder.getIO());
                    decoder.addExternalHandler(javaScriptHandler, 3);
					decoder.getFormRenderer().setJavaScriptHandler(javaScriptHandler);
				}

                if(customIO==null) {
	                customIO=new DefaultIO(true,options.getUseLegacyImageFileType());
	            }
                converter.setIO(customIO);

                /**
                 * Tell plugins the name and path of the document being transformed
                 */
                if(inputFile !=null) {
	                converter.setObjectValue(34,inputFile.getName());
                    converter.setObjectValue(35,inputFile.getAbsolutePath());
                }

                // Re-registering slot 20 points the decoder at this page's output before the form
                // factory and script handler are bound to it.
                decoder.addExternalHandler(converter, 20);
                formFactory.init(converter);
                decoder.getJavaScript();
				javaScriptHandler.setPageOutput(converter);
                javaScriptHandler.setDecodeContext(decoder.getFormRenderer().getFormData(), decoder.getFormRenderer().getActionHandler(), decoder.getPdfPageData(), decoder.getIO());

                // Document-wide data goes only with the first and last page converted; a one-page
                // document sends it once.
                if (page == firstPage || page == lastPage) {//write document data on first and last page
                    converter.setObjectValue(37, decoder.getViewerPreferences());
                    converter.setObjectValue(29, decoder.getOutlineAsXML());
                    converter.setObjectValue(30, decoder.getFileInformationData());
                    converter.setObjectValue(33, decoder.getIO().getDocumentData());
                }

				// Decoding runs only after all handlers and any document data are attached to this
				// page's output.
				decoder.decodePage(page);

				// A false status 2 only prints a warning; conversion carries on with the next
				// page.
				if (!decoder.getPageDecodeStatus(2)) {
					//probably insufficient memory to render images - adding message so user does not think the conversion is
					//broken if there are a lot of images and they do not appear to be converted
					System.err.println("One or more images could not be processed on page " + page + ".\n" +
								"The most common cause is insufficient memory to decode the images on this page.\n" +
								"Try allocating Java more memory. This can be done with the -Xmx VM argument.\n" +
								"For example to allocate 512MB, use java -Xmx512M.\n-------------------------------------------------");
				}

				decoder.flushObjectValues(true);

                // If the output reports an abort, page-- makes the loop redo the same page with
                // previewFinished set; this repeats for as long as each pass aborts.
                previewFinished = converter.isAborted();
                if(previewFinished)
                    page--;
			}
		} catch (Exception ex) {
			// Any failure in the loop is logged and wrapped; the finally block still completes the
			// IO document, if one exists, and closes the decoder.
			LogWriter.writeLog(ex);
			throw new PdfException("Fatal exception occurred whilst converting document.", ex);
		} finally {
            if (customIO != null) {
                customIO.completeDocument();
            }
			decoder.closePdfFile();
		}
	}

	/**
	 * Set alternative ErrorTracker.<br>
	 * <b>NB:</b> uses call to {@link PdfDecoderInt#addExternalHandler(Object, int)}
	 * @param errorTracker The object to receive error messages or responses
	 */
	public void setCustomErrorTracker(ErrorTracker errorTracker) {
		this.errorTracker = errorTracker;
	}

    /**
     * Has to be called before convert; with custom IO the output folder may be null.
     */
    public void setCustomIO(CustomIO renderNoWrite) {
        this.customIO = renderNoWrite;
    }

    public void setPassword(String password) {
        this.password = password;
    }

	/**
	 * encrypt temp files to obscure content and images etc
	 * <p>
	 * {@code org.jpedal.pdf2html.encryptTempFiles} = true also enables this
	 */
	public void setEncryptTempFiles() {
		encryptTempFiles = true;
	}
}
