/*
 * Turns one rendered PDF page into HTML markup and writes it to disk. During rendering,
 * writeTextLine, writeCommand and onShapeClip gather text spans, structure markers, clip-shape
 * bounds and raw CSS, script, head and tail fragments into per-page buffers and maps. At the end
 * of the page, writeOutput picks a layout from the output mode: mode 13 appends every page to one
 * form.html, mode 11 writes a standalone page plus an index viewer on the first page, and other
 * modes write pageName.html. writePageContent assembles the parts in a fixed order: head content,
 * shared and inline CSS, embedded fonts, the raster or SVG background, visible text, then tail
 * content. A text span is dropped when a clip shape recorded after it fully covers its bounds.
 * Font, scaleX and matrix styles are shared through StyleCache, so identical styles produce one
 * CSS rule.
 */
package org.jpedal.render.output.html;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jpedal.external.PageContext;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.AbstractPageOutput;
import org.jpedal.render.output.CssStyleSheet;
import org.jpedal.render.output.LinkRegion;
import org.jpedal.render.output.NameMapper;
import org.jpedal.render.output.OutputFormatUtils;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.TextStyle;
import org.jpedal.render.output.html.style.StyleCache;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.BrandingFooter;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.store.ints.IntArrayStore;

/**
 * Provides HTML text output.
 */
public final class HtmlPageOutput extends AbstractPageOutput {

    /**
     * Cached release version from version.num resource.
     */
    public static String releaseVersion;


    static {
        // Load version info from version.num properties file
        InputStream resource = PageContext.class.getResourceAsStream("/version.num");
        // An empty Properties object stands in when the resource is absent, so the lookup below
        // still runs and returns null.
        Properties props = new Properties();
        if (resource != null) {
            // Try-with-resources closes the stream even when load throws; the error is only logged
            // and class initialisation carries on.
            try (InputStream in = resource) {
                props.load(in);
            } catch (IOException e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
            }
        }
        // The assignment inside the test stores the release property; a missing resource or an
        // absent key leaves null, which is replaced by the empty string so callers never see null.
        if ((releaseVersion = props.getProperty("release")) == null) {
            releaseVersion = "";
        }
    }

    /**
     * Cached style properties for text output.
     */
    private final StyleCache styleCache;

    /**
     * Whether to include comments in output.
     */
    private final boolean commentsEnabled;

    /**
     * Whether to include overlay in output.
     */
    private final boolean overlayEnabled;

    /**
     * Whether to include pdf/xfa file data in output
     */
    private final boolean fdfXfaDumpEnabled;

    /**
     * Read from SETTING_ENABLE_MENU with a default of true; it decides whether form mode writes
     * the toolbar div and which of the two head stylesheets it loads.
     */
    private final boolean menuEnabled;

    /**
     * When true, form mode reads its scripts and stylesheets from resources and places their text
     * inside form.html, instead of copying them as separate files under rootDir.
     */
    private final boolean inlineScriptAndCss;
    /**
     * Gates the script text collected through command 80: each form page either inlines it or
     * appends it to js/EmbeddedScript.js.
     */
    private final boolean acroFormJsEnabled;
    /**
     * Defaults to true; it adds formvuapi.js to the head and switches the menu's submit link to
     * the FormViewer.handleFormSubmission handler.
     */
    private final boolean formVuApiEnabled;

    /**
     * May be null, in which case the submit handlers in the menu receive an empty string.
     */
    private final String submitUrl;

    /**
     * Pixel floor for a scaled font size; smaller text is enlarged to it, and the letter spacing,
     * word spacing and transform divisor in writeTextLine are scaled to match.
     */
    private final float minFontSize;
    /**
     * Markup written verbatim after the overlay div on the first form page; the last page closes
     * it with a literal </form>.
     */
    private final String formTag;

    /**
     * When true, the constructor also turns on embedImagesAsBase64, and buildPageBackgroundTag
     * emits the SVG as a base64 data URI inside an img tag.
     */
    private final boolean embedSvgAsBase64;

    /**
     * Read once when the class loads; it only affects raster backgrounds, which are then wrapped
     * in an object tag instead of an img tag.
     */
    private static final boolean forceObjectTagBackground;

    static {
        // Check system property for using an object tag for the background
        forceObjectTagBackground = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.forceUseObjectTagBackground"));

    }

    /**
     * Content written at the start of the page.
     */
    private final StringBuilder headContent = new StringBuilder();

    /**
     * Markup received through command 82; writePageContent places it after the text definitions,
     * at the very end of the page content.
     */
    private final StringBuilder tailContent = new StringBuilder();

    /**
     * Script text received through command 80; it is written only in form mode and only when
     * acroFormJsEnabled is set.
     */
    private final StringBuilder scriptContent = new StringBuilder();

    /**
     * Extra CSS entries and per-text-block CSS styles.
     */
    private final StringBuilder extraCss = new StringBuilder(10000);
    /**
     * Holds one #id{...} rule per text block with its position and spacing; when it is non-empty,
     * writeInlineCss also writes the font, scaleX and matrix class rules.
     */
    private final StringBuilder textCss = new StringBuilder(10000);

    private final Map<String, Integer> orderedCounts = new LinkedHashMap<>();

    /**
     * Text block ids and structure markup in page order.
     */
    private final ArrayList<String> structureBlocks = new ArrayList<>(10000);

    /**
     * Whether any text blocks were rendered with custom CSS styles on this page.
     */
    private boolean hasTextStyles;

    /**
     * Name of the currently active structure block, or empty if none.
     */
    private String currentStructure = "";

    /**
     * Whether text was added since the current structure block was opened.
     */
    private boolean inStructure;

    /**
     * Index of the most recently recorded clip shape.
     */
    private int textIndex = -1;

    /**
     * Bounds of recorded clip shapes.
     */
    private final IntArrayStore clipShapes;

    /**
     * Maps each block id to its finished span markup. structureBlocks mixes these ids with raw
     * structure markup, and writeTextDefinitions tells the two apart by whether an entry is a key
     * here.
     */
    private final Map<String, String> textHtmlById = new HashMap<>();

    /**
     * Bounding rectangles of text blocks indexed by their HTML id, used for text visibility and overlay tracking.
     */
    private final Map<String, Rectangle> textBoundsById = new HashMap<>();

    /**
     * Index of the last recorded clip shape when each text block (keyed by its HTML id) was written.
     */
    private final Map<String, Integer> textIndexById = new HashMap<>();

    /**
     * Creates an HTML page output writer for the given page.
     */
    public HtmlPageOutput(final String fileName, final int imageCount, final int currentPageNumber, final PdfPageData pageData,
                          final HTMLConversionOptions conversionOptions, final OutputModeOptions modeOptions, final ObjectStore objectStoreRef) {

        super(4, fileName, imageCount, currentPageNumber, pageData, conversionOptions, modeOptions, objectStoreRef);

        // Inverts the disable-comments option; the result also answers hasFlag(68).
        commentsEnabled = !conversionOptions.getDisableComments();
        // Sets an inherited field; it decides whether the SVG background is inlined in the page or
        // referenced as a separate file.
        inlineSvg = conversionOptions.getInlineSVG();
        overlayEnabled = conversionOptions.getOverlay();
        minFontSize = conversionOptions.getMinFontSize();
        formTag = conversionOptions.getFormTag();
        embedSvgAsBase64 = conversionOptions.getEmbedSvgAsBase64Image();
        // Forcing base64 images here means the raster background inside the generated SVG is
        // embedded as data rather than written to img/1, so the data-URI SVG needs no other file.
        if (embedSvgAsBase64) {
            embedImagesAsBase64 = true;
        }

        // Both defaults are true; the dump flag controls the hidden base64 PDF div and the Save As
        // and fallback submit menu entries.
        fdfXfaDumpEnabled = modeOptions.getBooleanValue("SETTING_ENABLE_FDF_XFA_DUMP", true);
        menuEnabled = modeOptions.getBooleanValue("SETTING_ENABLE_MENU", true);
        submitUrl = modeOptions.getStringValue("SETTING_SUBMIT_URL");

        // These two default to false, so separate script files and no per-page script are the
        // default form output.
        inlineScriptAndCss = modeOptions.getBooleanValue("SETTING_INLINE_JAVASCRIPT_AND_CSS", false);
        acroFormJsEnabled = modeOptions.getBooleanValue("SETTING_ENABLE_ACROFORM_JS", false);
        formVuApiEnabled = modeOptions.getBooleanValue("SETTING_USE_FORMVU_API", true);

        styleCache = new StyleCache(currentPage == currentPageNumber);
        styleSheet = new CssStyleSheet(currentPage == currentPageNumber);
        // Both stores start with room for 100 entries; shapeBounds is inherited and is the list
        // onShapeClip tests each clip against.
        clipShapes = new IntArrayStore(100);
        shapeBounds = new IntArrayStore(100);
    }

    /**
     * Renders a complete page to the HTML stream.
     */
    @Override
    protected final void writeOutput() {

        // Finishing the page buffer first makes the SVG content complete before any branch below
        // builds the SVG document from it.
        pageBuffer.finish();

        // Form mode: every page is appended to a single form.html. The head, menu and opening
        // containers are written on the first page converted only, and closed on the last.
        if (outputMode == 13) {
            final StringBuilder sb = new StringBuilder();

            // Only the first page converted writes the document head, the support files, the menu
            // and the opening containers; later pages append just their own page divs.
            if (this.currentPage == this.firstPage) {
                // readResource returns the empty string on an I/O error, so a failed read yields
                // an empty head rather than an exception.
                String formHeadHtml = this.readResource("/formviewer/html/form.head.html");
                if (!this.inlineScriptAndCss) {
                    this.io.writeFileFromStream(this.rootDir, "/js/formvuacroform.js", this.getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/formvuacroform.js"));
                    if (this.acroFormJsEnabled) {
                        // Passing append=false creates or truncates js/EmbeddedScript.js with a
                        // one-line header, so the per-page appends later in this method start from
                        // a fresh file.
                        this.writeEmbeddedScript(new StringBuilder("// Pdf script as base64"), false);
                    }
                    // This writes config.js, which the last page loads with a script tag before
                    // calling FormViewer.setup().
                    this.writeConfig("FormViewer");
                    this.io.writeFileFromStream(this.rootDir, "/assets/formviewer.js", this.getClass().getResourceAsStream("/formviewer/js/formviewer.min.js"));
                    this.io.writeFileFromStream(this.rootDir, "/assets/formviewer.css", this.getClass().getResourceAsStream("/formviewer/css/formviewer.css"));
                    if (this.formVuApiEnabled) {
                        // The replacement only takes effect if the head resource contains this
                        // exact script tag; otherwise formvuapi.js is still copied but never
                        // referenced.
                        formHeadHtml = formHeadHtml.replace("<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>",
                                "<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>\n    <script src=\"assets/formvuapi.js\" type=\"text/javascript\"></script>");
                        this.io.writeFileFromStream(this.rootDir, "/assets/formvuapi.js", this.getClass().getResourceAsStream("/formviewer/js/formvuapi.js"));
                    }
                    sb.append(formHeadHtml).append('\n');
                } else {
                    // In inline mode the stylesheet link and viewer script tag are replaced with
                    // their file contents, so form.html needs no assets folder.
                    String formviewerCss = this.readResource("/formviewer/css/formviewer.css");
                    formHeadHtml = formHeadHtml.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/formviewer.css\">", "<style type=\"text/css\">\n" + formviewerCss + "\n</style>");
                    String formViewerJs = this.readResource("/formviewer/js/formviewer.min.js");
                    formHeadHtml = formHeadHtml.replace("<script src=\"assets/formviewer.js\" type=\"text/javascript\"></script>", "<script type=\"text/javascript\">\n" + formViewerJs + "\n</script>");
                    if (this.formVuApiEnabled) {
                        String formVuApiJs = this.readResource("/formviewer/js/formvuapi.js");
                        // Unlike the separate-file branch, the inlined API script is appended to
                        // the end of the head instead of being placed right after the viewer
                        // script.
                        formHeadHtml += "<script type=\"text/javascript\">\n" + formVuApiJs + "\n</script>";
                    }
                    sb.append(formHeadHtml).append('\n');
                }
                String headCss;
                // With the menu enabled the full head stylesheet is used; without it the reduced
                // one is used.
                if (this.menuEnabled) {
                    headCss = this.readResource("/formviewer/css/form.head.css");
                } else {
                    headCss = this.readResource("/formviewer/css/form.head.reduced.css");
                }
                sb.append("<style type=\"text/css\">\n").append(headCss).append("\n</style>\n");
                // The head is closed only after the head CSS block, because that CSS is appended
                // after the head resource text.
                sb.append("</head>\n");
                String formBodyStart = this.readResource("/formviewer/html/form.body.start.html");
                if (this.inlineScriptAndCss) {
                    String inlinedFormvuacroformJs = this.readResource("/com/fenrevia/pdf/acroforms/xfa/res/js/formvuacroform.js");
                    // The script tag for the acroform file is replaced with its text, and the
                    // EmbeddedScript.js reference is removed, because inline mode puts page
                    // scripts directly in each page further down.
                    formBodyStart = formBodyStart.replace("<script type=\"text/javascript\" src=\"js/formvuacroform.js\"></script>", "<script type=\"text/javascript\">" + inlinedFormvuacroformJs + "</script>")
                            .replace("<script type=\"text/javascript\" src=\"js/EmbeddedScript.js\"></script>", "");
                    sb.append(formBodyStart).append('\n');
                } else {
                    sb.append(formBodyStart).append('\n');
                }
                // The file name is escaped because it goes into element content, so a name such as
                // a<b.pdf cannot break the markup.
                sb.append("<div id='FDFXFA_PDFName'>").append(escapeMarkup(String.valueOf(this.fileName))).append("</div>\n");
                if (this.menuEnabled) {
                    // The submit link uses the API handler when formVuApiEnabled is set, else the
                    // dump-based submitForm call when fdfXfaDumpEnabled is set, else no submit
                    // link is written; the page counter shows pageCount.
                    sb.append("<div id='FDFXFA_Menu'>")
                            .append(this.formVuApiEnabled ? "<a title='Submit Form' onclick=\"FormViewer.handleFormSubmission('" + (this.submitUrl != null ? this.submitUrl : "") + "', 'formdata')\">&#xF018;</a>" :
                                    this.fdfXfaDumpEnabled ? "<a title='Submit Form' onclick=\"idrform.app.activeDocs[0].submitForm('" + (this.submitUrl != null ? this.submitUrl : "") + "')\">&#xF018;</a>" : "")
                            .append("<a title='Go To FirstPage' onclick=\"idrform.app.execMenuItem('FirstPage')\">&#xF01C;</a>")
                            .append("<a title='Go To PrevPage' onclick=\"idrform.app.execMenuItem('PrevPage')\">&#xF01D;</a>")
                            .append("<label id='FDFXFA_PageLabel'><span id=\"btnPage\">1</span></label>")
                            .append("<label id='FDFXFA_PageCount'>/ <span>").append(this.pageCount).append("</span></label>")
                            .append("<a title='Go To NextPage' onclick=\"idrform.app.execMenuItem('NextPage')\">&#xF01E;</a>")
                            .append("<a title='Go To LastPage' onclick=\"idrform.app.execMenuItem('LastPage')\">&#xF01F;</a>")
                            .append(this.fdfXfaDumpEnabled ? "<a title='Save As Editable PDF' onclick=\"idrform.app.execMenuItem('SaveAs')\">&#xF01A;</a>" : "")
                            .append("<button id=\"btnZoomOut\" title=\"Zoom Out\" class=\"btn\"><i class=\"fa fa-minus fa-lg\" aria-hidden=\"true\"></i></button>")
                            .append("<button id=\"btnZoomIn\" title=\"Zoom In\" class=\"btn\"><i class=\"fa fa-plus fa-lg\" aria-hidden=\"true\"></i></button>")
                            .append("</div>").append('\n');
                }
                // These open the viewer wrapper, the form markup and contentContainer; the last
                // page closes contentContainer, the form and the viewer wrapper in reverse order.
                sb.append("<div id=\"formviewer\">\n");
                sb.append("<div></div>\n");
                sb.append("<div id=\"overlay\"></div>\n");
                sb.append(this.formTag).append('\n');
                sb.append("<div id=\"contentContainer\">\n");
            }
            // Each page gets three nested divs with the page size in pixels; for page 3 at 612 by
            // 792 the outer id is page3 and the inner page area id is p3.
            sb.append("<div id=\"page").append(this.currentPage).append("\" style=\"width: ").append(this.pageWidth).append("px; height: ").append(this.pageHeight).append("px; margin-top:20px;\" class=\"page\">\n");
            sb.append("<div class=\"page-inner\" style=\"width: ").append(this.pageWidth).append("px; height: ").append(this.pageHeight).append("px;\">\n");
            sb.append("\n<div id=\"").append("p").append(this.currentPage).append("\" class=\"pageArea\" style=\"overflow: hidden; position: relative; width: ").append(this.pageWidth).append("px; height: ").append(this.pageHeight)
                    .append("px; margin-top:auto; margin-left:auto; margin-right:auto; background-color: white;\">\n");
            // Page scripts go either inline in a script element or appended to
            // js/EmbeddedScript.js, which the first page truncated earlier.
            if (this.acroFormJsEnabled) {
                if (this.inlineScriptAndCss) {
                    sb.append("\n<script>").append(this.scriptContent).append("\n</script>\n");
                } else {
                    this.writeEmbeddedScript(this.scriptContent, true);
                }
            }
            this.writePageContent(sb);
            // These three closings match the three page divs opened above.
            sb.append("\n</div>\n");
            sb.append("\n</div>\n");
            sb.append("</div>\n");
            // A one-page document is both first and last page, so its single write carries both
            // the head and the closing tags.
            if (this.currentPage == this.lastPage) {
                sb.append("</div>\n");

                sb.append("</form>\n");

                sb.append("</div>\n");

                // The hidden dump div is written only when docTitle is non-empty and dumps are
                // enabled; the bytes read through ObjectStore are base64-encoded, and a read
                // failure is logged, leaving the div empty.
                if (!this.docTitle.isEmpty() && this.fdfXfaDumpEnabled) {
                    sb.append("<div id='FDFXFA_PDFDump' style='display:none;'>\n");
                    try {
                        byte[] decompressedData = ObjectStore.readBytes(this.docTitle, null);
                        sb.append(Base64.getEncoder().encodeToString(decompressedData)).append('\n');
                    } catch (Exception e) {
                        LogWriter.writeLog(e);
                    }
                    sb.append("</div>\n");
                }
                if (this.inlineScriptAndCss) {
                    // Without inlining, config.js is the file written on the first page by writeConfig.
                    String configJs = this.createConfig("FormViewer").toString();
                    sb.append("<script type=\"text/javascript\">").append(configJs).append("</script>\n");
                } else {
                    sb.append("<script src=\"config.js\" type=\"text/javascript\"></script>\n");
                }
                // setup() is called after the config script so that the configuration is already
                // loaded when the viewer starts.
                sb.append("<script type=\"text/javascript\">FormViewer.setup();</script>\n");
                // The branding footer is added only when applyBranding is non-empty.
                if (!this.applyBranding.isEmpty()) {
                    sb.append('\n').append(BrandingFooter.build(this.applyBranding, "FormVu", "iVBORw0KGgoAAAANSUhEUgAAAJYAAAAtCAMAAAB70mJmAAACvlBMVEX//////v7w8PD39/f7+vvGxsYdHRv9/f319fX8/Pv5+fmbm5uTk5PQ0NDCwsLl5eSysrJ/f3/JOVnDNlXCNVUeHhzNOlwiIiHy8vLZ2dnExMR2dnXkPme3I1ywIljn5+fNzcy2trawsK+rq6ukpKPGN1g1NTTp6eng4ODV1dW0tLSmpqaYmJe+MlLt7e3r6+vc3NzT09LJycmioqLRPF/PO17LOVvEN1YgIB7iPme8JF+6I17GN1etIVbBM1QpKSj09PSoqKiWlpaEhITFJ2XAJWK+JWG1IluzIlrANFO8MVEbGxn++/zz4Obt2+C/v7+8vLyfn5+MjIyJiYhdXVyxIlmuIVfBNVQmJiTe3t7Ozs7Ly8u9vb2tra2dnZ2sIpalHY15eXlvb2/LJ2jCJWTHN1nIOFjENVdJSUj++fv89Pb48vb67O/35+355enY2NjX19eoH5GgGXdmZmXTPmFTU1NCQkE+Pj0vLy7//f714eaQkJDTdIaiG4WBgYGhGn7XU3Bra2vOKGvePmaeF2ZjY2PWPmK1KFlXV1e5L1BPT07v3evmz9vWq82urq6amprpcoqkHIp9fXzRaHvYW3XQX3R0dHOfGW3KKmrHJmbWO2XLNGGvHFb77vDx5Ov33uLv3OHb29vw09jsxszwuMLctbrurrm4uLjGk7XXmqXXlJ+yTJ7Vh5TUgpLVOXWfGHDZPWPBLl2eFl28LFu1HFo7Ozn89/j05uvp1eX119zhv9rexNLZtdHQk8XZusPBwcHetMDMkMDjtrzDg7XarLPhqrLuoa++Zq69b63ioqzklKPNk6PSiqC2bp+yK53riZyxLJyyW5mqNZOnKo3DboerU4fccYXNb36+THLRM3HaTG3lSG3ZTGywOWqiNWrDO2jYQ2baO2XISmSiGWLGR2DKQF2xLl2nHFukGlarG1RrV72WAAAGeElEQVRYw+2Y9dvSUBTHv3eb24ApmICihAi+r6gIBljY3d3d3d3d3d3d3d3e1/4b0b2FiP9Tz6+WHbubvbPpxztj0D//nPf74JLgn+Rv5r/biW3u7PrseX8Se8H9W2g+HI/Au1OvqcyVyJ+Bg5+/vRyg8Mclj1TCxLtl+nZVR4TUPIzkPvpYHEcQRIUkcmWgyeE4IcSyugE2gIGR3ryRKqyNn4X6SlU7JF1xldAavBVMWrc5kKV9b5uyqGQv6Jpip2Urey0zBAAqAIMAXAGeQG3hlVDF5L40RTUQ4/AGndofWXteSqktZgTThwE3nS0QkdSFVO59PD4uPJ4kR/FgFeNyhF5OyKC5Ws2bLAXQjInFGCsxPi0K5Dhw7t2rVr06aNRBh4S+uFKyYt6/1lrex9o7UsDCQtWj8xi0OqXbFSOt5ioC00gMaBLF7AWhGUIOfK7C5kkDomE4rQ8GACUN+OOOyedufeoEGDpk2bPnXq1H79+q1fv27N6tXHli9fMemu7US5rxSRT67X7qq6tJ0CvCCQJE6OU6ROyYAAi6UiHFDJD0rGpCbBkDYBlWp7TTRsQMuvxG0usuzRiBHdcubMlSZN7hTNM7VMWbBg1jJlRo/OFLbZLrb5Wm8RZ6IAUgguI2AsIkAHtxEd66OeFbArehon1oFQhapRueSFUITOcXMJAUDoq4fsQ1xanxnR7T2tVJpWmaE226T5X78TpWRK0OeASc9SplSuB6OSMYlByKwU5lBHqVwJhSoH6wcFUDrRw5LRyk0QsilZ7LyLIHtFxGf+DWaVK03u3M3faeW02cJLvulxqpN1iCLwhC5YzqDnYzGhixjvT/wqCwexZDGtTJpW1jKpwrbw5rPSH335kKXdcqk1bEFbK1XB0lmzZt1kC88t8GLcxxPL/U4tlDutWmlapalWGpttboEaGa61fV+p/Z79Y3+rFtr0oyVMQTs+v6qVaqhtToYaGaqXPESi3m13jT956cL43r9XC32mp0jBspUnZaqapUuPsD0eyazS39oJ9G47dt/RtQ0ph4VPeytzUpUc6i65bgPFkIzTsmtVx7MR9YjYDHvSpFY6orNGT1Xbwp7J7LXOBnX4mKXPmVV+VStFeOjIAhmql0qfPt+5BXtXXb7aqHPnzg0bnmr7mZY3iCpjZCbS1SymFkOjHExFSs7Gza2c7FqdImLEz1x9ophcomtDQvRpzH5DsrRakI7/tL2Op2ihatWsmWpoeGvUKm+J+zO7DOw/uREVWzsWn9VqbKKs1NPEjQmlCxgD6UKeHJpWY6epiTmSlAZJa6UWJ9C1ZZQopqNaSGjAlrBWJl/Wwo51+SlMK2d4M233UiWZVfEST6NeV8aRz2tlhIZUVZxSiFVygDiDZ1qps9CgiegmQF1zK3MTap7D3MM8XGIKjdVSuzvhK1poPz1PHlbD/OG5Mau8xZsVKzlM8xpPEEcr+oL39oxolbHW8mSOaUlFxSCAgLnqcDpIfObKEVWLmBwseUX5r2phyTOmlWpTrhoxqxJUq9jLYRup1yoBcbSauN1uF08zUauH1uyW7mUTVK2gzKXtGXKwC6f2ZRRdxNKquyPSXW1sYxEC1DHh61q9j+RJmTJVmjkZCrCbkGoxq9lNi2+hXufbIp6WmDp16lEWwGFuZQFDrlY2h9pbPbv3DPUqLGha/l6D9UlDSuZeY1QtoWp2SEWM36CF1mtSpsw/J3oTxqyaDim1Zdj1BYirVTRt2rR1BWBxL48dDPv2iF/VapWup1hYlahXtgE/uFZmg9lh9LTSQR2qB66q8C1aaHczZS7VquR7VkOavnqgvYW+3PKWUakzSqA4y1azqEV0E2eouxeUSmULk/plfdXGcEZPD00re3KhYkWo1JmgnaBxvA+oRU+2vp43b962bfnUtpo1a9aQ2xs2PDxAvkELrpCnoqyTk/QIOUm05fkZqfuyjCSWLYzatSJmRaJaWookxV81G1S8A1SfHEESR4v0qaCxqLxGnz4d2rdvXw7foiX3DdUaPqWrOdJAj6gWEjy16gIkSLX4waLZAaNnOxfNUdGJsau6XbJOMBY1/rwPsozVnIihrzjY08vTJK2aDqJUSwR0wWr0YUZcdJskU3wy7F27RnMkp0tAFD6xcZWiVWrj52kJvCoRE8tm5/SxbV5Q9/Pk/VmExrEJEvB2VJaFf+I/iL+G/1rfg2zFf/7zn5/FG7woafjJmJyCAAAAAElFTkSuQmCC")).append("\n\n");
                }
                sb.append("</body>\n");

                sb.append("</html>\n");
            }

            // The first page starts the file and every later page appends to it.
            this.io.writePlainTextAppendedFile(this.rootDir, "form.html", sb, this.currentPage != this.firstPage);
            // Returning here skips the generic single-page output at the end of the method.
            return;

        } else if (outputMode == 11) {
            // Mode 11 writes a complete HTML document per page with one absolutely positioned,
            // clipped container of the page size.
            final StringBuilder sb = new StringBuilder();

            sb.append("<!DOCTYPE html>\n");
            sb.append("<html lang=\"en\">\n");
            sb.append("<head>\n");
            sb.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />\n");
            sb.append("<meta charset=\"utf-8\" />\n");
            sb.append("</head>\n\n");
            sb.append("<body>\n");

            sb.append("\n<div id=\"").append("jpedal").append("\" style=\"position:absolute;left:0px;top:0px;").append(" width: ").append(this.pageWidth).append("px; height: ").append(this.pageHeight)
                    .append("px; overflow: hidden; margin: 0 auto; box-shadow: 0 2px 6px rgba(100, 100, 100, 0.5);\">\n");

            this.writePageContent(sb);
            sb.append("\n</div>\n");

            sb.append("</body>\n");

            sb.append("</html>\n");

            // Only the first page copies the navigation script and icons and writes index.html, so
            // they are written once per conversion.
            if (this.currentPage == this.firstPage) { //write nav files for first page

                this.io.writeFileFromStream(this.rootDir, "/js/jBook.js", this.getClass().getResourceAsStream("/org/jpedal/examples/html/jBook.js"));
                this.io.writeFileFromStream(this.rootDir, "assets/nav.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/nav.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgThumbs.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgThumbs.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgNext.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgNext.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgPrev.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgPrev.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgZoomIn.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomIn.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgZoomOut.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomOut.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgShare.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgShare.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgBegin.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgBegin.png"));
                this.io.writeFileFromStream(this.rootDir, "assets/pgLast.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgLast.png"));

                final StringBuilder sb1 = new StringBuilder();

                sb1.append("<!DOCTYPE html>\n");
                sb1.append("<html lang=\"en\">\n");
                sb1.append("\t<head>\n");
                sb1.append("\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");
                sb1.append("\t\t<script type=\"text/javascript\" src=\"js/jBook.js\"></script>\n");
                sb1.append("\t\t<meta charset=\"utf-8\" />\n");
                sb1.append("\t</head>\n");
                // The onload call passes the page count, page width and height, an empty string
                // and the thumbnail file extension to the navigation script.
                sb1.append("\t<body onload=\"makeAjaxPage('html',").append(this.pageCount).append(',').append(this.pageWidth).append(',').append(this.pageHeight).append(",'','").append(this.io.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension()).append("')\">\n");
                sb1.append("\t\t<div id=\"main\">\n");

                // The user divs are written empty, as placeholders in the index page.
                sb1.append("\t\t\t<div id=\"userTop\">");

                sb1.append("</div>\n");


                sb1.append("\t\t\t<div id=\"toolBar\"></div>\n");

                sb1.append("\t\t\t<div id=\"userLeft\">");

                sb1.append("</div>\n");

                sb1.append("\t\t\t<div id=\"container\"></div>\n");

                sb1.append("\t\t\t<div id=\"userRight\">");

                sb1.append("</div>\n");


                sb1.append("\t\t\t<div id=\"userBottom\">");

                sb1.append("</div>\n");


                sb1.append("\t\t</div>\n");
                sb1.append("\t</body>\n");
                sb1.append("</html>\n");

                this.io.writePlainTextFile(this.rootDir, "/index.html", sb1);
            }

            // Each page is written to its own pageName.html file.
            this.io.writePlainTextFile(this.rootDir, this.pageName + ".html", sb);
            return;

        } else if (outputMode == 12) {
            // Modes 12 and 0 write their one-off viewer or properties output on the first page,
            // then fall through to the generic page output below.
            if (currentPage == firstPage) {
                writeViewer();
            }

        } else if (outputMode == 0) {
            if (currentPage == firstPage) {
                writeProperties();
            }
        }

        final StringBuilder sb = new StringBuilder();

        // Without includeContent the file holds only the page div fragment, with no doctype, head
        // or body.
        if (includeContent) {
            sb.append("<!DOCTYPE html>\n");
            sb.append("<html lang=\"en\">\n");
            sb.append("<head>\n");
            sb.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />\n");
            sb.append("<meta charset=\"utf-8\" />\n");
            sb.append("</head>\n\n");
            sb.append("<body style=\"margin: 0;\">\n");
        }

        // The page container is sized in pixels and clips overflow; its id comes from pageFolder.
        sb.append("\n<div id=\"").append(pageFolder).append("\" style=\"overflow: hidden; position: relative; background-color: white; width: ").append(pageWidth).append("px; height: ").append(pageHeight).append("px;\">\n");
        writePageContent(sb);
        sb.append("\n</div>\n");

        if (includeContent) {
            sb.append("</body>\n");

            sb.append("</html>\n");
        }

        io.writePlainTextFile(rootDir, pageName + ".html", sb);
    }

    /**
     * Write shared CSS class definitions for text elements.
     */
    private void writeSharedCss(final StringBuilder sb) {
        sb.append(commentIfEnabled("\n<!-- Begin shared CSS values -->\n"));
        sb.append("<style class=\"shared-css\" type=\"text/css\" >\n");

        // Base text element style - applies transform-origin to all .t elements
        // transform-origin: bottom left means scale/rotate happen from bottom-left corner
        sb.append(".t {\n");
        // The bottom-left origin matches the left and bottom offsets written per block in textCss,
        // so scale and matrix transforms keep the text's baseline corner in place.
        sb.append("\ttransform-origin: bottom ").append("left").append(";\n");
        sb.append("\tz-index: 2;\n");
        sb.append("\tposition: absolute;\n");
        sb.append("\twhite-space: pre;\n");
        sb.append("\toverflow: visible;\n");
        // Every text span gets absolute positioning, z-index 2 and preserved white space from this
        // rule, so writeTextLine only needs to add position and spacing per id.
        sb.append("\tline-height: 1.5;\n");
        sb.append("}\n");

        sb.append(".text-container {\n");
        sb.append("\twhite-space: pre;\n");
        sb.append("}\n");
        sb.append ("@supports (-webkit-touch-callout: none) {\n"); //iOS ONLY
        sb.append("\t.text-container {\n");
        sb.append("\t\twhite-space: normal;\n");
        sb.append("\t}\n");
        sb.append("}\n");

        // Because && binds tighter than ||, this reads svgTextMode || (!realTextMode &&
        // selectableText && !skipSelectionInvisibility); in those cases the span text stays
        // transparent on selection and only the blue highlight shows.
        if (svgTextMode || !realTextMode && selectableText && !skipSelectionInvisibility) {
            sb.append(".t::-moz-selection {\n");
            sb.append("\tcolor: transparent;\n");
            sb.append("\tbackground: rgba(0, 106, 173, 0.4);\n");
            sb.append("}\n");

            sb.append(".t::selection {\n");
            sb.append("\tcolor: transparent;\n");
            sb.append("\tbackground: rgba(0, 106, 173, 0.4);\n");
            sb.append("}\n");
        }

        sb.append("</style>\n");
        sb.append(commentIfEnabled("<!-- End shared CSS values -->\n\n"));
    }

    /**
     * Writes the complete SVG document to a file.
     */
    private void writeSvgFile() {
        final StringBuilder output = buildSvgDocument();
        // For pageName doc and page 4 this is /doc/4, giving /doc/4.svgz or /doc/4.svg;
        // buildPageBackgroundTag builds the same path, without the leading slash, for the object
        // data attribute.
        final String filepath = "/" + pageName + '/' + currentPage;
        if (compressSvg) {
            io.writeGZIPCompressedFile(rootDir, filepath + ".svgz", output);
        } else {
            io.writePlainTextFile(rootDir, filepath + ".svg", output);
        }
    }

    /**
     * Writes the inline &lt;style&gt; block containing per-element font classes, scaleX transforms, matrix transforms, and other CSS rules.
     */
    private void writeInlineCss(final StringBuilder sb) {
        sb.append(commentIfEnabled("\n<!-- Begin inline CSS -->\n"));
        sb.append("<style type=\"text/css\" >\n\n");

        // Font, scaleX and matrix class rules are written only when textCss has content, that is
        // when at least one text block was written on this page.
        if (textCss.length() > 0) {
            sb.append(textCss).append('\n');

            // StyleCache returns one entry per distinct style combination, so spans that share a
            // style share one class rule.
            for (final Map.Entry<NameMapper.StyleKey, String> entry : styleCache.getFontClasses().entrySet()) {
                final NameMapper.StyleKey key = entry.getKey();
                final String id = entry.getValue();

                final StringBuilder rule = new StringBuilder();
                rule.append('.').append(id).append('{');
                rule.append("font-size:").append(key.getFontSize()).append("px;");
                rule.append("font-family:").append(key.getFontFamily()).append(';');
                final int fillColor = key.getFillColor();
                // splitArgb gives red, green and blue at indexes 0 to 2 and alpha at index 3.
                final int[] rgba = OutputFormatUtils.splitArgb(fillColor);
                // Transparent, partly transparent or opaque colour
                String colorStr;
                if (rgba[3] == 0) {
                    colorStr = "rgba(0,0,0,0)";
                } else if (rgba[3] < 255) {
                    // Partial alpha becomes a fraction of 255; for example alpha 128 gives 128 /
                    // 255, about 0.5.
                    colorStr = "rgba(" + rgba[0] + ',' + rgba[1] + ',' + rgba[2] + ',' + OutputFormatUtils.formatDouble(rgba[3] / 255.0F) + ')';
                } else {
                    colorStr = OutputFormatUtils.toShortHexColor(fillColor);
                }
                rule.append("color:").append(colorStr).append(';');
                final String fontWeight = key.getFontWeight();
                // The weight and style are left out when they are normal, the CSS default, which
                // keeps each rule shorter.
                if (!"normal".equals(fontWeight)) {
                    rule.append("font-weight:").append(fontWeight).append(';');
                }
                final String fontStyle = key.getFontStyle();
                if (!"normal".equals(fontStyle)) {
                    rule.append("font-style:").append(fontStyle).append(';');
                }
                final String strokeColor = key.getStrokeColor();
                final String strokeWidth = key.getStrokeWidth();
                // A stroke is written only when both colour and width are present, in both
                // prefixed and unprefixed form; writeTextLine sets both to null for transparent or
                // zero-width strokes.
                if (strokeColor != null && strokeWidth != null) {
                    rule.append("-webkit-text-stroke:").append(strokeWidth).append("px ").append(strokeColor).append(';');
                    rule.append("text-stroke:").append(strokeWidth).append("px ").append(strokeColor).append(';');
                }
                rule.append('}');
                sb.append(rule).append('\n');
            }

            for (final Map.Entry<String, Integer> entry : styleCache.getScaleClasses().entrySet()) {
                // The rule combines .t with the class, and the page suffix matches the class names
                // built in writeTextLine; id 3 with scale 1.2 on page 2 gives
                // .t.v3_2{transform:scaleX(1.2);}.
                sb.append(".t.v").append(entry.getValue()).append('_').append(currentPage)
                        .append("{transform:scaleX(").append(entry.getKey()).append(");}\n");
            }

            for (final Map.Entry<StyleCache.MatrixKey, Integer> entry : styleCache.getMatrixClasses().entrySet()) {
                final StyleCache.MatrixKey mk = entry.getKey();
                final String[] m = mk.getValues();
                final String value;
                // A matrix with equal diagonal entries and zero off-diagonal entries becomes
                // scale(), for example 0.5,0,0,0.5 gives scale(0.5); other matrices get zero
                // translation, because position comes from the left and bottom offsets.
                if (m[0].equals(m[3]) && "0".equals(m[1]) && "0".equals(m[2])) {
                    value = "scale(" + m[0] + ')';
                } else {
                    value = "matrix(" + m[0] + ',' + m[1] + ',' + m[2] + ',' + m[3] + ',' + 0 + ',' + 0 + ')';
                }
                final int matrixId = entry.getValue();
                sb.append(".t.m").append(matrixId).append('_').append(currentPage).append("{transform:").append(value).append(";}\n");
            }
        }

        // Output extra CSS entries
        if (extraCss.length() > 0) {
            // extraCss is emptied and shrunk after it is written, so a later call writes only
            // entries added after this one; textCss is not cleared here.
            sb.append(extraCss).append('\n');
            extraCss.setLength(0);
            extraCss.trimToSize();
        }

        sb.append("</style>\n");
        sb.append(commentIfEnabled("<!-- End inline CSS -->\n"));
    }

    /**
     * Builds the complete SVG document string.
     */
    private StringBuilder buildSvgDocument() {
        final StringBuilder fontCss = new StringBuilder();
        final StringBuilder fallbackFontCss = new StringBuilder();

        // Font CSS is built only in svgTextMode, when text is drawn inside the SVG and needs font
        // faces there.
        if (svgTextMode) {
            fallbackFontCss.append(OutputFormatUtils.buildFontCss(nameMapper));
            if (fallbackFontCss.length() > 0) {
                // Wrapping in CDATA keeps characters in the CSS from being parsed as SVG markup.
                fallbackFontCss.insert(0, "<style type=\"text/css\"><![CDATA[").append("\n]]></style>\n");
            }

            final List<String> embeddedFontCss = fontHandler.getFontFaces(!inlineSvg);
            if (!embeddedFontCss.isEmpty()) {
                fontCss.append("<style type=\"text/css\" ><![CDATA[\n");
                for (final String css : embeddedFontCss) {
                    fontCss.append(css).append('\n');
                }
                fontCss.append("]]></style>\n");
            }
        }

        // CSS from the shared styleSheet is wrapped the same way only when it is non-empty, so an
        // empty sheet adds nothing to defs.
        StringBuilder cssStyleSheet = CssStyleSheet.toCss(styleSheet);
        if (cssStyleSheet.length() > 0) {
            cssStyleSheet = new StringBuilder("<style type=\"text/css\"><![CDATA[").append(cssStyleSheet).append("\n]]></style>\n");
        }

        final StringBuilder extraSvg = new StringBuilder();
        // Inline SVG goes into the HTML, so it gets an id and explicit size instead of an XML
        // declaration and doctype; a standalone file gets the declaration, doctype and a viewBox.
        if (inlineSvg) {
            extraSvg.append("<svg id=\"pdf").append(currentPage).append("\" width=\"")
                    .append(pageWidth).append("\" height=\"").append(pageHeight)
                    .append("\" viewBox=\"0 0 ").append(pageWidth).append(' ').append(pageHeight).append('"')
                    .append(" style=\"width:").append(pageWidth).append("px; height:")
                    .append(pageHeight).append("px; -moz-transform:scale(1); z-index: 0; isolation: isolate;\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        } else {
            extraSvg.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
            extraSvg.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n");
            extraSvg.append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
            extraSvg.append("<svg viewBox=\"0 0 ").append(pageWidth).append(' ').append(pageHeight)
                    .append("\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        }

        // Defs collect the page buffer's definitions, the fallback font CSS, the stylesheet and
        // the path buffer, so the drawing content after them can reference them.
        extraSvg.append("<defs>\n");
        extraSvg.append(pageBuffer.getDefs());
        extraSvg.append(fallbackFontCss);
        extraSvg.append(cssStyleSheet);
        extraSvg.append(pathBuffer);
        extraSvg.append("</defs>\n");

        // Background image
        if (hasBackgroundImage) {
            final ImageFileType imgType = io.getImageTypeUsed(ImageType.SVG_ALPHA_NOT_REQUIRED);
            final String imagePath = embedImagesAsBase64
                    ? io.createBase64ImageStream(backgroundImage, imgType)
                    : (inlineSvg ? pageName + "/img/1" + imgType.getFileExtension() : "img/1" + imgType.getFileExtension());

            if (!embedImagesAsBase64) {
                // The raster is written to disk only when it is not embedded as base64 data.
                io.writeImage(rootDir, pageName + "/img/1", backgroundImage, ImageType.SVG_ALPHA_NOT_REQUIRED);
            }
            extraSvg.append("<image x=\"0\" y=\"0\" width=\"").append(pageWidth)
                    .append("\" height=\"").append(pageHeight)
                    .append("\" xlink:href=\"").append(imagePath).append("\" />\n");
        }

        // The page drawing comes after the background image, so it paints on top of it; embedded
        // font faces close the document.
        extraSvg.append(pageBuffer);
        extraSvg.append(fontCss);
        extraSvg.append("</svg>");

        return extraSvg;
    }

    /**
     * Writes the HTML content for this page into the StringBuilder.
     * This payload is placed inside a div
     */
    private void writePageContent(final StringBuilder sb) {
        // Content supplied for the start of the page

        sb.append(headContent);

        // Write custom shared CSS classes
        if (hasTextStyles) {
            // Shared .t rules are written only when writeTextLine produced at least one styled
            // block on this page.
            writeSharedCss(sb);
        }

        // Write inline CSS
        if (textCss.length() > 0 || extraCss.length() > 0) {
            writeInlineCss(sb);
        }

        // Embedded font faces for the HTML text go in their own style element per page.
        final List<String> embeddedFontCss = fontHandler.getFontFaces(false);
        if (!embeddedFontCss.isEmpty()) {
            writeEmbeddedFonts(embeddedFontCss, sb);
        }

        // The background is written before the text definitions; text spans carry z-index 2 and
        // the overlay z-index 1, so text stays above both.
        writePageBackground(sb);
        if (!structureBlocks.isEmpty()) {
            writeTextDefinitions(sb);
        }

        sb.append(tailContent);
    }


    /**
     * Writes text definitions with only position styling (left, bottom).
     * All visual styling comes from CSS classes.
     *
     * Text visibility is determined by checking if the text should be hidden by image/vector clipping
     */
    private void writeTextDefinitions(final StringBuilder sb) {
        // structureBlocks holds block ids mixed with structure div markup, in page order, and is
        // walked once here.
        final StringBuilder textContent = new StringBuilder(10000);
        textContent.append("<div class=\"text-container\">");
        for (String textHtml : structureBlocks) {
            // An entry that is not a known id is structure markup and is copied as is; an id is
            // copied only when isTextVisible keeps it.
            String textBlock = textHtmlById.get(textHtml);
            if (textBlock == null) {
                textContent.append(textHtml);
            } else if (isTextVisible(textHtml)){
                textContent.append(textBlock);
            }
        }
        textContent.append("</div>");

        String text = textContent.toString();
        // URLs are turned into links only when link generation is on, no flowBuilder is set and
        // outbound links are not disabled.
        if(!disableLinkGeneration && flowBuilder == null && !disableOutboundLinks) {
            text = linkifyText(text);
        }

        sb.append(commentIfEnabled("\n<!-- Begin text definitions (Positioned/styled in CSS) -->\n"));
        sb.append(text).append('\n');
        sb.append(commentIfEnabled("<!-- End text definitions -->\n\n"));
    }

    private void writePageBackground(final StringBuilder output) {
        output.append(commentIfEnabled("\n<!-- Begin page background -->\n"));

        // write overlay: a transparent div over the page
        if(overlayEnabled){
            output.append("<div id=\"pg").append(currentPage).append("Overlay\" style=\"width:100%; height:100%; position:absolute; z-index:1; background-color:rgba(0,0,0,0); -webkit-user-select: none;")
                    .append("\"></div>\n");
        }
        // The background tag sits in a pg<page> div that blocks selection on WebKit.
        output.append("<div id=\"pg").append(currentPage).append("\" style=\"-webkit-user-select: none;\">").append(buildPageBackgroundTag()).append("</div>\n");
        output.append(commentIfEnabled("<!-- End page background -->\n\n"));
    }

    /**
     * Writes embedded font definitions.
     */
    private void writeEmbeddedFonts(final List<String> fontCss, final StringBuilder sb) {
        sb.append(commentIfEnabled("\n<!-- Begin embedded font definitions -->\n"));
        sb.append("<style id=\"fonts").append(currentPage).append("\" type=\"text/css\" >\n\n");
        for (final String css : fontCss) {
            sb.append(css).append('\n');
        }
        sb.append("</style>\n");
        sb.append(commentIfEnabled("<!-- End embedded font definitions -->\n"));
    }

    private static String linkifyText(final String text) {
        final Pattern urlRegex = Pattern.compile("(?<!\\<a\\ href=\")(((https?|ftp|sftp|telnet):(//)[a-zA-Z0-9]+)|(www))((\\.)[a-zA-Z0-9_-]+)((\\.)[a-zA-Z0-9_-]+)?[^< ]*");
        final Matcher m = urlRegex.matcher(text);
        final StringBuilder output = new StringBuilder();
        int lastIndex = 0;
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();
            final String url = text.substring(m.start(), m.end());
            output.append(text, lastIndex, start);
            output.append("<a href=\"");
            if (url.startsWith("www.")) {
                output.append("http://");
            }
            // Quotes are escaped in the href only, so they cannot end the attribute early.
            output.append(url.replace("\"", "&quot;").replace("'", "&#39;"));
            output.append("\" target=\"_blank\" style=\"color: inherit; text-decoration: none;\">");
            output.append(url);
            output.append("</a>");
            lastIndex = end;
        }
        // The text after the last match, or all of it when nothing matched, is copied unchanged.
        output.append(text.substring(lastIndex));
        return output.toString();
    }

    /**
     * Builds the page background image or SVG tag.
     */
    private String buildPageBackgroundTag() {
        // Without SVG shapes the background is a raster written as pageName/page plus the image
        // extension, or a base64 data URI when images are embedded.
        if (!isSVGShapes()) {
            final ImageFileType imgType = io.getImageTypeUsed(ImageType.BACKGROUND);
            final String imagePath = embedImagesAsBase64
                    ? io.createBase64ImageStream(backgroundImage, imgType)
                    : pageName + '/' + currentPage + imgType.getFileExtension();

            if (!embedImagesAsBase64) {
                io.writeImage(rootDir, pageName + '/' + currentPage, backgroundImage, ImageType.BACKGROUND);
            }

            // The system property switches the raster background to an object element; the id and
            // size match the img form.
            if (forceObjectTagBackground) {
                return "<object width=\"" + pageWidth + "\" height=\"" + pageHeight +
                        "\" data=\"" + imagePath + "\" id=\"pdf" + currentPage +
                        "\" style=\"width:" + pageWidth + "px; height:" + pageHeight + "px;\"></object>";
            }
            return "<img src=\"" + imagePath + "\" id=\"pdf" + currentPage +
                    "\" style=\"width:" + pageWidth + "px; height:" + pageHeight + "px;\"/>";
        }

        // The SVG document is built, encoded as UTF-8 and placed in a data URI, so no .svg file is
        // written.
        if (embedSvgAsBase64) {
            final String svgBase64Stream = Base64.getEncoder().encodeToString(buildSvgDocument().toString().getBytes(StandardCharsets.UTF_8));
            return "<img id=\"pdf" + currentPage + "\" style=\"width:" + pageWidth + "px; height:" + pageHeight + "px;\" src='data:image/svg+xml;base64," + svgBase64Stream + "'/>";
        }
        // Inline mode returns the SVG markup itself, to be placed directly inside the pg div.
        if (inlineSvg) {
            return buildSvgDocument().toString();
        }

        // Otherwise the SVG is written to disk, and the object tag points to the same path, with
        // .svgz or .svg chosen by the same compressSvg flag as writeSvgFile.
        writeSvgFile();
        return "<object width=\"" + pageWidth + "\" height=\"" + pageHeight +
                "\" data=\"" + pageName + '/' + currentPage + (compressSvg ? ".svgz" : ".svg") +
                "\" type=\"image/svg+xml\" id=\"pdf" + currentPage +
                "\" style=\"width:" + pageWidth + "px; height:" + pageHeight + "px; -moz-transform:scale(1); z-index: 0;\"></object>";
    }

    /**
     * Writes a single line of text, applying transforms and styling.
     *
     * @param currentTextBlock text block to write
     */
    @Override
    protected final void writeTextLine(final TextBlock currentTextBlock) {

        // A null block is a caller error, so it fails at once instead of writing an empty span.
        if (currentTextBlock == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");
        }

        float fontSize = currentTextBlock.getFontSize();

        //ignore text below 1pt
        if (fontSize < 1) {
            return;
        }

        /*
         * Position and spacing CSS for the text block
         */
        // The id is the text counter in base 36 plus the page number. For example, counter 37 on
        // page 2 gives "t11_2".
        String id = 't' + Integer.toString(this.blockIndex, 36) + '_' + this.currentPage;

        // tm is the block matrix after transformation; tm[2] holds the x and y translation used
        // for left and bottom.
        float[][] tm = transformMatrix(currentTextBlock.getMatrix(), false, false);
        this.textCss.append('#').append(id).append('{');
        this.hasTextStyles = true;

        String xString;
        String yString;
        //if not rotated print as integer
        if (tm[0][1] == 0 && tm[1][0] == 0) {
            // Adding 0.5 before the int cast rounds positive values, so 10.6 gives 11; negative
            // values truncate toward zero, so -0.7 gives (int) -0.2, which is 0.
            xString = Integer.toString((int) (tm[2][0] + (0.5)));
            yString = Integer.toString((int) (tm[2][1] + (0.5)));
        } else {
            //rotated: store as 1 dp
            xString = OutputFormatUtils.formatDecimal1(tm[2][0]);
            yString = OutputFormatUtils.formatDecimal1(tm[2][1]);
        }

        this.textCss.append("left:").append(xString).append("px;");
        this.textCss.append("bottom:").append(yString).append("px;");

        //flag in TDS if we have right to left text so we apply in CSS
        if (currentTextBlock.hasRightToLeftItem()) {
            this.textCss.append("direction:rtl;");
        }


        // Letter spacing
        final float wordSpacing = currentTextBlock.getWordSpacing() * this.scale;
        final String wordSpacingString;
        final float targetWidthPx = currentTextBlock.getFontSize() * this.scale;
        // When the font is raised to the minimum, spacing grows by the same factor; a 4px font
        // with minimum 8 doubles it, so 0.5 becomes 1.
        if (targetWidthPx < this.minFontSize) {
            final float scale = this.minFontSize / targetWidthPx;
            wordSpacingString = OutputFormatUtils.formatDouble(wordSpacing * scale);
        } else {
            // Otherwise the spacing makes up for font-size rounding: a 10.4px font over 104px
            // renders at 10px, about 100px wide, so -4px spread over 10 characters adds 0.4 to the
            // letter spacing.
            float documentWidth = currentTextBlock.getDistance() * this.scale;

            float widthLetterSpace = documentWidth / (currentTextBlock.getFontSize() * this.scale) * (int) (currentTextBlock.getFontSize() * this.scale + 0.5f);
            float extraSpaceWidth = widthLetterSpace - documentWidth;

            float spaceChange = extraSpaceWidth / currentTextBlock.getText(true).length();
            wordSpacingString = OutputFormatUtils.formatDouble(wordSpacing - spaceChange);
        }

        // A formatted zero is left out, so blocks with no spacing change get no letter-spacing
        // property.
        if (!"0".equals(wordSpacingString)) {
            this.textCss.append("letter-spacing:").append(wordSpacingString).append("px;");
        }


        // Word spacing
        float indent = currentTextBlock.getIndent() * this.scale;

        if (currentTextBlock.getFontSize() * this.scale < this.minFontSize) {
            indent *= this.minFontSize / (currentTextBlock.getFontSize() * this.scale);
        }

        final String wordSpacing1 = OutputFormatUtils.formatDouble(indent);
        if (!"0".equals(wordSpacing1)) {
            this.textCss.append("word-spacing:").append(wordSpacing1).append("px;");
        }


        this.textCss.append("}\n");

        /*
         * Text content
         */
        String content = currentTextBlock.getText(true);
        if (currentTextBlock.isLineEnd()) {
            // trailing space for blocks that end a line
            content += ' ';
        }

        // right-to-left text is reversed
        if (currentTextBlock.hasRightToLeftItem()) { // rtl flag
            // The text is reversed before HTML escaping, so entities such as &amp; created by the
            // escape are not reversed.
            content = new StringBuilder(content).reverse().toString();
        }

        // Escape the text for HTML
        content = OutputFormatUtils.escapeHtml(content, this.convertSpacesToNbsp);

        // Extra data attributes built from the block's items are added to the span after the class
        // attribute.
        final String extraAttributes = buildDataMappings(currentTextBlock.getItems());


        TextStyle style = currentTextBlock.getTextStyle();

        final String fontWeight = style.getFontWeight();
        final String fontStyle = style.getFontStyle();
        // The font family is also registered with the font handler, which later provides the font
        // faces for this page.
        final String fontFamily = style.classFor(currentTextBlock, this.fontHandler);

        this.fontHandler.addUsedFont(fontFamily);

        int fillColor;
        int strokeColor;
        // Real colours are kept only in real-text mode without SVG text, or in a preview;
        // otherwise fill and stroke use the fixed white value.
        if ((!this.svgTextMode || this.previewMode) && this.realTextMode) { // a preview has no SVG text
            fillColor = currentTextBlock.getFillColor();
            strokeColor = currentTextBlock.getStrokeColor();
        } else {
            fillColor = 0xffffff; //white
            strokeColor = 0xffffff;
        }
        float scaledFontSize = currentTextBlock.getFontSize() * this.scale;
        // Clamp to minimum readable font size if needed.
        if (scaledFontSize < this.minFontSize) {
            scaledFontSize = this.minFontSize;
        }
        // Round to integer and convert back to String.
        final String scaledFontSizeText = String.valueOf((int) (scaledFontSize + 0.5f));

        // Decompose strokeColor into ARGB components.
        final int[] rgba = OutputFormatUtils.splitArgb(strokeColor);
        final String color;
        final String strokeWidth;

        if (rgba[3] == 0) {
            // Alpha is zero = fully transparent → no visible colour.
            color = null;
            strokeWidth = null;
        } else {
            // Stroke width scaled by the font size; no colour if it is zero
            final BasicStroke s = (BasicStroke) currentTextBlock.getStroke();
            // The stroke width is the line width multiplied by the scaled font size, to one
            // decimal place; 0.05 with a 12px font gives 0.6, and a result of "0" drops the stroke
            // colour.
            String rawWidth = OutputFormatUtils.formatDecimal1(s.getLineWidth() * scaledFontSize);
            if ("0".equals(rawWidth)) {
                rawWidth = null;
                color = null;
            } else if (rgba[3] < 255) {
                // Partial transparency = render as a CSS rgba() string.
                color = "rgba(" +
                        rgba[0] + ", " +
                        rgba[1] + ", " +
                        rgba[2] + ", " +
                        OutputFormatUtils.formatDouble(rgba[3] / 255.0f) +
                        ')';
            } else {
                // Fully opaque = hex colour
                color = OutputFormatUtils.toShortHexColor(strokeColor);
            }
            strokeWidth = rawWidth;
        }

        // StyleCache returns the same class name for an identical combination of size, family,
        // colours, weight, style and stroke; writeInlineCss later writes one rule per name.
        final String fontClass = this.styleCache.getFontClass(scaledFontSizeText, fontFamily, fillColor, fontWeight, fontStyle, color, strokeWidth, this.currentPage);


        final String transformClass;

        final String vId;

        int transformId;

        // positive scale without rotation
        final boolean uniformNoRotScale = tm[0][0] > 0f
                && tm[1][1] > 0f
                && tm[0][1] == 0f
                && tm[1][0] == 0f;

        // Whether the font is scaled up to the minimum font size
        final boolean fontSizeAfterScaling = (fontSize * this.scale) < this.minFontSize;


        //Use a matrix class unless the text only needs a scaleX class
        if (!uniformNoRotScale || fontSizeAfterScaling) {
            // The matrix is divided by the font size because the font class already applies that
            // size. When the font was raised to the minimum, the divisor is that minimum in page
            // units. For example, tm[0][0] = 3 with minimum 6 and scale 1 gives scale 0.5, which
            // shrinks the 6px font back to 3px.
            float divideBy = fontSize;
            if (fontSizeAfterScaling) {
                divideBy = this.minFontSize / this.scale;
            }

            // The matrix is divided by the font size because the font class already supplies the
            // size; the class name gets a trailing space to separate it from the font class.
            final String a = OutputFormatUtils.formatFloat(tm[0][0]/divideBy);
            final String b = OutputFormatUtils.formatDouble(tm[0][1]/divideBy);
            final String c = OutputFormatUtils.formatDouble(tm[1][0]/divideBy);
            final String d = OutputFormatUtils.formatDouble(tm[1][1]/divideBy);
            final int uid = this.styleCache.getMatrixId(a, b, c, d);
            transformClass = 'm' + Integer.toString(uid) + '_' + this.currentPage + ' ';
        } else { //text used non-uniform scale
            // The font size carries the vertical scale, so only the ratio of horizontal to
            // vertical scale is needed; tm[0][0] 12 and tm[1][1] 10 give scaleX(1.2).
            float localTmv = tm[0][0] / tm[1][1];

            // Fonts under 20 get a wider tolerance; a ratio of 1.003 counts as 1 with size 12 but
            // is kept with size 24.
            final float threshold = fontSize < 20f ? 0.005f : 0.001f;

            //Ensure sensible values
            if (Float.isInfinite(localTmv) || Float.isNaN(localTmv) || localTmv < (1f + threshold) && localTmv > (1f - threshold)) {
                localTmv = 1f;
            }

            vId = OutputFormatUtils.formatFloat(localTmv);

            // A ratio of 1 needs no transform, so no scale class is added.
            if (localTmv != 1) {
                transformId = this.styleCache.getScaleId(vId);
                transformClass = 'v' + Integer.toString(transformId) + '_' + this.currentPage + ' ';
            } else {
                transformClass = "";
            }
        }

        final String containors;
        // Reviewed blocks get a newline before the span in the output.
        containors= currentTextBlock.isReviewed() ? "\n" : "";

        // The span joins the base class t, the optional transform class and the font class;
        // position and spacing come from its #id rule in textCss.
        textHtmlById.put(id,  containors + "<span id=\"" + id + "\" class=\"t " + transformClass + fontClass + '"' + extraAttributes + '>' + content + "</span>");

        // Recording the id through command 6 puts it into structureBlocks in page order and marks
        // any open structure as non-empty.
        this.writeCommand(6, id);

        // Store bounds for render mode overlay tracking in image and vector clip checks
        float[] bounds = currentTextBlock.getBounds();
        // The bounds are truncated to ints and are later tested against clip shapes in
        // isTextVisible.
        textBoundsById.put(id, new Rectangle((int) bounds[0], (int) bounds[1], (int) bounds[2], (int) bounds[3]));
        // Keep track of the clip index for image and vector clipping
        textIndexById.put(id, textIndex);

        // The counter advances only after the id is used, so each written block gets a new id;
        // blocks below 1pt return earlier without advancing it.
        this.blockIndex++;

        // In svgTextMode the block is also drawn into the SVG, besides the HTML span.
        if (this.svgTextMode) {
            this.writeTextBlock(currentTextBlock);
        }
    }

    /**
     * Processes writeCommand tokens emitted by the rendering engine.
     *
     * @param code  token identifying the command type
     * @param value optional payload for the command
     */
    @Override
    public final void writeCommand(final int code, final Object value) {
        switch (code) {
            // Opening a structure first flushes pending text so it lands before the div, then
            // resets inStructure so an empty structure can be detected when it closes.
            case 40:
                currentStructure = value.toString();
                flushText();
                inStructure = false;
                structureBlocks.add("<div data-struct=\"" + escapeMarkup(currentStructure) + "\">");
                break;

            // Marks that the open structure received text, so its closing div is kept.
            case 6:
                inStructure = true;

                // value is the id of a text block
                structureBlocks.add(value.toString());

                break;

            // Closing first flushes pending text, so text still waiting counts as content before
            // inStructure is checked.
            case 42:
                flushText();
                String entry = value.toString();
                // When no text arrived and the names match, the last entry is the opening div
                // added in case 40, so it is removed instead of writing an empty div.
                if (inStructure || !currentStructure.equals(entry)) {
                    structureBlocks.add("</div>");
                } else {
                    // empty structure block: drop its opening div
                    structureBlocks.remove(structureBlocks.size()-1);
                }
                currentStructure = "";
                break;

            case 5:
                // Commands 5, 80, 81 and 82 append to the buffers written, in turn, into the
                // inline CSS, the form page script, the start of the page and the end of the page.
                extraCss.append(value);
                break;

            case 80:
                scriptContent.append(value);
                break;
            case 81:
                headContent.append(value);
                break;
            case 82:
                tailContent.append(value);
                break;
            default:
                // Every other command code is handled by the base class.
                super.writeCommand(code, value);
        }
    }


    /**
     * Checks if the text should be visible by checking the clip shapes recorded after it
     * @param textHtmlString text control String
     * @return True if text should be written out (is not inside a shape clip)
     */
    private boolean isTextVisible(final String textHtmlString){
        if(clipShapes != null){
            // idx is the clip index stored when the text was written; only clips recorded after
            // it, from idx + 1 on, can hide it.
            final int idx = textIndexById.get(textHtmlString);
            final Rectangle txtRect = textBoundsById.get(textHtmlString);
            final int idxEnd = clipShapes.size() - 1;
            for(int i = idx + 1; i <= idxEnd ; i++){
                final int[] s = clipShapes.get(i);
                if(s != null){
                    // Expand the clip bounds by 1px on every side
                    final Rectangle rect = new Rectangle(s[0]-1, s[1]-1, s[2]+2, s[3]+2);
                    //Text hidden no need to check further
                    if(rect.contains(txtRect)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the given comment string if comments are enabled, otherwise an empty string
     *
     * @param comment the comment to conditionally return
     * @return the comment string if comments are enabled; an empty string otherwise
     */
    private String commentIfEnabled(final String comment) {
        return commentsEnabled ? comment : "";
    }

    /**
     * Replaces the five markup-significant characters; it is used for the file name and for
     * structure names placed in attribute values.
     */
    private static String escapeMarkup(final String value) {
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Lines are joined with the platform line separator, so line endings follow the host system
     * and a final newline is dropped; an IOException gives the empty string.
     */
    private String readResource(String path) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(path), StandardCharsets.UTF_8))) {
            return r.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (IOException e) {
            LogWriter.writeLog(e);
        }
        return "";
    }

    /**
     * Code 68 reports whether HTML comments are enabled; every other code goes to the base class.
     */
    @Override
    public final boolean hasFlag(final int code) {

        if (code == 68) {
            return commentsEnabled;
        }

        return super.hasFlag(code);
    }

    /**
     * append=false truncates the file before writing; append=true adds to it.
     */
    private void writeEmbeddedScript(StringBuilder script, final boolean append) {
        io.writePlainTextAppendedFile(rootDir, "js/EmbeddedScript.js", script, append);
    }

    /**
     *
     * Records the bounds of a clip shape that overlaps a known shape
     * @param shape The clip shape that is drawn
     * @param currentGraphicsState Used to access the current clip
     * @param tracker type of the drawn item
     */
    @Override
    protected final void onShapeClip(final Shape shape, final GraphicsState currentGraphicsState, final int tracker) {

        /*
        Simplify the two shapes to rectangles
         */
        final int x11 = (int) shape.getBounds2D().getX();
        final int y11 = (int) shape.getBounds2D().getY();
        final int width1 = (int) shape.getBounds2D().getWidth();
        final int height1 = (int) shape.getBounds2D().getHeight();

        final int x12 = x11 + width1;
        final int y12 = y11 + height1;

        /*
        Whether the clip overlaps one of the stored shape bounds
         */
        boolean isOverlapping = false;
        // Each stored shape bound is an x, y, width, height array; the clip overlaps it when
        // OutputFormatUtils.isInRange puts one range's start inside the other range on both axes.
        for(final int[] clip : shapeBounds.toArray()){
            /*
            Simplify the two shapes to rectangles
             */
            final int x21 = clip[0];
            final int y21 = clip[1];
            final int x22 = x21 + clip[2];
            final int y22 = y21 + clip[3];
            final boolean xOverlap = OutputFormatUtils.isInRange(x11,x21,x22) || OutputFormatUtils.isInRange(x21, x11, x12);
            final boolean yOverlap = xOverlap && OutputFormatUtils.isInRange(y11, y21, y22) || OutputFormatUtils.isInRange(y21, y11, y12);

            if(xOverlap && yOverlap){
                isOverlapping = true;
                break;
            }
        }

        // A null clipping area means no clip is active, so any overlapping simple shape qualifies.
        final Area clipArea = currentGraphicsState.getClippingShape();
        /*
         * Store the clip bounds for the text visibility check
         */
        if(isOverlapping && (clipArea == null || LinkRegion.overlaps(shape, clipArea)) && LinkRegion.isSimple(shape)) {
            // Only the four tracker values listed add a clip shape; others are ignored.
            if (tracker == 0 || tracker == 9
                    || tracker == 6 || tracker == 7) {
                clipShapes.add(new int[]{shape.getBounds().x, shape.getBounds().y, shape.getBounds().width, shape.getBounds().height});
                // textIndex starts at -1 and advances with every stored clip, so it equals the
                // index of the last stored clip, which writeTextLine saves with each text block.
                textIndex++;
            }
        }
    }
}
