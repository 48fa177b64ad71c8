/*
 * Turns the drawing calls for one PDF page into vector page output: images, shaded shapes, glyph
 * paths and positioned text elements are gathered in a PageBuffer, while up to two ImageRenderer
 * instances draw the same calls into a raster background and a thumbnail. The constructor reads
 * the conversion and output-mode options, resolves the page range, scale and text mode, and sizes
 * the page; init must run next so the IO and renderers exist before drawing starts. Text arrives
 * glyph by glyph in drawText, is grouped into blocks by a TextHandler and written out whenever
 * flushText runs, which every non-text drawing call does first so painting order is kept. Passing
 * object type 19 to setObjectValue ends the page: it writes search text, background, thumbnails
 * and fonts, then calls the subclass's writeOutput. Document-wide files such as config.js and
 * properties.json are built from the page sizes, scales and labels of the whole converted range.
 */
package org.jpedal.render.output;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.print.attribute.standard.PageRanges;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.display.RenderSettings;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.formimage.FontVariant;
import org.jpedal.formimage.transform.PageTransforms;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PageLabels;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.PdfShape;
import org.jpedal.objects.fonts.FontFactory;
import org.jpedal.objects.info.ViewerPreferences;
import org.jpedal.render.BaseDisplay;
import org.jpedal.render.ImageRenderer;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.render.output.json.JsonText;
import org.jpedal.utils.Branding;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.layout.regions.RegionCollector;
import org.jpedal.utils.store.ints.IntArrayStore;
import org.w3c.dom.Document;

public abstract class AbstractPageOutput extends BaseDisplay {

    /**
     * When the system property is "true", every glyph also takes the shape-text branch in
     * drawText, so shape and real text are output together for comparison.
     */
    private static final boolean debugTextComparison = "true".equalsIgnoreCase(System.getProperty(
            "showTextComparison"));

    /**
     * Set when the property is present at all, whatever its value.
     */
    protected static final boolean skipSelectionInvisibility =
            System.getProperty("testsDisableSelectionInvisibility") != null;

    /**
     * When set, images are clipped inside ImageTransformer and drawImage attaches no clip path to
     * them.
     */
    private static final boolean preClipImages =
            "true".equalsIgnoreCase(System.getProperty("preClipImagesExperimental"));

    /**
     * Limit in output pixels for the text rise; a glyph whose rise times the scale goes beyond it
     * is drawn as shapes. For example a rise of 1400 at scale 1.5277778 gives about 2139, over the
     * default 2000.
     */
    private static final int fontRasterizeTolerance;

    static {
        // Defaults to 2000; an unparsable property value is logged and the default kept. The
        // property name is read exactly as spelt here.
        int f = 2000;
        if (System.getProperty("fontRasterizeTolerence") != null) {
            try {
                f = Integer.parseInt(System.getProperty("fontRasterizeTolerence"));
            } catch (final NumberFormatException e) {
                LogWriter.writeLog(e);
            }
        }
        fontRasterizeTolerance = f;
    }

    /**
     * Found by looking the class file up as a resource, so the class itself is not loaded by this
     * check.
     */
    public static final boolean eposDisplayAvailable = AbstractPageOutput.class.getResource("/org/jpedal/render/output/epos/EPOSDisplay.class") != null;

    /** When set, form viewer output is never chosen for a form, and viewer output is allowed in any edition. */
    public static boolean formsDisabled;

    /**
     * Starts as the page count passed in and follows pageCount when setupPage narrows it to a
     * logical range.
     */
    protected int totalPages;

    /** The first and the last page converted. */
    protected int firstPage, lastPage;

    /**
     * Each stays null unless needed; every drawing method forwards its call to whichever of them
     * is set, so the rasters see the same content as the vector output.
     */
    private ImageRenderer thumbnailRenderer, pageRenderer;

    private BufferedImage thumbnailImage;

    /**
     * Raster of the page at scale times imageScale, created in init when the page is not drawn
     * purely as SVG shapes.
     */
    protected BufferedImage backgroundImage;

    /**
     * Cache names of glyphs whose path is already in pathBuffer, so each glyph outline is written
     * once however many times it is used.
     */
    private final Set<String> renderedFontIds;

    protected boolean svgTextMode;
    protected boolean selectableText;
    protected boolean realTextMode;
    protected boolean hasBackgroundImage;
    protected boolean inlineSvg;
    protected IntArrayStore shapeBounds;

    /**
     * Holds the SVG path definitions for glyphs drawn as shapes; each path's id is the cache name
     * that PageBuffer.addGlyph refers to.
     */
    protected final StringBuilder pathBuffer;

    /**
     * Starts at 1 and advances once per text block written in output format 5.
     */
    protected int blockIndex;

    /**
     * shadeCount and imageCount number the shade and image files; shapeCount counts both, and past
     * 200 the page is aborted outside preview and redecode tests.
     */
    private int shadeCount;
    private int imageCount;
    private int shapeCount;
    /**
     * Both are copied from the graphics state in startGroup and reset in endGroup; pageOpacity
     * also scales the alpha of text colours.
     */
    private float pageOpacity;
    /**
     * Starts at the value for which no blend style is written, and endGroup restores that value.
     */
    private int pageBlendMode;
    public final String rootDir;
    /**
     * The folder name images and shades are written under: the page prefix for position 1 when one
     * is set, otherwise the position number.
     */
    public final String pageName;
    private final int pageRotation;
    /**
     * The page box in PDF units, unscaled and unrotated; used for culling, y flipping and rotation
     * offsets.
     */
    private final Rectangle2D pageBounds;
    /**
     * Output size in pixels after scaling, with width and height swapped for 90 and 270 degree
     * pages.
     */
    protected final int pageWidth, pageHeight;

    private PdfPageData pageInfo;
    protected CustomIO io;

    /**
     * With a logical range the converted pages are renumbered 1 to n; with a real range positions
     * equal PDF page numbers.
     */
    private PageRanges pageRanges;
    private boolean usesRealPageRange;
    /**
     * Mode 0 reads content options and mode 12 viewer options in the constructor; mode 11 changes
     * how thumbnails are sized and written.
     */
    protected int outputMode;


    private ConversionOptions.TextMode textMode;


    protected float scale;
    /**
     * Text form of the scaling that computeScale parses, such as "2", "fitwidth800",
     * "fitheight600" or "800x600"; null keeps the default scale.
     */
    private String scalingSpec;
    protected boolean embedBase64Stream;
    protected boolean convertSpacesToNbsp;
    private boolean keepGlyphsSeparate;
    private boolean separateToWords;
    protected boolean disableLinkGeneration;
    private boolean useLegacyImageType;
    protected boolean compressImages;
    protected boolean compressSvg;
    /**
     * Clamped to at least 1, so raster images are never rendered smaller than the page scale.
     */
    private float imageScale;
    protected String applyBranding;
    protected boolean disableOutboundLinks;

    private boolean disableSoftClipping;

    protected boolean experimentalTextMode;

    /**
     * Forced on by setupPage for the complete viewer UI.
     */
    private boolean generateThumbnails;
    private int maxWidthOption, maxHeightOption;

    protected boolean includeContent;
    private boolean enableLaunchActions;

    protected boolean absolutePaths;
    private String pagePrefix;
    private IDRViewerOptions.ViewerUI viewerUi;
    /**
     * Taken from content options when given, otherwise set by setupPage to "p" and the current
     * position, such as "p2".
     */
    protected String pageFolder;

    protected boolean embedImagesAsBase64;

    /**
     * Position of this page among the converted pages; equals pageNo with a real range.
     */
    public int currentPage;
    /**
     * Number of converted pages; with a logical range setupPage replaces the value passed in by
     * the size of the range.
     */
    protected int pageCount;

    private Document bookmarkDocument;
    private DocumentInfo docInfo;
    private ViewerPreferences textDirectionInfo;
    private PageLabels pageLabels;

    /**
     * Collects embedded fonts, decides which fonts are rasterized, maps unicode values and writes
     * font files when the page ends.
     */
    protected FontHandler fontHandler;
    private final TextHandler textHandler;
    protected CssStyleSheet styleSheet;
    /**
     * Gives CSS class names to combinations of text size, font and colour; told whether the
     * document has a single page.
     */
    protected NameMapper nameMapper;
    private final FontFactory fontFactory;

    protected String fileName = "";
    protected String docTitle = "";

    /**
     * Order matters here: the page range must be resolved before setupPage, and setupPage must run
     * before pageName and pageScales are computed because it may renumber currentPage and shrink
     * pageCount. The scale is computed from the real page number before either.
     */
    protected AbstractPageOutput(final int startPageNumber, final String name, final int pageFrom, final int pageTo, final PdfPageData pageInfo,
                                 final ConversionOptions conversionOptions, final OutputModeOptions options, final ObjectStore objectStore) {
        this.renderedFontIds = new HashSet<>();
        this.pathBuffer = new StringBuilder();
        this.blockIndex = 1;
        this.pageOpacity = 1;
        // The value drawImage, writeShade and drawShape treat as carrying no blend mode.
        this.pageBlendMode = 1111314299;
        // Output format 4 gives page-relative image URLs and the "html" page type in the
        // properties.
        this.outputFormat = 4;
        this.rootDir = name;
        // pageTo is taken as the page count; setupPage may replace it.
        this.pageCount = pageTo;
        this.totalPages = this.pageCount;
        this.pageInfo = pageInfo;
        this.fontFactory = pageInfo.getFontFactory();
        // pageNo stays the real PDF page number throughout; currentPage may become a position in a
        // logical range.
        this.pageNo = pageFrom;
        this.currentPage = this.pageNo;
        this.fileSource = objectStore;
        this.textDisabled = false;

        final OutputModeOptions outputModeOptions = options;
        final ConversionOptions convOptions = conversionOptions;

        // A logical range is preferred over a real one.
        final PageRanges newRange = convOptions.getLogicalPageRange();
        if (newRange != null) {
            this.usesRealPageRange = false;
            this.pageRanges = newRange;
        }
        else {
            this.usesRealPageRange = true;
            this.pageRanges = convOptions.getRealPageRange();
        }
        // With no range of either kind every page is converted, for example "1 - 10" for ten
        // pages.
        if (this.pageRanges == null) {
            this.pageRanges = new PageRanges("1 - " + this.pageCount);
        }

        //set vars for standard options
        this.outputMode = outputModeOptions.getMode();

        //setting flags
        this.textMode = convOptions.getTextMode();

        // Builds the spec string computeScale parses: scaling 2 gives "2", fit width 800 gives
        // "fitwidth800", fit box 800 by 600 gives "800x600". Any other mode leaves the spec null
        // so the default scale is used.
        switch (convOptions.getScalingMode()) {
            case SCALE:
                this.scalingSpec = String.valueOf(convOptions.getScaling());
                break;
            case FITWIDTH:
                this.scalingSpec = "fitwidth" + convOptions.getScalingFitWidth();
                break;
            case FITHEIGHT:
                this.scalingSpec = "fitheight" + convOptions.getScalingFitHeight();
                break;
            case FITWIDTHHEIGHT:
                final int[] wh = convOptions.getScalingFitWidthHeight();
                this.scalingSpec = wh[0] + "x" + wh[1];
                break;
            default:
                break;
        }
        // Becomes -1 if the spec holds a number that does not parse.
        this.scale = this.computeScale(this.scalingSpec, this.pageNo);

        this.embedBase64Stream = convOptions.getEmbedImagesAsBase64Stream();
        this.embedImagesAsBase64=this.embedBase64Stream;
        this.convertSpacesToNbsp = convOptions.getConvertSpacesToNbsp();
        this.keepGlyphsSeparate = convOptions.getKeepGlyfsSeparate();
        this.separateToWords = convOptions.getSeparateToWords();
        this.disableLinkGeneration = convOptions.getDisableLinkGeneration();
        this.useLegacyImageType = convOptions.getUseLegacyImageFileType();
        this.compressImages = convOptions.getCompressImages();
        this.compressSvg = convOptions.getCompressSVG();
        // A value of 0 or below becomes 1.
        this.imageScale = Math.max(1, convOptions.getImageScale());
        this.applyBranding = convOptions.getApplyBranding();
        this.disableOutboundLinks = convOptions.getDisableOutboundLinks();
        this.disableSoftClipping = convOptions.getDisableSoftClipping();
        this.experimentalTextMode = convOptions.getExperimentalTextMode();

        this.generateThumbnails = outputModeOptions.getGenerateThumbnails();
        this.maxWidthOption = outputModeOptions.getThumbnailMaxWidth();
        this.maxHeightOption = outputModeOptions.getThumbnailMaxHeight();
        this.collectSearchText = outputModeOptions.getGenerateSearchFile();

        // Only content mode and viewer mode carry extra options; the casts rely on the options
        // object matching its mode.
        switch (this.outputMode) {
            case 0:
                final ContentOptions contentOptions = (ContentOptions) outputModeOptions;
                this.includeContent = contentOptions.getIncludeContent();
                this.pagePrefix = contentOptions.getPagePrefix();
                this.pageFolder = contentOptions.getPageFolder();
                break;

            case 12:
                final IDRViewerOptions viewerOptions = (IDRViewerOptions) outputModeOptions;
                this.viewerUi = viewerOptions.getViewerUI();
                this.enableLaunchActions = viewerOptions.getEnableLaunchActions();
                this.includeContent = true;
                // The complete viewer UI always collects search text, whatever the option says.
                this.collectSearchText = this.collectSearchText || this.viewerUi == IDRViewerOptions.ViewerUI.Complete;
                break;

            default:
                break;
        }

        // Fonts listed for inclusion and for rasterizing in text mode are handed to the
        // FontHandler, along with whether extraction values are preserved.
        final ConversionOptions.Font[] includedFonts = convOptions.getIncludedFonts();
        final String fontsToRasterizeInTextMode = convOptions.getFontsToRasterizeInTextMode();
        final boolean preserveExtractionValues = convOptions.getPreserveExtractionValues();
        this.fontHandler = new FontHandler(this.pageNo, includedFonts, preserveExtractionValues, fontsToRasterizeInTextMode, this.fontFactory);

        if (convOptions.isDefaultTextMode()) {
            final boolean textAsShapes = DefaultIO.textAsShapes;
        }

        this.setupPage();
        // For example a prefix "index" names position 1 "index", while position 3 is named "3".
        this.pageName = this.currentPage == 1 && this.pagePrefix != null ? this.pagePrefix : String.valueOf(this.currentPage);
        // One scale per converted position, computed from the real page at that position, since
        // pages of one document can differ in size.
        this.pageScales = new float[this.pageCount];
        for (int i = 1; i <= this.pageCount; i++) {
            this.pageScales[i - 1] = this.computeScale(this.scalingSpec, this.pageAt(i));
        }

        // Geometry is read from the real page number, not the position.
        final float pageX = pageInfo.getPageX(this.pageNo);
        final float pageY = pageInfo.getPageY(this.pageNo);
        final float pageWidth = pageInfo.getPageWidth(this.pageNo);
        final float pageHeight = pageInfo.getPageHeight(this.pageNo);
        this.pageRotation = pageInfo.getRotation(this.pageNo);

        this.pageBounds = new Rectangle2D.Double(pageX, pageY, pageWidth, pageHeight);

        //Swap page width and height incase page is rotated by 90 or 270 degrees
        if (this.pageRotation == 90 || this.pageRotation == 270) {
            // For example, a 612x792 page rotated 90 at scale 1.5277778 gives pageWidth 1210 and
            // pageHeight 935.
            this.pageHeight = (int) (pageWidth * this.scale);
            this.pageWidth = (int) (pageHeight * this.scale);
        }
        else {
            this.pageWidth = (int) (pageWidth * this.scale);
            this.pageHeight = (int) (pageHeight * this.scale);
        }

        // Groups glyphs into blocks, splitting into words or single glyphs as the options ask.
        this.textHandler = new TextHandler(this.separateToWords, this.keepGlyphsSeparate);

        //Output text buffer
        this.pageBuffer = new PageBuffer(this.currentPage,
                this.currentPage == this.pageCount, this.fontMappings);

        // The shared fontMappings map is passed to each PageBuffer, including those made for
        // groups.
        this.nameMapper = new NameMapper(this.pageCount == 1);
    }

    /**
     * Resolves the page range into positions, first and last page and the text-mode flags, and
     * must run before pageName and pageScales are computed in the constructor.
     */
    private void setupPage() {
        final List<Integer> indexesList = new ArrayList<>();
        // PageRanges.next(n) gives the next page in the range after n, or -1 when none is left.
        int index = this.pageRanges.next(0);
        while (index != -1) {
            indexesList.add(index);
            index = this.pageRanges.next(index);
            // The first page is always added; later pages past the page count stop the loop. Range
            // "2-4,9" with five pages gives 2, 3 and 4.
            if (index > this.pageCount) {
                break;
            }
        }
        this.pageIndexes = indexesList.toArray(new Integer[0]);
        // The first and last pages converted: with a real page range, the range's own.
        this.firstPage = this.usesRealPageRange && this.pageIndexes.length > 0 ? this.pageIndexes[0] : 1;
        // With a real range 2-4 firstPage is 2 and lastPage 4; with a logical range firstPage is 1
        // and lastPage is set to the new count below.
        this.lastPage = this.usesRealPageRange && this.pageIndexes.length > 0 ? this.pageIndexes[this.pageIndexes.length - 1] : this.pageCount;

        // A logical range renumbers: for range 2-4, pageCount becomes 3 and real page 3 gets
        // position 2.
        if (!this.usesRealPageRange) {
            this.pageCount = this.pageIndexes.length;
            this.totalPages = this.pageCount;
            this.currentPage = findPageIndex(this.pageNo);
            this.lastPage = this.pageCount;
        }

        //experimental text mode always uses real SVG text
        if (this.experimentalTextMode) {
            this.textMode = ConversionOptions.TextMode.SVG_REALTEXT;
        }

        //set flags from textMode in one block here
        switch (this.textMode) {
            // An unlisted text mode leaves all three flags false.
            default:
                break;
            case SVG_REALTEXT:
                this.svgTextMode = true;
                this.selectableText = true;
                this.realTextMode = true;
                break;
            case SVG_SHAPETEXT_SELECTABLE:
                this.svgTextMode = true;
                this.selectableText = true;
                this.realTextMode = false;
                break;
            case SVG_SHAPETEXT_NONSELECTABLE:
                this.svgTextMode = true;
                this.selectableText = false;
                this.realTextMode = false;
                break;
            case IMAGE_REALTEXT:
                this.svgTextMode = false;
                this.selectableText = true;
                this.realTextMode = true;
                break;
            case IMAGE_SHAPETEXT_SELECTABLE:
                this.svgTextMode = false;
                this.selectableText = true;
                this.realTextMode = false;
                break;
            case IMAGE_SHAPETEXT_NONSELECTABLE:
                this.svgTextMode = false;
                this.selectableText = false;
                this.realTextMode = false;
                break;
        }

        // thumbnails
        if (this.outputMode == 12 && this.viewerUi == IDRViewerOptions.ViewerUI.Complete) {
            this.generateThumbnails = true;
        }

        //disable soft clipping when running on OpenJDK 8
        this.disableSoftClipping = this.disableSoftClipping || System.getProperty("java.vm.name").startsWith("OpenJDK") && System.getProperty("java.version").startsWith("1.8.0");

        // Set after currentPage may have been renumbered, so a logical range gives position-based
        // folders.
        if (this.pageFolder == null) {
            this.pageFolder = "p" + this.currentPage;
        }
    }

    /**
     * Turns a scaling spec into a scale factor for one page, using the page's displayed size, so
     * width and height are swapped for 90 and 270 degree pages. A null spec gives the default
     * 1.5277778, under which 612 points become 935 pixels; a number that does not parse gives -1.
     */
    private float computeScale(final String scalingSpec, final int pageNo) {
        try {
            float scaling = 1.5277778f;//set default
            if (scalingSpec != null) {
                float width = this.pageInfo.getPageWidth(pageNo);
                float height = this.pageInfo.getPageHeight(pageNo);
                int rotation = this.pageInfo.getRotation(pageNo);
                if (rotation == 90 || rotation == 270) {
                    final float pageWidth = width;
                    width = height;
                    height = pageWidth;
                }
                // The "x" form is tested first; "fitwidth" and "fitheight" contain no x, so they
                // fall through to their own branches.
                if (scalingSpec.contains("x")) {
                    final String[] wh = scalingSpec.split("x");
                    float fitWidth = Integer.parseInt(wh[0]);
                    float fitHeight = Integer.parseInt(wh[1]);
                    //padding added to force image to correct size
                    fitWidth = fitWidth + 0.99f;
                    // The 0.99 padding makes truncation land on the target: 800.99/612 times 612
                    // is 800.99, which truncates to 800 rather than possibly 799.
                    fitHeight = fitHeight + 0.99f;
                    final float widthScaling = fitWidth / width;
                    final float heightScaling = fitHeight / height;
                    scaling = widthScaling;
                    // The smaller factor wins so the page fits both ways: 800x600 on a 612x792
                    // page gives 1.3088 and 0.7588, and 0.7588 is used.
                    if (widthScaling > heightScaling) {
                        scaling = heightScaling;
                    }
                } else if (scalingSpec.contains("fitwidth")) {
                    // Eight characters skip the "fitwidth" prefix, so "fitwidth800" leaves "800".
                    final String numString = scalingSpec.substring(8);
                    float fitWidth = Integer.parseInt(numString);
                    fitWidth = fitWidth + 0.99f;
                    scaling = fitWidth / width;
                } else if (scalingSpec.contains("fitheight")) {
                    // Nine characters skip the "fitheight" prefix.
                    final String numString = scalingSpec.substring(9);
                    float fitHeight = Integer.parseInt(numString);
                    fitHeight = fitHeight + 0.99f;
                    scaling = fitHeight / height;
                } else if ("none".equals(scalingSpec)) {
                    scaling = 1;
                } else {
                    // A plain number multiplies the default: "2" gives 3.0555556.
                    scaling = 1.5277778f * Float.parseFloat(scalingSpec);
                }
            }
            return scaling;
        } catch (final NumberFormatException e) {
            LogWriter.writeLog("Exception in handling scaling value " + e);
            return -1;
        }
    }

    public final CustomIO getIO() {
        return this.io;
    }

    /**
     * Keys 45, 46, 47, 58 and 64 are answered from this page's flags; key 46 reports SVG text only
     * outside preview. Any other key goes to BaseDisplay.
     */
    @Override
    public boolean getBooleanValue(final int type) {

        switch (type) {
            case 45:
                return this.selectableText;
            case 46:
                return this.svgTextMode && !this.previewMode;
            case 47:
                return this.fontHandler.hasIncludedFonts();
            case 58:
                return this.embedImagesAsBase64;
            case 64:
                return this.disableOutboundLinks;
            default:
                return super.getBooleanValue(type);
        }

    }

    /**
     * Must run before any drawing call: it supplies a DefaultIO when setIO has not given one and
     * renders the background and thumbnail rasters.
     */
    @Override
    public final void init(final int pageWidth, final int pageHeight, final Color pageBackground) {
        this.backgroundColor = pageBackground;

        if (this.io == null) {
            this.io = new DefaultIO(false, this.useLegacyImageType);
        }
        // The compression option is applied to whichever IO is in use, including one given through
        // setIO.
        this.io.setCompressImages(this.compressImages);

        // Pure SVG shape output without a background needs no page raster, so pageRenderer stays
        // null and no background is rendered.
        final boolean isSVGShapes = this.svgTextMode && !this.hasBackgroundImage && !this.previewMode;

        //create page background
        if (!isSVGShapes) {
            this.pageRenderer = createRenderer(this.pageNo, this.fileSource, this.disableSoftClipping);
            // Rendered at scale times imageScale, for example 1.5277778 times 2 for sharper
            // backgrounds.
            this.backgroundImage = renderPageImage(this.pageNo, this.pageRenderer, this.pageInfo, this.scale * this.imageScale);
        }

        //create thumbnail
        if (this.generateThumbnails) {
            this.thumbnailRenderer = createRenderer(this.pageNo, this.fileSource, this.disableSoftClipping);
            // The thumbnail uses its own fit scale, so it needs a renderer separate from the page
            // raster.
            final float fitScale = this.computeFitScale(this.pageNo, this.pageInfo);
            this.thumbnailImage = renderPageImage(this.pageNo, this.thumbnailRenderer, this.pageInfo, fitScale);
        }
    }

    /**
     * Receives document data and the end-of-page signal: type 10 adds an embedded font, 34 and 35
     * set file name and title, 29, 33, 30 and 37 store bookmarks, labels, document info and viewer
     * preferences, and 19 finishes the page. Other types go to BaseDisplay.
     */
    @Override
    public void setObjectValue(final int objectType, Object value) {

        switch (objectType) {
            case 10: {
                //Values
                final Object[] dataValues = (Object[]) value;
                // The value is a three-item array of font object, font bytes and a name string.
                final PdfFont fontObject = (PdfFont) dataValues[0];
                final byte[] data = (byte[]) dataValues[1];
                value = dataValues[2];

                this.fontHandler.addFont(fontObject, data, (String) value);

                break;
            }

            case 34:
                this.fileName = value.toString();
                break;

            case 35:
                this.docTitle = value.toString();
                break;

            case 29:
                this.bookmarkDocument = (Document) value;
                break;

            case 33:
                this.pageLabels = (PageLabels) value;
                break;

            case 30:
                this.docInfo = (DocumentInfo) value;
                break;

            case 37:
                this.textDirectionInfo = (ViewerPreferences) value;
                break;

            case 19: {
                // An aborted page, or a redecode test while redecoding is off, is cancelled and
                // none of its files are written.
                if (this.aborted || (redecodeTest && !this.redecodeEnabled)) {
                    if (this.pageListener != null) {
                        this.pageListener.pageCancelled();
                    }
                    this.io.cancelPage(this.rootDir + this.pageName);
                    break;
                }

                // Flushing first puts the page's last text blocks into both the buffer and the
                // search text.
                this.flushText();

                if (this.collectSearchText) {
                    // search.json is built across pages: the first page converted opens "[" and
                    // starts the file, later pages add "," and append, and the last closes "]". Three pages
                    // give one array of three entries. With a real page range, each page left out
                    // keeps an empty entry, so that entry i-1 is page i's, as config.js counts them.
                    final StringBuilder token = new StringBuilder();
                    token.append(this.currentPage == this.firstPage ? '[' : ',');
                    for (int i = this.currentPage - 1; this.usesRealPageRange && i > 0 && !this.pageRanges.contains(i); i--) {
                        token.append("\"\",");
                    }
                    token.append(JsonText.escape(this.searchText.toString()));
                    if (this.currentPage == this.lastPage) {
                        // For example a real range 2-3 over five pages closes with two empty
                        // entries, for pages 4 and 5, making five entries in all.
                        for (int i = this.currentPage; this.usesRealPageRange && i < this.pageCount; i++) {
                            token.append(",\"\"");
                        }
                        token.append(']');
                    }
                    // The append flag is false only for the first page, which starts the file
                    // afresh.
                    this.io.writePlainTextAppendedFile(this.rootDir, "search.json", token, this.currentPage != this.firstPage);
                }

                if (this.hasBackgroundImage) {
                    // Written as a separate image file under the page name even when image streams
                    // are embedded as base64.
                    this.io.writeImage(this.rootDir, this.pageName + '/' + this.currentPage, this.backgroundImage, ImageType.BACKGROUND);
                }

                if (this.thumbnailImage != null) {
                    final int pageNo = this.pageNo;
                    final PdfPageData pageInfo = this.pageInfo;
                    final BufferedImage thumbImage = this.thumbnailImage;
                    final int currentPage = this.currentPage;


                    if (this.outputMode == 11) {
                        // Mode 11 sizes thumbnails from half the media box; its fit scale is
                        // always 0.5. A 612x792 page gives 306x396, so the height is fixed at 200
                        // and the width becomes 153.
                        final int halfWidth = (int) (pageInfo.getMediaWidth(pageNo) * 0.5f);
                        final int halfHeight = (int) (pageInfo.getMediaHeight(pageNo) * 0.5f);

                        final float fitScale = this.computeFitScale(pageNo, pageInfo);

                        int thumbWidth, thumbHeight;
                        if (halfWidth > halfHeight) {
                            thumbWidth = 200;
                            thumbHeight = (int) (halfHeight * fitScale);

                        } else {
                            thumbWidth = (int) (halfWidth * fitScale);
                            thumbHeight = 200;
                        }

                        // Sizes were worked out from the unrotated media box, so they are swapped
                        // for 90 and 270 degree pages.
                        if (pageInfo.getRotation(pageNo) == 90 || pageInfo.getRotation(pageNo) == 270) {
                            final int turn = thumbWidth;
                            thumbWidth = thumbHeight;
                            thumbHeight = turn;
                        }

                        // A width or height of 0 would be rejected by getScaledInstance, so each
                        // is kept at least 1.
                        final Image scaledInstance = thumbImage.getScaledInstance(thumbWidth == 0 ? 1 : thumbWidth, thumbHeight == 0 ? 1 : thumbHeight, Image.SCALE_SMOOTH);

                        // The scaled instance is drawn into an RGB image so the IO receives a
                        // BufferedImage.
                        final BufferedImage scaled = new BufferedImage(scaledInstance.getWidth(null), scaledInstance.getHeight(null), BufferedImage.TYPE_INT_RGB);
                        final Graphics2D g = scaled.createGraphics();
                        g.drawImage(scaledInstance, 0, 0, null);

                        // write a small thumbnail and keep the full image for page turning
                        this.io.writeImage(this.rootDir, new StringBuilder("thumbnails/").append(currentPage).toString(), scaled, ImageType.THUMBNAIL);
                        this.io.writeImage(this.rootDir, new StringBuilder("turnImages/").append(currentPage).toString(), thumbImage, ImageType.THUMBNAIL);

                    } else {
                        // Outside mode 11 the thumbnail raster is already at its fit scale and is
                        // written as is.
                        this.io.writeImage(this.rootDir, new StringBuilder("thumbnails/").append(currentPage).toString(), thumbImage, ImageType.THUMBNAIL);
                    }
                }

                // The listener hears of the finish before the fonts and output files are written.
                if (this.pageListener != null) {
                    this.pageListener.pageFinished();
                }

                //Export fonts to final resting place
                this.fontHandler.writeFonts(this.rootDir, this.io);

                //Write out text and svg files.
                this.writeOutput();
                // writeOutput runs last, after fonts are written, so the subclass sees the
                // complete page buffer.
                break;
            }
            default:
                super.setObjectValue(objectType, value);
        }
    }

    /**
     * Always returns -1. Text is flushed first so earlier text stays below the image, then both
     * rasters get the image; option -3 keeps the image out of the page raster and the SVG output,
     * though the thumbnail still draws it. Only SVG shape output writes the image as its own file
     * and element, positioned in rotated output pixels.
     */
    @Override
    public final int drawImage(final int currentFlag, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached, final String name, final int optionsApplied) {
        if (this.aborted) {
            return -1;
        }

        flushText();

        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.drawImage(currentFlag, image, gs, alreadyCached, name, optionsApplied);
        }

        if (this.pageRenderer != null && optionsApplied != -3) {
            this.pageRenderer.drawImage(currentFlag, image, gs, alreadyCached, name, optionsApplied);
        }

        //render image as svg
        if (!this.isSVGShapes() || optionsApplied == -3) {
            // When the page is not drawn as SVG shapes, the background raster already carries the
            // image.
            return -1;
        }

        // Unnamed images get a running name, as XFA images do.
        final String maskRef = name == null ? "XFA_IM" + this.xfaImageCounter++ : name;

        // A clip with zero width or height hides the image entirely.
        final Area transformedClip = gs.getClippingShape();
        if (transformedClip != null && (transformedClip.getBounds2D().getWidth() == 0 || transformedClip.getBounds2D().getHeight() == 0)) {
            return -1;
        }

        // Returns x, y, width and height of the image in page space, taken from the transform
        // matrix.
        final float[] values = OutputFormatUtils.computeBounds(gs.CTM);

        final float x = values[0];
        final float y = values[1];
        final float w = values[2];
        final float h = values[3];

        final Rectangle2D.Double areaRect = new Rectangle2D.Double(x, y, w, h);
        final double[] p = new double[]{x, y};
        this.transformPoint(p);
        // transformPoint flips y to a top-down origin, and subtracting the height moves to the
        // top-left corner. On a 792-high page, x 100, y 600, height 100 gives 100, 92.
        p[1] -= h;

        p[0] *= this.scale;
        p[1] *= this.scale;

        float tw = w * this.scale;
        float th = h * this.scale;

        int rectX = (int) Math.round(p[0]);
        int rectY = (int) Math.round(p[1]);
        // Both edges are rounded, not the size, so images that touch in the PDF still touch.
        // Continuing the example at scale 1.5277778 gives x 153, y 141, width 305 and height 152.
        int rectW = (int) Math.round(p[0] + tw) - rectX;
        int rectH = (int) Math.round(p[1] + th) - rectY;

        // An image that rounds to nothing or lies wholly off the page is skipped.
        if (rectW == 0 || rectH == 0 || !this.pageBounds.intersects(areaRect)) {
            return -1;
        }

        this.shapeCount++;
        // The 201st image or shade aborts the page, except in redecode tests and preview.
        if (!redecodeTest && !this.previewMode && this.shapeCount > 200) {
            this.aborted = true;
            return -1;
        } else {
            int flipRectX;
            int flipRectY;

            if (this.pageRotation == 90 || this.pageRotation == 270) {
                //swap the width and height for 90 & 270 rotation
                final int tempRectH = rectW;
                rectW = rectH;
                rectH = tempRectH;

                final float temptw = tw;
                tw = th;
                th = temptw;
            }

            // The four cases map the unrotated position onto the rotated page; 0 and any other
            // value leave it as is.
            switch (this.pageRotation) {
                default:
                    flipRectX = rectX;
                    flipRectY = rectY;
                    break;
                case 90:
                    // For example, rotation 90 with pageWidth 1210 and a rect at 100,50 sized
                    // 200x80 (80x200 after the swap) lands at x 1080, y 100.
                    flipRectX = this.pageWidth - rectY - rectW;
                    flipRectY = rectX;
                    break;
                // For example a 935x1210 page rotated 180 moves a 305x152 image at 153,141 to
                // 477,917.
                case 180:
                    flipRectX = this.pageWidth - rectX - rectW;
                    flipRectY = this.pageHeight - rectY - rectH;
                    break;
                // The width and height were already swapped above, so rectH is the rotated height.
                case 270:
                    flipRectX = rectY;
                    flipRectY = this.pageHeight - rectX - rectH;
                    break;
            }

            // Receives the ratios of rounded to exact size so the image can be resampled to fill
            // the rounded box.
            final ImageResult imageResult = ImageTransformer.transformImage(this.scale, this.pageRotation, image, maskRef, gs, rectW, rectH, rectW / tw, rectH / th, this.imageScale, preClipImages);

            if (imageResult != null) {
                // The counter moves only when an image is produced, so image numbers stay
                // gap-free.
                this.imageCount++;

                final int[] position = new int[]{flipRectX, flipRectY, rectW, rectH};


                final BufferedImage scaledImage = imageResult.getImage();
                // Transparent images ask the IO for a type with alpha.
                final ImageType type = imageResult.isTransparent() ? ImageType.SVG_ALPHA_REQUIRED : ImageType.SVG_ALPHA_NOT_REQUIRED;

                // The extension of this type is used in the URL, so it must match the file the IO
                // writes.
                final ImageFileType imageTypeUsed = this.io.getImageTypeUsed(type);

                //use base64 form if requested
                final String url;
                if (this.embedBase64Stream) {
                    url = this.io.createBase64ImageStream(scaledImage, imageTypeUsed);

                } else {

                    // Files go under the page name, such as "3/img/5" with the IO adding the
                    // extension.
                    this.io.writeImage(this.rootDir, this.pageName + "/img/" + this.imageCount, scaledImage, type);

                    //define the image URL
                    if (this.outputFormat == 4 && !this.absolutePaths) {
                        // Format 4 pages refer to images relative to the page folder, like "img/5"
                        // plus extension; other formats and absolute paths include the page name.
                        url = new StringBuilder("img/").append(this.imageCount).append(imageTypeUsed.getFileExtension()).toString();
                    } else {
                        url = this.pageName + "/img/" + this.imageCount + imageTypeUsed.getFileExtension();
                    }

                }

                //Opacity
                String opacityString = "";
                // Only a fill opacity other than 1 adds an opacity attribute.
                final float opacity = gs.getOpacity(2);
                if (opacity != 1f) {
                    opacityString = new StringBuilder("opacity=\"").append(opacity).append("\" ").toString();
                }

                //Blend Mode
                String blendString = "";
                final int blendMode = gs.getBlendMode();
                // The blend name goes into a style attribute and is also passed on to the buffer.
                if (blendMode != 1111314299) {
                    blendString = new StringBuilder("style=\"mix-blend-mode: ").append(OutputFormatUtils.blendModeName(blendMode)).append(";\" ").toString();
                }

                // do not draw the clip
                final String clipPathLink = preClipImages ? null : this.pageBuffer.getClip();

                // The element text starts after the tag name, which PageBuffer.addImage supplies,
                // and stretches the image to the box with preserveAspectRatio none.
                this.pageBuffer.addImage(new StringBuilder("preserveAspectRatio=\"none\" x=\"").append(position[0])
                        .append("\" y=\"").append(position[1]).append("\" width=\"").append(position[2]).append("\" height=\"").append(position[3])
                        .append("\" ").append(opacityString).append(blendString).append("xlink:href=\"").append(url).append("\"/>").toString(), clipPathLink, blendString);

            }

        }
        return -1;
    }

    /**
     * Forwards the clip to both rasters and sets the page buffer's current clip; images, shapes
     * and text elements created later read it from the buffer.
     */
    @Override
    public final void drawClip(final GraphicsState g2, final Shape currentShape, final boolean hasClip) {

        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.drawClip(g2, currentShape, hasClip);
        }

        if (this.pageRenderer != null) {
            this.pageRenderer.drawClip(g2, currentShape, hasClip);
        }

        final Area transformedClip = g2.getClippingShape();
        if (transformedClip != null) {
            // The clip area is converted into an SVG path in output pixels for this page's scale,
            // bounds and rotation.
            final SvgPath pathIO = new SvgPath(110, this.scale, transformedClip, g2, this.pageBounds, this.pageRotation, this.pageNo, this.styleSheet, 1);

            final String currentClip = pathIO.toSvgPath();

            this.pageBuffer.setClip(currentClip);

        } else {

            // No clip in the graphics state clears the buffer's current clip.
            this.pageBuffer.setClip((String) null);
        }
    }

    /**
     * Handles one glyph at a time: it sends the glyph to the rasters, may write it as an SVG glyph
     * path or shade, and for selectable text adds a TextElement to the TextHandler. Glyphs that
     * cannot be shown as real text are marked by needsShapeText and go through the shape path
     * instead.
     */
    @Override
    public final void drawText(final float[][] Trm, final int textRise, final GlyphDrawable glyph, final Object T3Drawing, final int type, final GraphicsState gs,
                        final double[] glyphSize, final String unicodeValue, final PdfFont fontObj, float simpleWidth) {

        //this stops a huge text being decoded
        if (this.aborted) {
            return;
        }

        // Items without any glyph drawing are dropped, except a space, which text layout still
        // needs.
        if (glyph == null && T3Drawing == null && !" ".equals(unicodeValue)) {
            return;
        }

        // Type 3 fonts are recognised by this font type value.
        final boolean isType3 = fontObj.getFontType() == 1228944679;

        //ignore invisible null areas
        if (!isType3 && "\t".equals(unicodeValue)) {
            // A tab with no visible outline has nothing to draw.
            final boolean isNull = glyph == null || glyph.getShape() == null || glyph.getShape().getBounds().width <= 0;

            if (isNull) {
                return;
            }
        }

        // A Type 3 glyph in SVG text mode aborts the whole page, except in preview or redecode
        // tests.
        if (!redecodeTest && this.svgTextMode && !this.previewMode && isType3) {
            this.aborted = true;
            return;
        }

        // Render type 4 skips this forwarding; the shape branch below can still send it to the
        // page raster.
        if (gs.getTextRenderType() != 4) {
            if (this.thumbnailRenderer != null) {
                this.thumbnailRenderer.drawText(Trm, textRise, glyph, T3Drawing, type, gs, glyphSize, unicodeValue, fontObj, simpleWidth);
            }

            // In real text mode the page raster only gets text with bit 8 set, since the text
            // itself is written as real text.
            if (this.pageRenderer != null && (!this.realTextMode || (gs.getTextRenderType() & 8) == 8)) {
                this.pageRenderer.drawText(Trm, textRise, glyph, T3Drawing, type, gs, glyphSize, unicodeValue, fontObj, simpleWidth);
            }
        }

        // A width of -100 means none was given, so the font's default width is used.
        if (simpleWidth == -100.0F) {
            simpleWidth = fontObj.getWidth(-1);
        }

        final ImageTransform transform = new ImageTransform(Trm, simpleWidth);

        // skip text that lies outside the page
        if (gs.getTextRenderType() != 8
                && transform.isOutside(this.pageBounds, gs.getClippingShape())) {

            // Flushing ends the current run, so text on either side of the skipped glyph is not
            // joined into one block.
            this.flushText();
            return;
        }

        ImageTransform wordTransform = null;
        final FontVariant meta;
        //Font meta data
        Integer[] fontWidths;
        // the width the output font's glyph advances by: the one its gaps are measured from
        float outputWidth = simpleWidth;
        // Widths come from the output font variant's widths file, indexed by glyph ID minus 1; IDs
        // at or below 0 or past the table are ignored.
        if ((meta = fontObj.getFontVariant()) != null && glyph != null
                && (fontWidths = loadWidths(meta)) != null && glyph.getID() > 0 && glyph.getID() - 1 < fontWidths.length) {
            // Widths are in font units, so a width of 600 in a 1000-unit em gives 0.6.
            final float wordSize = (float) fontWidths[glyph.getID() - 1] / meta.getUnitsPerEm();
            wordTransform = new ImageTransform(Trm, wordSize);
            outputWidth = wordSize;
        }

        // Regions are recorded from the glyph bounds, truncated to whole units.
        if (this.regionSink != null) {
            final float[] trm = transform.getBounds();
            this.regionSink.addRegion(new int[]{(int) trm[0], (int) trm[1], (int) trm[2], (int) trm[3]});
        }

        final int mode = gs.getTextRenderType();

        //check for pattern or texture fill
        final boolean hasSoftMask = (mode == 2 || mode == 3)
                && (gs.nonstrokeColorSpace.getColor().isPattern() || gs.nonstrokeColorSpace.getColor().isTexture());

        // Any one of these forces shape output: a rasterized font, a rise past the tolerance, an
        // unknown width, a Type 3 font, a font that is not text compatible, a pattern fill or
        // glyph data without a valid mapping.
        final boolean needsShapeText = this.fontHandler.isRasterized(fontObj)
                || Math.abs(textRise) * this.scale > fontRasterizeTolerance || simpleWidth == -1 ||
                isType3 || !fontObj.isTextCompatible() || hasSoftMask || !fontObj.getGlyphData().hasValidMapping();

        // Shape SVG text mode also takes this path for every glyph, as does the debug comparison.
        if (needsShapeText || debugTextComparison || !this.realTextMode && this.svgTextMode && !this.previewMode) {

            if (this.isSVGShapes()) {
                this.writeShapeText(fontObj, gs, glyph, Trm);
            }

            // In real text mode the page raster skipped this glyph above, so text that must be
            // shown as shapes is drawn into it here; mode 4 is also drawn here, as it was not
            // forwarded above.
            if (this.pageRenderer != null && (mode == 4 || this.realTextMode && (mode & 8) != 8)) {
                this.pageRenderer.drawText(Trm, textRise, glyph, T3Drawing, type, gs, glyphSize, unicodeValue, fontObj, simpleWidth);
            }
        }

        // The line height is shared with the flow builder and the text element.
        final float textLineHeight = fontObj.getLineHeight();

        if (this.flowBuilder != null) {
            this.flowBuilder.appendText(unicodeValue, transform, textLineHeight);
        }


        // Pattern-filled text is drawn as a shade and still gets a real text element, so it stays
        // selectable.
        if (this.selectableText && (!needsShapeText || hasSoftMask)) {

            //text drawn as shapes for a pattern fill still gets a real text element
            final String unicodeSubstituted = unicodeValue;
            // The mapping may replace the unicode value; an empty result means nothing is written
            // for the glyph.
            final String unicodeMapped = this.fontHandler.mapUnicode(unicodeValue, fontObj, glyph, this.realTextMode, outputWidth);
            // Keeps the original value when mapping changed it, so data-mappings can restore it
            // later.
            final String unicodeKeptRaw = FontHandler.getRawValue(unicodeSubstituted, unicodeMapped);

            if (unicodeMapped.isEmpty()) {
                return;
            }

            //add stroke info
            BasicStroke currentStroke = null;
            if (mode == 1 || mode == 3) {

                //scale stroke
                final BasicStroke stroke = (BasicStroke) gs.getStroke();
                // The page-space line width is divided by the font size here and multiplied by it
                // and the page scale in writeTextBlock. For example, 2 over 24 times 24 times
                // 1.5277778 gives about 3.1px.
                currentStroke = new BasicStroke(stroke.getLineWidth() / transform.getScaleY(),
                        stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
                        stroke.getDashArray(), stroke.getDashPhase());
            }

            // The top byte of each colour holds the alpha, so 0xFFFFFF is fully transparent white,
            // used for modes that do not fill or stroke.
            final int nonstrokeCol;
            if (hasSoftMask) {
                // Zero makes the text fill transparent, leaving the pattern shade drawn as shapes
                // visible under it.
                nonstrokeCol = 0;
            } else {
                // Output format 5 ignores the group opacity.
                final float strokeOpacityFloat = this.outputFormat == 5 ? 1f : this.pageOpacity;
                if (mode != 2 && mode != 3) {
                    nonstrokeCol = 0xFFFFFF;
                } else {
                    // For example fill opacity 0.5 with page opacity 1 gives alpha 127, so the
                    // colour becomes 0x7F000000 plus the RGB value.
                    final int alpha = (int) (0xff * gs.getOpacity(2) * strokeOpacityFloat);
                    nonstrokeCol = (alpha << 24) | (0xffffff & gs.nonstrokeColorSpace.getColor().getRGB());
                }
            }

            int strokeCol = 0xFFFFFF;
            final float opacityFloat = this.outputFormat == 5 ? 1f : this.pageOpacity;
            if (mode == 1 || mode == 3) {
                // Stroke alpha is worked out in the same way from the stroke opacity.
                final int alpha = (int) (0xff * gs.getOpacity(1) * opacityFloat);
                strokeCol = (alpha << 24) | (0xffffff & gs.strokeColorSpace.getColor().getRGB());
            }

            // Format 7 asks for a different text style.
            final TextStyle fontStyle = FontHandler.createTextStyle(fontObj, this.outputFormat == 7);

            //glyph id, or -1 without a glyph
            final int ID = glyph == null ? -1 : glyph.getID();

            // The element keeps the clip that is current now, since the clip may change before the
            // block is written.
            final TextElement currentTextElement = new TextElement(unicodeMapped, unicodeKeptRaw, this.depth,
                    mode, nonstrokeCol, strokeCol, fontStyle, transform, wordTransform, textLineHeight, currentStroke, ID, this.pageBuffer.getClip());

            this.textHandler.addLine(currentTextElement);
        }
    }

    /**
     * Preview mode always uses raster output, even in SVG text modes.
     */
    protected final boolean isSVGShapes() {
        return this.svgTextMode && !this.previewMode;
    }

    /**
     * Draws one glyph as an SVG path reference. A pattern or texture fill is instead rasterized
     * through writeShade; otherwise the glyph is placed with a use-style reference to a cached
     * path defined once in pathBuffer.
     */
    private void writeShapeText(final PdfFont fontObj, final GraphicsState gs, final GlyphDrawable currentGlyph, final float[][] Trm) {

        // Glyphs without an outline, with an empty one or with ID -1 are not drawn.
        if (currentGlyph == null || currentGlyph.getShape() == null
                || currentGlyph.getShape().isEmpty() || currentGlyph.getID() == -1) {
            return;
        }

        if (gs.nonstrokeColorSpace.getColor().isPattern() || gs.nonstrokeColorSpace.getColor().isTexture()) {
            //pattern or texture fill: draw the transformed glyph as a shade image
            gs.setFillType(gs.getTextRenderType());

            // The font matrix scale brings glyph units to text space, and scaled glyphs are a
            // further 100 times too large.
            float glyphScale = (float) fontObj.fontMatrix[0];
            if (currentGlyph.isScaled()) {
                glyphScale /= 100;
            }

            final Shape glyphShape = (Shape) currentGlyph.getShape().clone();
            final AffineTransform glyphAt = new AffineTransform(Trm[0][0], Trm[0][1], Trm[1][0], Trm[1][1], Trm[2][0], Trm[2][1]);
            glyphAt.scale(glyphScale, glyphScale);
            // The glyph is moved into page space with the text matrix, as writeShade expects.
            final Shape transformedGlyph = glyphAt.createTransformedShape(glyphShape);

            // the glyph is in page space already, as is the line width
            this.writeShade(transformedGlyph, gs);
            return;
        }

        // Font codes are kept in the font factory's maps, so a font keeps its code across pages; a
        // font not yet seen gets the current map size, giving 0, 1, 2 and so on.
        final HashMap<String, Integer> fontCodes = ((FontMaps) this.fontFactory.getFontMaps()).getIntegersByName();
        final int fontCode = fontCodes.computeIfAbsent(String.valueOf(fontObj.getFontID()), key -> fontCodes.size());

        // Both numbers are in base 36, so font code 11 and glyph 36 give "fb_10".
        final String cacheName = "f" + Integer.toString(fontCode, 36) + '_' + Integer.toString(currentGlyph.getID(), 36);

        //set fill type from the text render type
        gs.setFillType(gs.getTextRenderType());

        //prefix PageData with the correct text snippet
        final float[][] glyphTrm = this.transformMatrix(Trm, true, this.outputFormat == 5);
        // The reference is added for every use; only the first use below writes the path itself.
        this.pageBuffer.addGlyph(cacheName, glyphTrm, gs, this.scale);

        //add to current job if not in cache already
        if (!this.renderedFontIds.contains(cacheName)) {

            // The glyph shape is cloned so the italic transform does not change the cached glyph.
            final Area glyphShape = (Area) currentGlyph.getShape().clone();

            if (fontObj.fontMatrix[2] != 0.0) {
                // A non-zero third font matrix entry becomes a horizontal shear, multiplied by
                // 1000.
                final AffineTransform italicAt = new AffineTransform(1f, 0f, (float) (1000 * fontObj.fontMatrix[2]), 1f, 0f, 0f);
                glyphShape.transform(italicAt);
            }

            // The path is scaled by the page scale; the transform written with it then scales it
            // down to text units.
            float glyphScale = this.scale;
            if (currentGlyph.isScaled()) {
                glyphScale /= 100;
            }
            final SvgPath glyphPathIO = new SvgPath(21610, glyphScale, glyphShape, gs, this.pageBounds, this.pageRotation, this.pageNo, this.styleSheet, 0);
            if (!glyphPathIO.isUnfilled()) {
                final String glyphPath = glyphPathIO.toSvgPath();
                // Writes scale(f, -f) where f is the first font matrix entry, for example
                // scale(0.001,-0.001); the negative y flips the y-up outline for the y-down page.
                final float scaleDown = (float) (1 / fontObj.fontMatrix[0]);
                this.pathBuffer.append("<path ").append(glyphPath).append("\n");
                this.pathBuffer.append("id=\"").append(cacheName).append("\"\n");

                this.pathBuffer.append("transform=\"scale(").append(1 / scaleDown).append(',').append(-1 / scaleDown).append(")\"");

                this.pathBuffer.append("/>\n\n");
            }
            // The name is recorded even when the path was unfilled, so it is not tried again.
            this.renderedFontIds.add(cacheName);
        }
    }

    /**
     * Reads a variant's glyph widths from its widths resource, one integer per line, and caches
     * them by variant name alone in a map shared across instances and threads. An empty file or a
     * read failure returns null and nothing is cached, so the next call tries again.
     */
    private static Integer[] loadWidths(final FontVariant meta) {
        Integer[] fontWidths = widthsCache.get(meta.getName());
        if (fontWidths == null) {
            final String path = "/org/jpedal/res/" + meta.getFolder() + '/' + meta.getName() + ".widths";
            try {
                String widthData = ImageTypeDetector.readToString(AbstractPageOutput.class.getResourceAsStream(path));
                if (!widthData.isEmpty()) {
                    fontWidths = Arrays.stream(widthData.split("\n")).map(Integer::parseInt).toArray(Integer[]::new);
                    widthsCache.put(meta.getName(), fontWidths);
                }
            } catch (final Exception e) {
                LogWriter.writeLog(e);
            }
        }
        return fontWidths;
    }

    /**
     * Opacity 1 leaves the composite unchanged.
     */
    private static void setOpacity(final float opacityValue, final Graphics2D g2) {
        if (opacityValue != 1.0F) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityValue));
        }
    }

    /**
     * Forwards the shape to both rasters and flushes text, then for SVG output either adds it as a
     * vector element or, for pattern, texture or pattern-space colours, rasterizes it as a shade.
     * Shapes wholly off the page or outside the clip bounds are dropped.
     */
    @Override
    public final void drawShape(final PdfShape shape, final GraphicsState gs, final int cmd) {
        if (this.aborted) {
            return;
        }

        final Shape currentShape = shape.getShape();

        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.drawShape(shape, gs, cmd);
        }

        if (this.pageRenderer != null) {
            this.pageRenderer.drawShape(shape, gs, cmd);
        }

        this.flushText();

        final int type = gs.getFillType();

        // The opaque-shape hook only runs outside groups with opacity or blend, and only for fill
        // types 2 and 3; it does nothing here.
        if (this.pageOpacity == 1.0F && this.pageBlendMode == 1111314299 &&
                (type == 2 || type == 3)) {
            this.drawOpaqueShape(currentShape, gs, shape.getType());
        }

        // Preview and image text modes rely on the background raster for shapes.
        if (this.previewMode || !this.svgTextMode) {
            return;
        }

        final Rectangle bounds = currentShape.getBounds();
        final Area transformedClip = gs.getClippingShape();
        final Rectangle2D pageBoundaries = this.pageBounds;

        boolean setShape = true;

        final Rectangle clip;
        if (transformedClip != null) {
            clip = transformedClip.getBounds();
        } else {
            clip = null;
        }

        //Check if shape's bounding Rect intersects with pageData's bounding Rect
        final int rectX = bounds.x;
        final int rectY = bounds.y;
        // rectW and rectH hold the right and bottom edges, not sizes, which the tests below
        // compare against.
        final int rectW = bounds.width + rectX;
        final int rectH = bounds.height + rectY;

        if (pageBoundaries != null) {
            final double tx = pageBoundaries.getBounds2D().getX();
            final double ty = pageBoundaries.getBounds2D().getY();
            final double tw = pageBoundaries.getBounds2D().getWidth() + tx;
            final double th = pageBoundaries.getBounds2D().getHeight() + ty;

            // The tests are inclusive, so a shape touching the page edge is kept.
            setShape = rectW >= tx && rectX <= tw && rectH >= ty && rectY <= th;
        }
        // Only clip bounds are tested; a shape inside the bounds but outside the clip's outline is
        // still kept.
        if (clip != null && setShape) {
            final int tx = clip.x;
            final int ty = clip.y;
            final int tw = clip.width + tx;
            final int th = clip.height + ty;

            setShape = rectW >= tx && rectX <= tw && rectH >= ty && rectY <= th;
        }

        if (!setShape) {
            return;
        }

        //shade the shape if the stroke is a pattern, texture or separation colour
        if ((type == 3 || type == 1) &&
                (gs.strokeColorSpace.getColor().isPattern() ||
                        gs.strokeColorSpace.getColor().isTexture() ||
                        gs.strokeColorSpace.getID() == GenericColorSpace.PATTERN)) {
            // Stroke types 1 and 3 with a pattern, texture or pattern colour space are rasterized;
            // the fill check below is never reached for them.
            this.writeShade(currentShape, gs);
            return;
        }

        //shade the shape if the fill is a pattern, texture or separation colour
        if ((type == 3 || type == 2) &&
                (gs.nonstrokeColorSpace.getColor().isPattern() ||
                        gs.nonstrokeColorSpace.getColor().isTexture() ||
                        gs.nonstrokeColorSpace.getID() == GenericColorSpace.PATTERN)) {
            this.writeShade(currentShape, gs);
            return;
        }

        // Plain colours are written as an SVG path with this page's scale, bounds and rotation.
        this.pageBuffer.addShape(cmd, this.scale, currentShape, gs, this.pageBounds, this.pageRotation, this.pageNo, this.styleSheet);
    }

    /**
     * Opens a transparency group: text is flushed, the rasters open the group too, and a new
     * buffer collects the group's content. Each call must be matched by endGroup, which pops the
     * buffer pushed here.
     */
    @Override
    public final void startGroup(final GraphicsState g2) {

        this.flushText();

        // the rasters draw the group's content with its alpha too
        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.startGroup(g2);
        }
        if (this.pageRenderer != null) {
            this.pageRenderer.startGroup(g2);
        }

        // The outer buffer is kept on the stack and replaced below; content drawn until endGroup
        // goes into the new buffer.
        this.bufferStack.push(this.pageBuffer);

        //copy pageBuffer opacity
        this.pageOpacity = g2.getOpacity(2);

        //copy pageBuffer blend mode
        this.pageBlendMode = g2.getBlendMode();

        //reset pageBuffer
        this.pageBuffer = new PageBuffer(this.currentPage, this.currentPage == this.pageCount, this.fontMappings);
    }

    /**
     * Closes the group begun by startGroup: the group buffer is closed with its opacity, blend
     * mode and the parent's current clip, and added to the parent buffer as one element.
     */
    @Override
    public final void endGroup(final GraphicsState g2) {

        this.flushText();

        if (this.thumbnailRenderer != null) {
            this.thumbnailRenderer.endGroup(g2);
        }
        if (this.pageRenderer != null) {
            this.pageRenderer.endGroup(g2);
        }

        // Held so it can be closed after the parent buffer is restored.
        final PageBuffer tempBuffer = this.pageBuffer;

        this.pageBuffer = this.bufferStack.pop();

        //reset opacity
        this.pageOpacity = 1;

        //reset blend mode
        this.pageBlendMode = 1111314299;

        // The parent's clip is read after the pop, so the group is clipped by the clip that was
        // current outside it.
        this.pageBuffer.addGroup(tempBuffer.closeGroup(g2.getOpacity(2), g2.getBlendMode(), this.pageBuffer.getClip()));
    }

    /**
     * Rasterizes a shape into an ARGB image the size of its bounds in output pixels, adjusted for
     * stroke and sub-pixel offset, then writes it as an image element. For example a fill-only
     * shape at 100,600 sized 200x100 on a 792-high page at scale 1.5277778 gives a 307x154 image
     * at 152,140.
     */
    private void writeShade(final Shape currentShape, final GraphicsState gs) {

        double width = currentShape.getBounds2D().getWidth();
        double height = currentShape.getBounds2D().getHeight();
        double x = currentShape.getBounds2D().getX();
        double y = currentShape.getBounds2D().getY();

        //adjust to include stroke
        final int type = gs.getFillType();
        // Stroked shapes grow by the line width, half on each side, so the stroke is not cut off.
        if (type == 1 || type == 3) {
            width = width + gs.getLineWidth();
            height = height + gs.getLineWidth();

            x = x - (gs.getLineWidth() / 2.0F);
            y = y - (gs.getLineWidth() / 2.0F);
        }

        final double[] p = new double[]{x, y};
        this.transformPoint(p);
        // x is truncated and the fraction kept in offsetX, so the drawing lands at the right
        // sub-pixel place.
        int shapeX = (int) (p[0] * this.scale);

        final double offsetX = p[0] * this.scale - shapeX;

        // Adding offset and 0.99 rounds the width up so the right edge is included: 305.56 plus
        // 0.78 plus 0.99 gives 307.
        int shapeW = (int) (width * this.scale + offsetX + 0.99F);
        // This first holds the bottom edge, 294 in the example; subtracting the top edge 140 below
        // gives the height 154.
        int shapeH = (int) (p[1] * this.scale + 0.99F);
        int shapeY = (int) ((p[1] * this.scale) - (height * this.scale));
        final double offsetY = (p[1] * this.scale - height * this.scale) - shapeY;
        shapeH -= shapeY;

        // A shape that rounds to no width or height is not drawn.
        if (shapeW <= 0 || shapeH <= 0) {
            return;
        }

        // imageScale renders the shade at higher resolution while the element keeps the unscaled
        // size.
        final int scaledShapeW = (int) (shapeW * this.imageScale);
        final int scaledShapeH = (int) (shapeH * this.imageScale);

        // Read from the last call back: move the shape's corner to the origin, flip y within its
        // height, scale to output pixels, add the sub-pixel offset, then stretch to the larger
        // image.
        final AffineTransform shapeAf = new AffineTransform();
        shapeAf.scale((float) scaledShapeW / (float) shapeW, (float) scaledShapeH / (float) shapeH);
        shapeAf.translate(offsetX, offsetY);
        shapeAf.scale(this.scale, this.scale);
        shapeAf.scale(1, -1);
        shapeAf.translate(0, -height);
        shapeAf.translate(-x, -y);

        // Each shade gets its own Graphics2D on a new image, so settings do not carry over.
        BufferedImage image = new BufferedImage(scaledShapeW, scaledShapeH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setTransform(shapeAf);
        // Fill types 2 and 3 are filled with the fill colour and its opacity.
        if (type == 2 || type == 3) {
            setOpacity(gs.getOpacity(2), g2);
            g2.setPaint(gs.nonstrokeColorSpace.getColor());
            g2.fill(currentShape);
        }
        if (type == 3) {
            g2.draw(currentShape);
        }
        // Stroke types 1 and 3 are drawn with the stroke colour, opacity and stroke after any
        // fill.
        if (type == 1 || type == 3) {
            setOpacity(gs.getOpacity(1), g2);
            g2.setPaint(gs.strokeColorSpace.getColor());
            g2.setStroke(gs.getStroke());
            g2.draw(currentShape);
        }

        // A shade with no visible pixels writes nothing and does not count toward the limit.
        if (LinkRegion.isBlank(image)) {
            return;
        }

        final Rectangle r = new Rectangle(shapeX, shapeY, shapeW, shapeH);

        // The page rectangle is in unrotated output pixels, as the shade's position is at this
        // point.
        final Rectangle2D.Double pageRect = new Rectangle2D.Double(0, 0, this.pageBounds.getWidth() * this.scale, this.pageBounds.getHeight() * this.scale);

        if (pageRect.intersects(r)) {

            // Shades count toward the same 200-element limit as images.
            this.shapeCount++;
            if (!redecodeTest && !this.previewMode && this.shapeCount > 200) {
                this.aborted = true;
            } else {

                this.shadeCount++;

                // Position and size are moved onto the rotated page, and the image is turned to
                // match, as for images in drawImage.
                if (this.pageRotation != 0) {

                    final int tempShapeX = shapeX;
                    final int tempScaledShapeW = shapeW;

                    switch (this.pageRotation) {
                        // For example on a 935-wide page rotated 90, a shade at 152,140 sized
                        // 307x154 moves to 641,152 sized 154x307.
                        case 90:
                            shapeX = this.pageWidth - (shapeY + shapeH);
                            shapeY = tempShapeX;
                            shapeW = shapeH;
                            shapeH = tempScaledShapeW;
                            break;
                        case 180:
                            shapeX = this.pageWidth - (shapeX + shapeW);
                            shapeY = this.pageHeight - (shapeY + shapeH);
                            break;
                        case 270:
                            shapeX = shapeY;
                            shapeY = this.pageHeight - (tempShapeX + shapeW);
                            shapeW = shapeH;
                            shapeH = tempScaledShapeW;
                            break;
                        default:
                            break;
                    }

                    image = LinkRegion.rotateImage(image, this.pageRotation);
                }

                // The extension of this type is used in the URL, so it must match the file
                // written.
                final ImageFileType imageTypeUsed = this.io.getImageTypeUsed(ImageType.SHADE);

                //use base64 form if requested
                final String url;
                // Embedded streams avoid writing a shade file.
                if (this.embedBase64Stream) {
                    url = this.io.createBase64ImageStream(image, imageTypeUsed);
                } else {

                    // Files go under the page name, such as "3/shade/2".
                    this.io.writeImage(this.rootDir, this.pageName + "/shade/" + this.shadeCount, image, ImageType.SHADE);
                    if (this.outputFormat == 4 && !this.absolutePaths) {
                        url = new StringBuilder("shade/").append(this.shadeCount).append(imageTypeUsed.getFileExtension()).toString();
                    } else {
                        url = this.pageName + "/shade/" + this.shadeCount + imageTypeUsed.getFileExtension();
                    }
                }

                //Blend Mode
                String blendString = "";
                // Here the blend name is passed on alone, with no style attribute in the element.
                final int blendMode = gs.getBlendMode();
                if (blendMode != 1111314299) {
                    blendString = OutputFormatUtils.blendModeName(blendMode);
                }

                // A stroke with width 0 does not count as a stroke.
                final boolean hasStroke = (type == 1 || type == 3)
                        && gs.getLineWidth() != 0;

                final Area shapeClip = gs.getClippingShape();
                // The clip is only attached when the shape is stroked or not wholly inside the
                // clip; otherwise it would change nothing.
                final boolean doClip = shapeClip != null && (hasStroke || !LinkRegion.isInsideClip(currentShape, shapeClip));

                final String clipPathLink = doClip ? this.pageBuffer.getClip() : null;

                // The tag name is supplied by PageBuffer.addImage.
                this.pageBuffer.addImage(new StringBuilder("x=\"").append(shapeX).append("\" y=\"").append(shapeY).append("\" width=\"")
                        .append(shapeW).append("\" height=\"").append(shapeH).append("\" xlink:href=\"").append(url).append("\"/>").toString(),
                        clipPathLink, blendString);
            }
        }
    }

    /**
     * Writes the page's files from the page buffer, pathBuffer and text; called last when the page
     * ends.
     */
    protected abstract void writeOutput();

    /**
     * Moves a page-space point to the page box corner and flips y so it grows downward. With page
     * box 0,0,612,792, the point 100,600 becomes 100,192.
     */
    private void transformPoint(final double[] p) {

        p[0] = p[0] - this.pageBounds.getX();
        p[1] = this.pageBounds.getHeight() - (p[1] - this.pageBounds.getY());

    }

    /**
     * Ends the current text run and writes all pending blocks. Each block is first marked when it
     * starts a new line compared with the previous block, including across earlier flushes, and as
     * a line end when the next block is on another line, far along the same line, or missing. Each
     * block then goes to the search text and to writeTextLine in order.
     */
    protected final void flushText() {
        // Flushing closes the current run, so the block that was still growing is included.
        this.textHandler.flush();

        // store the available text blocks for further processing
        final List<TextBlock> lines = new ArrayList<>();
        while (this.textHandler.hasBlocks()) {
            lines.add(this.textHandler.nextBlock());
        }

        // mark block changes and line ends
        for (int l = 0; l < lines.size(); l++) {
            final TextBlock currentBlock = lines.get(l);
            final ImageTransform currentTransform = currentBlock.getLastStyle();
            final boolean currentStruct = currentBlock.isLineStyleSpecial();

            // Special-style blocks are left unmarked.
            if (this.previousTransform != null && !currentStruct) {
                // block changes
                if (!currentTransform.onSameLine(this.previousTransform)) {
                    currentBlock.setReviewed();
                }
            }

            // update previous transform
            this.previousTransform = currentTransform;

            // Special blocks and blocks with special items get no line-end mark.
            if (currentStruct || currentBlock.hasSpecialItem()) {
                continue;
            }

            // get the next block
            final TextBlock nextBlock;
            if (l < lines.size() - 1) {
                nextBlock = lines.get(l + 1);
            } else {
                nextBlock = null;
            }

            if (nextBlock != null) {
                final ImageTransform nextTransform = nextBlock.getLineBounds();

                // Blocks on the same line are only split when the gap is wider than the current
                // block's margin in either direction.
                if (nextTransform.onSameLine(currentTransform)) {
                    final float xOffset = ImageTransform.signedDistance(nextTransform, currentTransform);

                    // add margin to help out
                    final float yMargin = currentTransform.getMargin();
                    if (xOffset > yMargin || xOffset < -yMargin) {
                        currentBlock.setLineEnd();
                    }
                } else {
                    // A block followed by one on a different line ends its line.
                    currentBlock.setLineEnd();
                }
            } else {
                // finish page
                currentBlock.setLineEnd();
                // The last block of a flush always ends a line; the break only stops a loop that
                // was ending anyway.
                break;
            }
        }


        // Search text and output are written block by block, so both keep the same order.
        for (final TextBlock block : lines) {
            this.appendSearchText(block);
            this.writeTextLine(block);
        }
    }

    private void appendSearchText(final TextBlock block) {
        if (this.collectSearchText) {
            // A right-to-left block is built in drawing order, so it is reversed as writeTextBlock reverses it.
            final String text = block.getText(false);
            // A space follows each line-end block, so words from separate lines do not run
            // together in the search.
            this.searchText.append(block.hasRightToLeftItem() ? new StringBuilder(text).reverse() : text).append(block.isLineEnd() ? " " : "");
        }
    }

    /**
     * Builds a data-mappings attribute listing, for each word whose shown text differs from its
     * raw text, its position and raw text; returns an empty string when there is none. Shifted
     * words use up an extra position first: three unshifted words where the second differs from
     * raw "x" give data-mappings='[[1,"x"]]'.
     */
    protected static String buildDataMappings(final List<TextElement> words) {
        int gl = 0;
        final StringBuilder dataMappings = new StringBuilder();
        for (final TextElement word : words) {
            if (word.isShifted()) {
                gl++;
            }
            if (!word.getText().equals(word.getRawText())) {
                if (dataMappings.length() != 0) {
                    dataMappings.append(',');
                }

                dataMappings.append('[').append(gl).append(",\"").append(escapeJsonString(word.getRawText())).append("\"]");
            }
            gl++;
        }
        if (dataMappings.length() != 0) {
            dataMappings.insert(0, " data-mappings='[").append("]'");
        }
        return dataMappings.toString();
    }

    private static String escapeJsonString(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
                // Locale.US keeps the hex digits in plain ASCII whatever the default locale.
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Each subclass decides how a finished block is written; writeTextBlock gives the SVG text
     * form.
     */
    protected abstract void writeTextLine(final TextBlock block);

    /**
     * Writes one text block as an SVG text element: position or matrix, spacing, a class for size,
     * font, colours and stroke, and the escaped text. Blocks with a font size under 1 are dropped.
     */
    protected final void writeTextBlock(final TextBlock block) {

        if (block == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");
        }

        final float size = block.getFontSize();

        if (size < 1) {
            return;
        }

        final StringBuilder rawText = new StringBuilder();

        // With flipY set, the matrix gets no baseline tweak and no y flip.
        final float[][] p = this.transformMatrix(block.getMatrix(), false, true);

        // An upright, unrotated block with equal x and y scaling to two decimals takes plain x and
        // y attributes. Size 12 with matrix 12,0,0,12 gives 1.0 and 1.0; matrix 12,0,0,10 gives
        // 1.0 and 0.83 and uses a transform.
        final boolean mainLine = p[0][0] > 0 && p[1][1] > 0 && p[0][1] == 0 && p[1][0] == 0
                && (int) (p[0][0] / size * 100 + 0.5F) / 100.0F == (int) (p[1][1] / size * 100 + 0.5F) / 100.0F;

        if (mainLine) {
            rawText.append("x=\"").append(OutputFormatUtils.formatDecimal1(p[2][0])).append('"');
            rawText.append(" y=\"").append(OutputFormatUtils.formatDecimal1(p[2][1])).append('"');
        } else {
            //general transform to match Trm
            rawText.append("transform=\"matrix(").append(OutputFormatUtils.formatDouble(p[0][0] / size)).append(',').append(OutputFormatUtils.formatDouble(p[0][1] / size)).append(',').append(OutputFormatUtils.formatDouble(p[1][0] / size)).append(',').append(OutputFormatUtils.formatDouble(p[1][1] / size)).append(',').append(OutputFormatUtils.formatDecimal1(p[2][0])).append(',').append(OutputFormatUtils.formatDecimal1(p[2][1])).append(")\"");
        }

        final boolean isRTL = block.hasRightToLeftItem();
        // Spacing is left out for right-to-left blocks, since they are reversed and anchored at
        // the end below.
        if (!isRTL) {
            // For example a word spacing of 0.5 at scale 1.5277778 gives a letter spacing of about
            // 0.76; values formatted as "0" are not written.
            if (block.hasWordSpacing()) {
                // As the HTML text: the average gap after each letter, and the indent a space adds to it.
                final String letters = OutputFormatUtils.formatDouble(block.getWordSpacing() * this.scale);
                if (!"0".equals(letters)) {
                    rawText.append(" letter-spacing=\"").append(letters).append('"');
                }
                final String adjust = OutputFormatUtils.formatDouble(block.getIndent() * this.scale);
                if (!"0".equals(adjust)) {
                    rawText.append(" word-spacing=\"").append(adjust).append('"');
                }
            } else {
                // Without even spacing, each character gets its own dx offset.
                rawText.append(OutputFormatUtils.dxAttribute(block.getCharOffsets(), this.scale));
            }
        }

        rawText.append(" class=\"");

        // For example size 12 at scale 1.5277778 gives "18.33".
        final String formatted = String.format(Locale.US, "%.02f", block.getFontSize() * this.scale);
        final TextStyle style = block.getTextStyle();

        final String fontWeight = style.getFontWeight();
        final String fontStyle = style.getFontStyle();
        final String font = style.classFor(block, this.fontHandler);

        // Only fonts that text blocks actually use are marked for output.
        this.fontHandler.addUsedFont(font);

        int colorFill = 0xFFFFFF;
        int colorStroke = 0xFFFFFF;
        // In shape text modes the text colours stay 0xFFFFFF with alpha 0, so the text is
        // invisible over the shapes and only selectable.
        if (this.realTextMode) {
            colorFill = block.getFillColor();
            colorStroke = block.getStrokeColor();
        }

        // text stroke
        final int[] stroke = OutputFormatUtils.splitArgb(colorStroke);
        String strokeColor = null;
        String strokeWidth = null;
        // Only a stroke colour with non-zero alpha gives a stroke.
        if (stroke[3] != 0) {
            final BasicStroke bs = (BasicStroke) block.getStroke();
            // Multiplies back what drawText divided by the font size: 2 over 24, times 24, times
            // 1.5277778, gives about 3.1.
            final float width = bs.getLineWidth() * block.getFontSize() * this.scale;

            strokeWidth = OutputFormatUtils.formatDecimal1(width);

            // on 0 width, ignore stroke
            if ("0".equals(strokeWidth)) {
                strokeWidth = null;
            } else if (stroke[3] < 255) {
                // A partly transparent stroke is written as rgba, for example alpha 51 gives 0.2.
                strokeColor = new StringBuilder("rgba(").append(stroke[0]).append(", ").append(stroke[1]).append(", ").append(stroke[2]).append(", ").append(OutputFormatUtils.formatDouble(stroke[3] / 255.0F)).append(')').toString();
            } else {
                strokeColor = OutputFormatUtils.toShortHexColor(colorStroke);
            }
        }

        // Blocks with the same size, font, colours, weight, style and stroke share one class name.
        final String textClass = this.nameMapper.getOrCreateName(formatted, font, colorFill, fontWeight, fontStyle, strokeColor, strokeWidth, this.currentPage);

        rawText.append(textClass).append('"');

        // actual text
        String text = block.getText(true);

        // add a fake space to a block where text has whitespaces
        if (block.isLineEnd()) {
            // The trailing space keeps words apart when text is copied across lines.
            text = text + " ";
        }

        if (isRTL) {
            // Right-to-left blocks are stored in drawing order, so they are reversed and shown
            // with bidi-override and an end anchor.
            text = new StringBuilder(text).reverse().toString();

            final String direction = " direction=\"rtl\" unicode-bidi=\"bidi-override\"";

            rawText.append(direction).append(" text-anchor=\"end\"");
        }

        text = OutputFormatUtils.escapeHtml(text, this.convertSpacesToNbsp);

        // Only format 5 writes data mappings, and only there does blockIndex advance below.
        rawText.append(this.outputFormat == 5 ? AbstractPageOutput.buildDataMappings(block.getItems()) : "").append('>')
                .append(text).append("</text>");

        // mainLine is passed on together with the block's clip.
        this.pageBuffer.addText(rawText.toString(), block.getClipId(), mainLine);

        if (this.outputFormat == 5) {
            this.blockIndex++;
        }
    }

    /**
     * Builds the output matrix for a text matrix: the origin moves to page space, is turned for
     * the page rotation and scaled to pixels, and the matrix is multiplied by the rotation with
     * its off-diagonals negated for a y-down page. With both flags false, the origin also gets a
     * baseline tweak and a y flip.
     */
    protected final float[][] transformMatrix(final float[][] trm, final boolean flipTextAngle, final boolean flipY) {

        final double[] xy = {trm[2][0], trm[2][1]}; // translate

        // For example the point 100,600 on a 612x792 page becomes 100,192.
        this.transformPoint(xy);

        final double x;
        final double y;
        final float[][] rotation;

        switch (this.pageRotation) {
            // Rotation 90 turns 100,192 into x 600, y 100 on a 792 by 612 box.
            case 90:
                x = this.pageBounds.getHeight() - xy[1];
                y = xy[0];
                rotation = new float[][]{{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
                break;
            case 180:
                x = this.pageBounds.getWidth() - xy[0];
                y = this.pageBounds.getHeight() - xy[1];
                rotation = new float[][]{{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
                break;
            case 270:
                x = xy[1];
                y = this.pageBounds.getWidth() - xy[0];
                rotation = new float[][]{{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}};
                break;
            default:
                x = xy[0];
                y = xy[1];
                rotation = new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
                break;
        }


        //apply rotation matrix
        float[][] fullTrm = ImageTypeDetector.multiply(trm, rotation);
        double x1 = x;
        double y1 = y;
        // Together the two tweaks move the origin by 0.45 of the y axis length: for a 12 point
        // unrotated font, y grows by 5.4.
        if (!flipTextAngle && !flipY) {
            //apply tweak to the Y position
            final float[][] twist = {{fullTrm[0][0], -fullTrm[0][1], 0}, {-fullTrm[1][0], fullTrm[1][1], 0}, {0, 0, 1}};
            // Only the bottom row matters: multiplying it by the twisted matrix gives 0.2 times
            // the matrix's second row as the shift.
            final float[][] ty_down = {{1, 0, 0}, {0, 1, 0}, {0, -0.2f, 1}};
            final float[][] ty_up = {{1, 0, 0}, {0, 1, 0}, {0, -0.25f, 1}};
            final float[][] yOpt = ImageTypeDetector.multiply(ty_down, twist);
            x1 = x - yOpt[2][0];
            y1 = y - yOpt[2][1];

            final float[][] yOpt2 = ImageTypeDetector.multiply(ty_up, twist);
            x1 = x1 - yOpt2[2][0];
            y1 = y1 - yOpt2[2][1];
        }

        // Only the translation is scaled here; the matrix entries stay in text units, which
        // writeTextBlock divides by the font size.
        x1 = x1 * this.scale;
        y1 = y1 * this.scale;

        // For example y 197.4 at scale 1.5277778 is 301.6, which on a 1210-high page becomes
        // 908.4.
        if (!flipTextAngle && !flipY) {
            y1 = this.pageHeight - y1;  // flip to screen coordinates
        }

        fullTrm[0][1] = -fullTrm[0][1];
        fullTrm[1][0] = -fullTrm[1][0];
        //default flag -0 to 0
        for (int r = 0; r < 2; r++) {
            // Negating a zero entry above yields -0, which would be printed as "-0"; this sets it
            // back to 0.
            for (int c = 0; c < 2; c++) {
                if (fullTrm[r][c] == -0) {
                    fullTrm[r][c] = 0f;
                }
            }
        }

        //fullTrm now contains full matrix
        fullTrm[2][0] = (float) x1;
        // The last row holds the output position in pixels.
        fullTrm[2][1] = (float) y1;
        return fullTrm;
    }

    @Override
    public final void addGlyphRange(final int startGlyph, final String key, final int endGlyph) {
        //save name so can be added to our json
        this.fontHandler.addGlyphRange(startGlyph, key, endGlyph);
    }

    public final float getScale() {
        return this.scale;
    }

    /**
     * Positions outside 1 to pageCount get the current page's scale.
     */
    public final float getPageScale(final int pageIndex) {
        if (pageIndex > 0 && pageIndex <= this.pageCount) {
            return this.pageScales[pageIndex - 1];
        }

        return this.scale;
    }

    /**
     * Rotation is read from the real page at the position; outside the range the current page's
     * rotation is returned.
     */
    public final int getPageRotation(final int pageIndex) {
        if (pageIndex > 0 && pageIndex <= this.pageCount) {
            return this.pageInfo.getRotation(this.pageAt(pageIndex));
        }

        return this.pageRotation;
    }

    /**
     * Returns the unscaled page box of the real page at the position, or the current page's box
     * outside the range.
     */
    public final Rectangle2D getPageBounds(final int pageIndex) {
        if (pageIndex > 0 && pageIndex <= this.pageCount) {
            final int page = this.pageAt(pageIndex);
            final float pageX = this.pageInfo.getPageX(page);
            final float pageY = this.pageInfo.getPageY(page);
            final float pageWidth = this.pageInfo.getPageWidth(page);
            final float pageHeight = this.pageInfo.getPageHeight(page);

            return new Rectangle2D.Double(pageX, pageY, pageWidth, pageHeight);
        }

        return this.pageBounds;
    }

    /**
     * Writes the document properties object as properties.json under the root folder.
     */
    protected final void writeProperties() {
        //append all the global properties
        final StringBuilder container = new StringBuilder();
        this.appendProperties(container);

        this.io.writePlainTextFile(this.rootDir, "/properties.json", container);
    }

    protected final void writeConfig(final String globalName) {
        //create content
        final StringBuilder container = this.createConfig(globalName);

        this.io.writePlainTextFile(this.rootDir, "/config.js", container);
    }

    /**
     * Wraps the properties in a script assignment, so global name "X" gives "X.config = {...};".
     */
    protected final StringBuilder createConfig(final String globalName) {
        final StringBuilder container = new StringBuilder();

        //append global property
        container.append(globalName).append(".config = ");

        //append all the properties
        this.appendProperties(container);

        //finish
        container.append(';');

        return container;
    }

    /**
     * Appends one JSON object with page count, document info fields under lower-cased names, file
     * name, each position's pixel size, bookmarks, thumbnail type, page type, page labels and
     * optional flags. Sizes, labels and rotations are looked up through pageAt, so a logical range
     * lists only its own pages.
     */
    private void appendProperties(final StringBuilder json) {
        //Add the page count
        json.append('{');
        json.append("\"pagecount\":").append(this.pageCount);

        if (this.docInfo != null) {
            final String[] fieldData = this.docInfo.getFieldValues();
            final String[] fieldNames = DocumentInfo.getFieldNames();
            for (int jj = 0; jj < fieldNames.length; jj++) {
                json.append(",\"").append(fieldNames[jj].toLowerCase()).append("\":\"").append(LinkRegion.escapeValue(fieldData[jj])).append('"');
            }
        }

        //Add the file name
        json.append(",\"fileName\":\"").append(escapeJsonString(this.fileName)).append('"');

        //Add in the page sizes
        json.append(",\"bounds\":");
        json.append('[');
        boolean notFirst = false;
        // Each entry is the page size times its own scale, swapped for rotated pages: 612x792 at
        // 1.5277778 rotated 90 gives [1210,935].
        for (int i = 1; i <= this.pageCount; i++) {
            if (!notFirst) {
                notFirst = true;
            } else {
                json.append(',');
            }
            final int page = this.pageAt(i);
            int rotation = this.pageInfo.getRotation(page);
            json.append('[');
            json.append((int) (this.pageScales[i - 1] * ((rotation != 0 && rotation != 180) ? this.pageInfo.getPageHeight(page) : this.pageInfo.getPageWidth(page))));
            json.append(',');
            json.append((int) (this.pageScales[i - 1] * ((rotation != 0 && rotation != 180) ? this.pageInfo.getPageWidth(page) : this.pageInfo.getPageHeight(page))));
            json.append(']');
        }
        json.append(']');

        //Add in the bookmarks
        json.append(",\"bookmarks\":");
        if (LinkRegion.hasBookmarks(this.bookmarkDocument)) {
            LinkRegion.appendBookmarks(json, this.bookmarkDocument, this);
        } else {
            json.append("[]");
        }

        //Add whether thumbs generated
        json.append(",\"thumbnailType\":\"").append(this.generateThumbnails ? this.io.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension().substring(1) : "").append('"');

        //Add type of page
        final String pageType = this.outputFormat == 4 ? "html" : (this.compressSvg ? "svgz" : "svg");
        json.append(",\"pageType\":\"").append(pageType).append('"');

        //Add in any page labels
        json.append(",\"pageLabels\":");
        // Labels are read by real page number, one per converted position.
        if (this.pageLabels != null && !this.pageLabels.isEmpty()) {
            json.append('[');
            json.append('"').append(escapeJsonString(String.valueOf(this.pageLabels.get(this.pageAt(1))))).append('"');
            for (int i = 2; i <= this.pageCount; i++) {
                json.append(",\"").append(escapeJsonString(String.valueOf(this.pageLabels.get(this.pageAt(i))))).append('"');
            }
            json.append(']');
        } else {
            json.append("[]");
        }
        // The right-to-left flag is only written when the viewer preferences ask for R2L.
        if (this.textDirectionInfo != null && "R2L".equals(this.textDirectionInfo.getValue(2105242757))) {
            json.append(",\"isR2L\":true");
        }
        if (this.enableLaunchActions) {
            json.append(",\"enableLaunchActions\":true");
        }

        json.append('}');
    }

    /**
     * Real page numbers of the converted pages in range order, filled by setupPage.
     */
    private Integer[] pageIndexes;

    /** The position among the pages converted (as the viewer counts them) of a page, or -1. */
    final int findPageIndex(final int pageToFind) {
        // With a real range the page number is the position; with logical range 3-5, page 4 gives
        // 2 and page 7 gives -1.
        if (this.usesRealPageRange) {
            return pageToFind;
        }

        for (int i = 0; i < this.pageCount; i++) {
            if (this.pageIndexes[i] == pageToFind) {
                return i + 1;
            }
        }

        return -1;
    }

    /** The page number of the page converted at a position (1 to pageCount). */
    private int pageAt(final int position) {
        // With logical range 3-5, position 1 gives page 3; with a real range the position is the
        // page.
        return this.usesRealPageRange ? position : this.pageIndexes[position - 1];
    }

    /**
     * Writes config.js, then, unless the viewer UI is Custom, the index.html for the chosen UI
     * from the classpath, copied directly or with branding HTML inserted before the closing head
     * tag.
     */
    protected final void writeViewer() {

        /*
         * Create config file
         */
        this.writeConfig("IDRViewer");

        if (this.viewerUi == IDRViewerOptions.ViewerUI.Custom) {
            return;
        }

        // The resource folder is the UI name in lower case.
        final InputStream is = this.getClass()
                .getResourceAsStream(new StringBuilder("/idrviewer/examples/").append(this.viewerUi.name().toLowerCase()).append("/index.html").toString());

        // Branding is skipped for the SlideShow UI and when the branding option is empty.
        if (!this.applyBranding.isEmpty() && this.viewerUi != IDRViewerOptions.ViewerUI.SlideShow) {
            final CustomIO io = this.io;
            final String rootDir = this.rootDir;

            final String pageData = ImageTypeDetector.readToString(is);
            // The branding call receives the option value together with a fixed name and image
            // string.
            final String branding = Branding.createBrandingHtml(this.applyBranding, "BuildVu", "iVBORw0KGgoAAAANSUhEUgAAAJYAAAAtCAMAAAB70mJmAAACPVBMVEX////+/v0dHRv7+/v8/PyIiIfb29v/b0n5wy739/f4wiv4wSlqamrx8fG0tLP4vyXl5eXg4ODCwsJ4eHdubm3T09P4wCf3viPe3t2xsbFgYF/4wi33vB/r6+uhoaCEhIOBgYBxcXBZWVfo6OhRUVFDQ0IpKSjj4+NoaGdbW1olJSP3uBXz8/PKyspdXV1JSUc8PDv2tQ+6urq4uLdkZGRUVFP/cEr2uhn6+vqqqqqmpqZLS0pBQT84ODb5+fn19fXX19fHx8e+vr2enp6ampqXl5eOjo58fHt1dXVzc3NWVlZHR0Xlnx34uxz+/frt7e3++evi4uLY2NjQ0NDFxcWurq2UlJRPT04gIB/n5+fOzs7BwcH856+ioqKKion50mv+nzz9mTs0NDL4wjH4viHnoyHnoB/2uhvjnRjgmBP+/vz+8MzMzMz97cX/wK/85qijo6ORkZH/bUr+qj3+pT38jzUtLSzuqh/1sgj+9+Ta2tr/29L/1sz/zL/73IaGhoX62oH50F35zE7/c07+l0H5yED9kUD+dkD/sDz3xDv8kjn/wDj1uST/+/r++vH/9Orq6ur/7Of/5t/+89f86r3845/x0pj/po/4y4L/kXT50WP/g2H5yUT/n0T+b0P/tDv+tzfypDL8hTL4si7rpCIbGxvyrxb/9vP+6tj98tP/1cr458n+28X+3cP94q3/uqf/uKT+15v/rpj74JX/nIL9p4D51Xz61W/swGv7rmT+tmP+k2H9p1PmqTvzqC6ZUWL0AAAGXUlEQVRYw+2Yh19SURTHz7s85YGATBNIBQEVAyQQUyQ19ypzlZllapq2d7b33nvvvfcef1vnvSdFFiOrT30++fvou/dw1/edc+69fIBRjeq/FAM/q/g4EMEf1nz4J7E6pwIwI8diYgwIM8yKNvbCzgXY4Re8lanwezJxCobh/7EmrMvCV3tWKi2DVAUeoCr3R3D6Jo7rwL4jxlpqzTLXVn43f+PCUMuwNNS7FX5HM9YMMyG8OjiO2zRSb7GgcK/D0sHKU9SZoPSkABQ7nQCQpnWwYPFYqDubU3JbEEOOdQlAAyuBSq1SVGTLdFrC+uM418NxW6eGtk9hYveWzcl7QOKrNaR6CmW2haDN9aWD4qbbKveiPQmWWats0xFXbisClwbafZbcSW3d6e3KDE3WxJJwXFO3cagL3yYYEytWS7qEL2dk60CHi8/WUqtWzdYWo22BZTVeqwj0LkAv5sibMuwgm9WcJdFiiAsMDGgrgQ2zS15znNFo7FnylegMZYwNS58rdCy1A0zLMMXZ/VBQYy5sjLdiSmeYNrv8uWqAshoAyHepqss1SitUVMTL0HuaVACzN+xCJxFLapRyW4J791T//kVYxoRVEpDz5bQ4TKfqfCX6yzyjNAdmzQaIM6PN1MVjrYLObZLFZca5UkHmUVPM6ZhvNmXYdRb1cFKpNEFq3LqWt+8PDFzf/4hyRcdiwGxXMU1OMHgBvLYjTANML8NsAnMZejBggRTQVkN7YQugqm6qwL5aBNYmvwxEjpxGiA8AKmxyGRErIUG6cxGahz4ODKzZf+UpQExYYHLJXEuh2kI3frqhHNQ+U5yZmenTKqE83VABSoNMo+Vd6t+MfkuFhkpHk1WWnFnpAOeyCCfwOc6IVElJCUlSTLA39f0DfVcu7zkzJToWz6XUKTGfhWoJrm9RgTwfVCVFuBGozeoavvSl41gJ9tFJWGwvyo9wJz4XsBITE5OSNp2qr6/v779+ec+Kd4eBntsRsL7fuVG2MxOtQ2jbAsSiVGNQiQd66/vq+z/tWbFyzoc7f++qRk3Zyw1hzR07du6BNX199TdWIFbXjoeweMNfw4JOAYtSTZ43ecKavt7elSvnzOlaterl8u3rgYmKxbAR4jGynqiTQSykmjBh3Lhbvb1XL87p2rfq2iWxOG/Dn/AWE0OC3eWMNOXHUGch1fjxt25cvbija9+1S3lisXj7vUhX9bRAndsdMHjQyKy16eg9ZLCpASRVbgUu2V7nUw5lepmtLhDI0TRjnQF9hcBTUI6P5M284dAOP7mM0iEsSoUaXNO1Y9eq3cvFqDzxRpzpx1j5oCVk9WpCyFL8mBDkAVUGaUWsQlKOo0oJSeYHs1BFSHYb9pxNZ2vKKQKUKFePz2Y7fzM2uOFbbaFYYxBLcNbg4ODet7v2BanEQa7vsLDQEJdE3mQl0/GlM8gkijWR6BErnaTiIDXJVg1hpRGXMr7UTEgZoGQKQOnS+WcWjyXPGYa1hOO9FYzhgVcn4MEupBKwUIuRKxyWjF6JpC4GLBokHDDxCI2edugqzQ+PdXynUQgiJnxP5yJ6vh9+L87Ly+OxqB4jVxgse4pF7W6bFQOWjE5iIcRJE9GgQsuHEQ6PxWzlpIg1d/Lezo7gnXNsw8bFT56dPv3i7Nnz57dTf4XB4qWF2LCwYTXx0rIGX6QlFyIEcQpswSgmJnR2rP3Bjj14++jRY+vXHwyH5a6crc0maRRL8EMUrGyipqXezEJ1QSSs+XCC6znXcSjyMRIOi76xh5BmiqWGImjsJt5QrGQQMQyPhasz4CVt8fxQX3KxIVPAsvPzyQuHn21Tl6yFaIqU8i2EzIQUG6mmyUzakkOxLEJPxDJj6ewmMsE2teqrgFdjIT+dsi7MmTsCrBoyMc2k6SYBB0Al5liZKYPYaax8pAznnUlIba7BJZsBYCLdNVo7IW56vuJfiV3TCoKypgHKpIHhXPOZEWJVE17udlyoOIuv1zVSrFqSymMJWgfoLao2WUrQC4VWOQhKtlZ5FWaDA6Irxm+nulaFQq9YKBhQajJX6VlqsJNaVVikKHh5cMUSPVZKG+CLdM4gIBT7TSZ03a9jxRJ+JvRGZiL/MIH6jVjAsFRM0BLli9jQrzDM13a+hnQ/JGVFomGM/+YPSSPQurR/EktZACyMalSj+j36DJPXFUfYU441AAAAAElFTkSuQmCC");
            // Only the first head closing tag's text is needed, but replace inserts the branding
            // before every occurrence.
            io.writePlainTextFile(rootDir, "/index.html", new StringBuilder(pageData.replace("</head>", new StringBuilder().append(branding).append('\n').append("</head>").toString())));
        } else {
            this.io.writeFileFromStream(this.rootDir, "/index.html", is);
        }

    }

    @Override
    public final boolean isOutputDisplay() {
        return true;
    }

    /**
     * Both rasters are made the same way; int value 11 is set to 1 or 0 to carry the soft clipping
     * option.
     */
    private static ImageRenderer createRenderer(final int pageNo, final ObjectStore fileSource, final boolean disableSoftClipping) {
        final ImageRenderer r = new ImageRenderer(pageNo, true, 5000, fileSource);
        r.setIntValue(11, disableSoftClipping ? 0 : 1);
        return r;
    }

    /**
     * Creates a white RGB image of the page at the given scale, with width and height swapped for
     * 90 and 270 degree pages, and paints the renderer into it through the viewport transform. For
     * example 612x792 at scale 2 gives 1224x1584, or 1584x1224 when rotated 90.
     */
    private static BufferedImage renderPageImage(final int pageNo, final ImageRenderer renderer, final PdfPageData pageInfo, final float scale) {
        final AffineTransform viewport = PageTransforms.createViewportTransform(scale, pageNo, pageInfo);

        final int scaledFullHeight = (int) (scale * pageInfo.getFullPageHeight(pageNo));

        final int rotation = pageInfo.getRotation(pageNo);
        final float scaledWidth = scale * pageInfo.getPageWidth(pageNo);
        final float scaledPageHeight = scale * pageInfo.getPageHeight(pageNo);

        final BufferedImage bi;
        final float cropX = scale * pageInfo.getCropX(pageNo);
        final float cropY = scale * pageInfo.getCropY(pageNo);

        final int width, height;
        final boolean swap = (rotation == 90 || rotation == 270);
        if (swap) {
            width = (int) scaledPageHeight;
            height = (int) scaledWidth;
        } else {
            width = (int) scaledWidth;
            height = (int) scaledPageHeight;
        }

        bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        final Graphics2D viewG2 = (Graphics2D) bi.getGraphics();
        viewG2.setColor(Color.white);
        viewG2.fillRect(0, 0, width, height);

        // Pages turned 180 degrees are shifted by twice the crop offset.
        if (rotation == 180) {
            viewG2.translate(cropX * 2, -(cropY * 2));
        }

        renderer.setScale(scale * 1.0f);

        viewG2.setRenderingHints(RenderSettings.hints);

        viewG2.transform(viewport);

        // Pages turned 90 or 270 degrees need an extra shift for the crop box after the viewport
        // transform.
        if (swap) {
            if (rotation == 90) {
                final float rotX = (float) (viewport.getTranslateX() + cropY) / scale;
                final float rotY = (float) (viewport.getTranslateY() + cropX) / scale;

                viewG2.translate(-rotY, -rotX);
            } else {
                if (cropY<0) {
                    viewG2.translate(-cropX, scaledFullHeight - scaledPageHeight + cropY);
                } else {
                    viewG2.translate(-(cropX / scale), (scaledFullHeight - scaledPageHeight - cropY) / scale);
                }
            }
        }
        renderer.paint(viewG2);
        return bi;

    }

    /**
     * Works out the thumbnail scale. Mode 11 always uses 0.5; otherwise the media box is fitted
     * inside the maximum width and height options, an unset one meaning no limit, and 200 by 200
     * with neither set. A 612x792 page fits at 0.2525, giving about 154x200.
     */
    private float computeFitScale(final int pageNo, final PdfPageData pageInfo) {
        float fitScale = 0.5f;
        if (this.outputMode != 11) {
            final int pw = pageInfo.getMediaWidth(pageNo);
            final int ph = pageInfo.getMediaHeight(pageNo);

            int width;
            int height;

            if (this.maxWidthOption > 0 && this.maxHeightOption > 0) {
                width = this.maxWidthOption;
                height = this.maxHeightOption;
            } else if (this.maxWidthOption > 0) {
                width = this.maxWidthOption;
                height = Integer.MAX_VALUE;
            } else if (this.maxHeightOption > 0) {
                width = Integer.MAX_VALUE;
                height = this.maxHeightOption;
            } else {
                width = 200;
                height = 200;
            }

            fitScale = Math.min((float) width / pw, (float) height / ph);
        }
        return fitScale;
    }

    /**
     * Takes effect for init only when called before it, since init creates a DefaultIO when none
     * is set.
     */
    public final void setIO(final CustomIO io) {
        this.io = io;
    }

    /**
     * Preview mode turns off SVG shape output and the 200-element limit; redecodeEnabled stops the
     * redecode test from cancelling the page.
     */
    public final void setPreviewFlags(final boolean previewMode, final boolean redecodeEnabled) {
        this.previewMode = previewMode;
        this.redecodeEnabled = redecodeEnabled;
    }

    /**
     * flag to show if rendering aborted
     * @return The aborted flag.
     */
    public final boolean isAborted(){
        return aborted;
    }

    /**
     * Hook for fills drawn outside any group with opacity or blend; does nothing here.
     */
    protected void drawOpaqueShape(final Shape shape, final GraphicsState gs, final int type) {}

    /** The store of the document's temporary files. */
    public final ObjectStore getObjectStore() {
        return this.fileSource;
    }

    public final FontFactory getFontFactory() {
        return this.fontFactory;
    }

    /**
     * If set, allows a thread to be notified when extraction has finished
     */
    private PageListener pageListener;

    /**
     * The listener is told of each finished page and each cancelled one in setObjectValue.
     */
    public final void setPageListener(final PageListener pageListener) {
        this.pageListener = pageListener;
    }

    //runs decoding test for all pages
    private static final boolean redecodeTest = "true".equalsIgnoreCase(System.getProperty("testRedecodes"));

    protected boolean previewMode;
    /**
     * Set when the element limit is passed or a Type 3 glyph appears in SVG text mode; once set,
     * drawing stops and the page is cancelled at its end.
     */
    private boolean aborted;
    private boolean redecodeEnabled;

    /**
     * Optional listener which is notified when a single page has been completed.
     */
    public abstract static class PageListener{

        /**
         * Notified when page has finished
         */
        public abstract void pageFinished();

        /**
         * Notified when page has been cancelled
         */
        public abstract void pageCancelled();

    }

    /**
     * Holds this page's text for search.json, filled by flushText.
     */
    private final StringBuilder searchText = new StringBuilder();
    private boolean collectSearchText;
    final private float[] pageScales;

    protected PageBuffer pageBuffer;
    /**
     * Outer buffers waiting while a group is drawn; startGroup pushes and endGroup pops.
     */
    private final LinkedList<PageBuffer> bufferStack = new LinkedList<>();

    /**
     * Shared with every PageBuffer this instance creates, including group buffers.
     */
    private final HashMap<String, String> fontMappings = new LinkedHashMap<>();

    protected TextFlowBuilder flowBuilder;

    /**
     * Shared by all instances and threads, so a widths file is read once per variant name.
     */
    private static final Map<String, Integer[]> widthsCache = new ConcurrentHashMap<>();
    /**
     * Numbers unnamed images in drawImage.
     */
    private int xfaImageCounter;
    /**
     * Kept across flushText calls, so a block is compared with the last one written even in an
     * earlier flush.
     */
    private ImageTransform previousTransform;

    protected RegionCollector regionSink;
}
