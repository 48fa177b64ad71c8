package org.jpedal.formimage;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import com.fenrevia.shading.ShadingPaint;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.ImageTilePaint;
import org.jpedal.color.PatternColorSpace;
import org.jpedal.color.PatternRenderer;
import org.jpedal.i.f.PdfArray;
import org.jpedal.image.ClipUtils;
import org.jpedal.image.XObjectImage;
import org.jpedal.objects.TextState;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.PdfPaint;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.glyph.OffsetPair;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.ImageHandler;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.PdfShape;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.text.TextDecoder;
import org.jpedal.utils.LogWriter;

/**
 * The content-stream decoder: runs the operators of a page, form, pattern, soft mask or Type 3
 * glyph (read by PDFBox's tokenizer) on a {@link GraphicsState} and drives a {@link GlyphRenderer}
 * with what they draw, in PDF page space. Text operators go to a {@link TextDecoder}; form XObjects
 * to {@link ContentProcessor}.
 */
public class PdfStreamDecoder extends RenderContext {

    /** Indent of debug output, one step per nested form. */
    public static String indent = "";

    /** The file the content comes from. */
    public PdfFileReader reader;

    /** The render flags and identity of the page (the same object as the context's page state). */
    public RenderState renderState = pageState;

    /** The sizes of the document's pages. */
    public PdfPageData pageData;

    /** The store of the document's temporary files. */
    public ObjectStore objectStore;

    /** The resources of the content being decoded. */
    public ObjectCache objectCache = new ObjectCache();

    /** The images met on the page. */
    public ImageHandler imageStore = new ImageHandler();

    /** Receives failures of the page, or null. */
    public ErrorTracker errorTracker;

    /** Names of the forms being decoded, joined with '_'. */
    public String formName = "";

    /** The images and forms met, when images are tracked. */
    public String trackedImages;

    /** How deep the form being decoded is nested (0 on the page). */
    public int formLevel;

    /** How many images were drawn. */
    public int imageCount;

    /** True while a form is decoded again for the shapes of its blend. */
    public boolean processingBlend;

    /** Statuses of the decode by key (2: every image was processed). */
    public final Map<Integer, Boolean> decodeStatus = new HashMap<>();

    /** The decoder of the text operators. */
    protected final TextDecoder textDecoder;

    private GeneralPath path = new GeneralPath();
    private boolean hasPath;
    private int pendingClip; // 0 none, 1 nonzero, 2 even-odd
    private Area textClip;
    private float[] glyphMetrics;
    private boolean coloured = true, glyphColoured = true;
    private int pageNumber = 1;
    private int baseDepth;
    private int hiddenDepth;
    private final Deque<String> markedContent = new ArrayDeque<>();
    private PDOptionalContentProperties optionalContent;
    private float[][] baseCTM = ImageTypeDetector.createIdentity();
    private PdfPaint[] defaultColors;
    private final ColorSpaceTracker colorSpaces = new ColorSpaceTracker();
    private SoftMaskGroup maskGroup;

    private static final int NORMAL = 1111314299;
    /** The key an image's colour space name is kept under. */
    private static final int COLORSPACE_ID = -789460276;
    private static final int COLORSPACE = 2087749783;

    /** A decoder reading objects through reader. */
    public PdfStreamDecoder(final PdfObjectReader reader) {
        this.reader = reader instanceof PdfFileReader || reader == null ? (PdfFileReader) reader
                : new PdfFileReader(reader.getObjectReader(), reader.getSecurityHandler(), reader.getObjectStore(), reader.getDocumentData());
        if (reader != null) {
            objectStore = reader.getObjectStore();
        }
        textDecoder = new TextDecoder(this);
    }

    // ---- set-up ----

    /**
     * Sets the render flags: visible, useBuffer, decodeFlags (1 preview, 2 merge annotations),
     * pageOptions (1 fit page, 2 show text, 4 show forms, 32 skip borders, 64 inverted), flagged.
     */
    public void setRenderFlags(final boolean visible, final boolean useBuffer, final int decodeFlags, final int pageOptions,
                               final boolean flagged) {
        pageState.applyRenderFlags(visible, useBuffer, decodeFlags, pageOptions, flagged);
    }

    /** Same as {@link #setRenderFlags}. */
    public void setParameters(final boolean visible, final boolean useBuffer, final int decodeFlags, final int pageOptions,
                              final boolean flagged) {
        setRenderFlags(visible, useBuffer, decodeFlags, pageOptions, flagged);
    }

    /** Takes a value by key: -8 the object store, -18 the page data, -10 the page number, 31 the error tracker. */
    public void setObjectValue(final int key, final Object value) {
        switch (key) {
            case -8:
                if (value instanceof ObjectStore) {
                    objectStore = (ObjectStore) value;
                }
                break;
            case -18:
                pageData = (PdfPageData) value;
                break;
            case -10:
                pageNumber = (Integer) value;
                pageState.setPageIndex(pageNumber);
                break;
            case 31:
                errorTracker = (ErrorTracker) value;
                break;
            default:
                break;
        }
    }

    /** Same as {@link #setObjectValue}. */
    public void setStore(final int key, final Object value) {
        setObjectValue(key, value);
    }

    /** Same as {@link #setScale(float)}. */
    public void setScaling(final float scaling) {
        setScale(scaling);
    }

    /** Same as {@link #setPageRotation(int)}. */
    public void setRotation(final int rotation) {
        setPageRotation(rotation);
    }

    /** The colours a content stream starts with (a Type 3 glyph takes the colours of its text). */
    public void setDefaultColors(final PdfPaint stroke, final PdfPaint fill) {
        defaultColors = new PdfPaint[]{stroke, fill};
        graphicsState.strokeColorSpace.setColor(stroke);
        graphicsState.nonstrokeColorSpace.setColor(fill);
    }

    /** False when the content's colour operators are ignored (an uncoloured pattern, a d1 glyph): it draws in the default colours. */
    public void setColouredContent(final boolean coloured) {
        this.coloured = coloured;
    }

    /** Reads the Resources dictionary the content sees; with reset, the resources held before are dropped. */
    public void readResources(final PdfObject resources, final boolean reset) {
        if (resources == null) {
            objectCache.addResources(null, reset);
            return;
        }
        if (reader != null) {
            reader.checkResolved(resources);
        }
        objectCache.addResources(resources.getCOSObject(), reset);
        final PdfObject fonts = resources.getDictionary(373243460); // Font
        if (fonts != null) {
            final org.jpedal.i.f.KeyPairIterator it = fonts.getKeyIterator();
            while (it.hasNext()) {
                objectCache.unresolvedFonts.put(it.getKey(), it.getValueBytes());
                it.next();
            }
        }
    }

    // ---- what other parts read ----

    /** The live graphics state. */
    public GraphicsState getGraphicsState() {
        return graphicsState;
    }

    /** The renderer the content is drawn on. */
    public GlyphRenderer getRenderer() {
        return renderer;
    }

    /** The scale of the output. */
    public float getScale() {
        return scale;
    }

    /** True while the content is in hidden optional content (nothing is drawn). */
    public boolean isHidden() {
        return hiddenDepth > 0;
    }

    /** After {@link #decode}: true when the glyph declared its own colours (d0), false when it takes the text's (d1). */
    public boolean isGlyphColoured() {
        return glyphColoured;
    }

    /** Adds a glyph outline (page space) to the clip that text render modes 4-7 build up until ET. */
    public void addTextClip(final Shape glyph) {
        if (textClip == null) {
            textClip = new Area();
        }
        textClip.add(new Area(glyph));
    }

    // ---- decoding ----

    /**
     * Decodes a Type 3 glyph procedure (or any content stream) with gs as its starting state (its
     * CTM the glyph matrix); returns the advance that d0 or d1 declared, in glyph units.
     */
    public OffsetPair decode(final PdfObject stream, final GraphicsState gs) {
        final GraphicsState saved = graphicsState;
        graphicsState = gs;
        if (defaultColors != null) {
            gs.strokeColorSpace.setColor(defaultColors[0]);
            gs.nonstrokeColorSpace.setColor(defaultColors[1]);
        }
        glyphMetrics = null;
        coloured = true;
        byte[] data = stream.getDecodedStream();
        if (data == null) {
            data = reader == null ? stream.getBytes() : reader.readStream(stream, true, true, false, false, false, null);
        }
        if (data != null) {
            decodeStream(data, false, false);
        }
        graphicsState = saved;
        final OffsetPair pair = new OffsetPair();
        if (glyphMetrics != null && glyphMetrics.length >= 2) {
            pair.offsetX = (int) glyphMetrics[0];
            pair.offsetY = (int) glyphMetrics[1];
        }
        glyphColoured = coloured;
        coloured = true;
        return pair;
    }

    /**
     * Runs a content stream on the live graphics state. The flags are kept for the callers' use
     * (isPage: the stream is the page's; shapesOnly: the stream is run again for the shapes of a
     * blend); states saved and not restored in the stream are dropped at its end. The error
     * tracker, when set, is asked before each operator whether to stop the stream, and told of
     * each operator that fails.
     */
    public void decodeStream(final byte[] stream, final boolean isPage, final boolean shapesOnly) {
        if (stream == null) {
            return;
        }
        final int outerBase = baseDepth;
        baseDepth = stateStack.getDepth();
        baseCTM = TextState.copy(graphicsState.CTM);
        final CommandParser operands = new CommandParser();
        final PDFStreamParser parser = new PDFStreamParser(stream);
        try {
            Object token;
            while ((token = parser.parseNextToken()) != null) {
                if (token instanceof Operator) {
                    final Operator op = (Operator) token;
                    if (errorTracker != null && errorTracker.checkForExitRequest(operatorCode(op.getName()), imageCount)) {
                        break;
                    }
                    try {
                        run(op, operands);
                    } catch (final RuntimeException e) {
                        LogWriter.writeLog("Exception " + e + " in operator " + op.getName());
                        pageFailure("Exception " + e + " in operator " + op.getName());
                    }
                    operands.reset();
                } else if (token instanceof COSBase) {
                    operands.add((COSBase) token);
                }
            }
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
        if (stateStack.getDepth() > baseDepth) {
            graphicsState = stateStack.resetToDepth(baseDepth, renderer);
        }
        endMaskGroup();
        baseDepth = outerBase;
    }

    /** Tells the error tracker, when one is set, that part of the page failed. */
    private void pageFailure(final String message) {
        if (errorTracker != null) {
            errorTracker.addPageFailureMessage(message);
        }
    }

    private void run(final Operator op, final CommandParser current) {
        final String name = op.getName();
        final List<COSBase> ops = current.getOperands();
        final GraphicsState gs = graphicsState;
        switch (name) {
            // special graphics state
            case "q":
                stateStack.push(gs, renderer);
                break;
            case "Q":
                if (stateStack.getDepth() > baseDepth) {
                    graphicsState = stateStack.pop(renderer);
                }
                break;
            case "cm":
                gs.CTM = ImageTypeDetector.multiply(matrix(ops, 0), gs.CTM);
                break;
            // general graphics state
            case "w":
                gs.setLineWidth(num(ops, 0));
                break;
            case "J":
                gs.setLineCap(new int[]{BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE}[clamp((int) num(ops, 0), 2)]);
                break;
            case "j":
                gs.setLineJoin(new int[]{BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL}[clamp((int) num(ops, 0), 2)]);
                break;
            case "M":
                gs.setMiterLimit(num(ops, 0));
                break;
            case "d":
                gs.setDash(ops.get(0) instanceof COSArray ? ((COSArray) ops.get(0)).toFloatArray() : null, num(ops, 1));
                break;
            case "ri":
            case "i":
                break; // rendering intent and flatness do not change the output
            case "gs":
                setExtGState(name(ops, 0));
                break;
            // path construction
            case "m":
                moveTo(num(ops, 0), num(ops, 1));
                break;
            case "l":
                lineTo(num(ops, 0), num(ops, 1));
                break;
            case "c":
                curveTo(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3), num(ops, 4), num(ops, 5));
                break;
            case "v":
                curveFromCurrent(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3));
                break;
            case "y":
                curveTo(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3), num(ops, 2), num(ops, 3));
                break;
            case "h":
                if (hasPath) {
                    path.closePath();
                }
                break;
            case "re":
                rectangle(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3));
                break;
            // path painting
            case "S":
                paint(name, false, 1, false);
                break;
            case "s":
                paint(name, true, 1, false);
                break;
            case "f":
            case "F":
                paint(name, false, 2, false);
                break;
            case "f*":
                paint(name, false, 2, true);
                break;
            case "B":
                paint(name, false, 3, false);
                break;
            case "B*":
                paint(name, false, 3, true);
                break;
            case "b":
                paint(name, true, 3, false);
                break;
            case "b*":
                paint(name, true, 3, true);
                break;
            case "n":
                paint(name, false, 0, false);
                break;
            case "W":
                pendingClip = 1;
                break;
            case "W*":
                pendingClip = 2;
                break;
            // colour
            case "CS":
                if (coloured) {
                    gs.strokeColorSpace = colorSpace(ops.get(0));
                }
                break;
            case "cs":
                if (coloured) {
                    gs.nonstrokeColorSpace = colorSpace(ops.get(0));
                }
                break;
            case "SC":
            case "SCN":
                if (coloured) {
                    setColor(gs.strokeColorSpace, ops);
                }
                break;
            case "sc":
            case "scn":
                if (coloured) {
                    setColor(gs.nonstrokeColorSpace, ops);
                }
                break;
            case "G":
            case "RG":
            case "K":
                if (coloured) {
                    gs.strokeColorSpace = deviceColor(name, ops);
                }
                break;
            case "g":
            case "rg":
            case "k":
                if (coloured) {
                    gs.nonstrokeColorSpace = deviceColor(name, ops);
                }
                break;
            // shading, images, XObjects
            case "sh":
                shade(name(ops, 0));
                break;
            case "BI":
                inlineImage(op.getImageParameters(), op.getImageData());
                break;
            case "Do":
                doXObject(name(ops, 0), current);
                break;
            // marked content
            case "BMC":
            case "BDC":
                beginMarkedContent(ops);
                break;
            case "EMC":
                endMarkedContent();
                break;
            case "MP":
            case "DP":
            case "BX":
            case "EX":
                break; // marked points and compatibility sections draw nothing
            // text
            case "BT":
                textDecoder.textObject(name, gs);
                break;
            case "ET":
                textDecoder.textObject(name, gs);
                endTextClip();
                break;
            case "Tc":
            case "Tw":
            case "Tz":
            case "TL":
            case "Tf":
            case "Tr":
            case "Ts":
                textDecoder.textState(name, ops, gs);
                break;
            case "Td":
            case "TD":
            case "Tm":
            case "T*":
                textDecoder.textPosition(name, ops, gs);
                break;
            case "Tj":
            case "TJ":
            case "'":
            case "\"":
                if (hiddenDepth == 0) {
                    startDrawing();
                    textDecoder.showText(name, ops, gs);
                }
                break;
            case "d0":
            case "d1":
                glyphMetrics = textDecoder.glyphMetrics(name, ops, gs);
                coloured = "d0".equals(name);
                break;
            default:
                break;
        }
    }

    // ---- paths ----

    private Point2D.Float toPage(final float x, final float y) {
        final float[][] m = graphicsState.CTM;
        return new Point2D.Float(x * m[0][0] + y * m[1][0] + m[2][0], x * m[0][1] + y * m[1][1] + m[2][1]);
    }

    private void moveTo(final float x, final float y) {
        final Point2D.Float p = toPage(x, y);
        path.moveTo(p.x, p.y);
        hasPath = true;
    }

    private void lineTo(final float x, final float y) {
        final Point2D.Float p = toPage(x, y);
        if (!hasPath) {
            path.moveTo(p.x, p.y);
            hasPath = true;
        } else {
            path.lineTo(p.x, p.y);
        }
    }

    private void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        if (!hasPath) {
            moveTo(x1, y1);
        }
        final Point2D.Float a = toPage(x1, y1), b = toPage(x2, y2), c = toPage(x3, y3);
        path.curveTo(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    private void curveFromCurrent(final float x2, final float y2, final float x3, final float y3) {
        final Point2D current = path.getCurrentPoint();
        if (current == null) {
            moveTo(x2, y2);
        }
        final Point2D start = path.getCurrentPoint();
        final Point2D.Float b = toPage(x2, y2), c = toPage(x3, y3);
        path.curveTo((float) start.getX(), (float) start.getY(), b.x, b.y, c.x, c.y);
    }

    private void rectangle(final float x, final float y, final float w, final float h) {
        moveTo(x, y);
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        path.closePath();
    }

    /**
     * Paints the current path: fillType 1 stroke, 2 fill, 3 both, 0 nothing; then applies a clip set
     * by W or W* and starts a new path.
     */
    private void paint(final String operator, final boolean close, final int fillType, final boolean evenOdd) {
        final GeneralPath shape = path;
        if (close && hasPath) {
            shape.closePath();
        }
        shape.setWindingRule(evenOdd ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
        if (fillType != 0 && hasPath && renderer != null && hiddenDepth == 0) {
            final GraphicsState gs = graphicsState;
            if (!processingBlend) { // a blend pass keeps the fill type its caller set
                gs.setFillType(fillType);
            }
            startDrawing();
            renderer.drawShape(new PdfShape(shape, operatorCode(operator)), gs, operatorCode(operator));
        }
        if (pendingClip != 0) {
            shape.setWindingRule(pendingClip == 2 ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
            clip(new Area(shape));
            pendingClip = 0;
        }
        path = new GeneralPath();
        hasPath = false;
    }

    /** Intersects the clip with area (page space) and tells the renderer. */
    public void clip(final Area area) {
        final GraphicsState gs = graphicsState;
        final Area current = gs.getClippingShape();
        final Area next = new Area(area);
        if (current != null) {
            next.intersect(current);
        }
        gs.updateClip(next);
        if (renderer != null) {
            renderer.drawClip(gs, next, true);
        }
    }

    private void endTextClip() {
        if (textClip != null) {
            clip(textClip);
            textClip = null;
        }
    }

    /** The packed ASCII code of an operator ("f" 102, "B*" 16938), as the page output receives it. */
    static int operatorCode(final String operator) {
        int code = 0;
        for (int i = 0; i < operator.length(); i++) {
            code = (code << 8) + operator.charAt(i);
        }
        return code;
    }

    // ---- graphics state dictionaries ----

    private void setExtGState(final String name) {
        final COSDictionary dict = dictionary(objectCache.getResource(ObjectCache.EXTGSTATE, name));
        if (dict == null) {
            return;
        }
        final GraphicsState gs = graphicsState;
        for (final Map.Entry<COSName, COSBase> e : dict.entrySet()) {
            final COSBase v = e.getValue() instanceof COSObject ? ((COSObject) e.getValue()).getObject() : e.getValue();
            switch (e.getKey().getName()) {
                case "LW":
                    gs.setLineWidth(number(v, 1));
                    break;
                case "LC":
                    gs.setLineCap(new int[]{BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE}[clamp((int) number(v, 0), 2)]);
                    break;
                case "LJ":
                    gs.setLineJoin(new int[]{BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL}[clamp((int) number(v, 0), 2)]);
                    break;
                case "ML":
                    gs.setMiterLimit(number(v, 10));
                    break;
                case "D":
                    if (v instanceof COSArray && ((COSArray) v).size() == 2 && ((COSArray) v).getObject(0) instanceof COSArray) {
                        gs.setDash(((COSArray) ((COSArray) v).getObject(0)).toFloatArray(), number(((COSArray) v).getObject(1), 0));
                    }
                    break;
                case "CA":
                    gs.setAlpha(1, number(v, 1));
                    gs.setAlphaMax(1, number(v, 1));
                    break;
                case "ca":
                    gs.setAlpha(2, number(v, 1));
                    gs.setAlphaMax(2, number(v, 1));
                    break;
                case "BM":
                    gs.setBlendMode(blendMode(v));
                    break;
                case "SMask":
                    if (v instanceof COSDictionary) {
                        final PdfObject mask = new PdfObject(null, v);
                        gs.softMask = mask;
                        gs.softMaskCTM = TextState.copy(gs.CTM);
                    } else {
                        gs.softMask = null;
                    }
                    break;
                case "Font":
                    if (v instanceof COSArray && ((COSArray) v).size() == 2) {
                        gs.getTextState().fontSize = number(((COSArray) v).getObject(1), 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** The name key of a blend mode (Normal when not known): a name, or the first known name of an array. */
    private static int blendMode(final COSBase v) {
        if (v instanceof COSName) {
            return PdfObject.key(((COSName) v).getName());
        } else if (v instanceof COSArray && ((COSArray) v).size() > 0) {
            return blendMode(((COSArray) v).getObject(0));
        }
        return NORMAL;
    }

    // ---- colour ----

    private GenericColorSpace colorSpace(final COSBase operand) {
        if (!(operand instanceof COSName)) {
            return new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);
        }
        final String name = ((COSName) operand).getName();
        switch (name) {
            case "DeviceGray":
            case "G":
                return new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);
            case "DeviceRGB":
            case "RGB":
                return new GenericColorSpace(GenericColorSpace.DEVICE_RGB);
            case "DeviceCMYK":
            case "CMYK":
                return new GenericColorSpace(GenericColorSpace.DEVICE_CMYK);
            case "Pattern":
                return new PatternColorSpace(null);
            default:
                final COSBase def = objectCache.getResource(ObjectCache.COLORSPACE, name);
                return def == null ? ColorSpaceFactory.create(operand) : ColorSpaceFactory.create(def);
        }
    }

    /** A colour space from its PDF definition (a device or resource name, or an array), through PDFBox. */
    public GenericColorSpace createColorSpace(final COSBase definition) {
        final COSBase def = definition instanceof COSObject ? ((COSObject) definition).getObject() : definition;
        if (def instanceof COSName) {
            return colorSpace(def);
        }
        return ColorSpaceFactory.create(def);
    }

    private void setColor(final GenericColorSpace cs, final List<COSBase> ops) {
        final GenericColorSpace target = cs;
        int count = 0;
        for (final COSBase o : ops) {
            if (o instanceof COSNumber) {
                count++;
            }
        }
        final float[] values = new float[count];
        int i = 0;
        for (final COSBase o : ops) {
            if (o instanceof COSNumber) {
                values[i++] = ((COSNumber) o).floatValue();
            }
        }
        if (target.getID() == GenericColorSpace.PATTERN) {
            final COSBase last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
            if (last instanceof COSName) {
                setPattern(target, ((COSName) last).getName(), values);
            }
        } else {
            target.setColor(values);
        }
    }

    /**
     * Sets the paint of a Pattern colour space to the named pattern: a tiling pattern painted by
     * {@link ImageTilePaint} (an uncoloured one in the values' colour), a shading pattern by
     * {@link ShadingPaint}; the pattern's matrix is taken from the default space of the content.
     */
    protected void setPattern(final GenericColorSpace target, final String name, final float[] values) {
        final COSBase ref = objectCache.getResource(ObjectCache.PATTERN, name);
        final COSDictionary dict = dictionary(ref);
        if (dict == null) {
            return;
        }
        final COSArray m = dict.getCOSArray(COSName.MATRIX);
        final float[] pm = m != null && m.size() == 6 ? m.toFloatArray() : new float[]{1, 0, 0, 1, 0, 0};
        final float[][] matrix = ImageTypeDetector.multiply(new float[][]{{pm[0], pm[1], 0}, {pm[2], pm[3], 0}, {pm[4], pm[5], 1}}, baseCTM);
        try {
            if (dict.getInt(COSName.PATTERN_TYPE) == 2) {
                final COSDictionary sh = dict.getCOSDictionary(COSName.SHADING);
                if (sh != null) {
                    target.setColor(new ShadingPaint(sh, createColorSpace(sh.getDictionaryObject(COSName.COLORSPACE, COSName.CS)), matrix, true));
                }
            } else {
                final PdfObject pattern = new PdfObject(PdfObject.refOf(ref), ref);
                pattern.setFloatArray(1145198201, new float[]{matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1]});
                PdfPaint colour = null;
                if (dict.getInt(COSName.PAINT_TYPE) == 2 && target instanceof PatternColorSpace
                        && ((PatternColorSpace) target).getUnderlyingSpace() != null) {
                    final GenericColorSpace under = GenericColorSpace.create(((PatternColorSpace) target).getUnderlyingSpace());
                    under.setColor(values);
                    colour = under.getColor();
                }
                final byte[] stream = reader.readStream(pattern, true, true, false, false, false, pattern.getCacheName(reader.getObjectReader()));
                target.setColor(new ImageTilePaint(pattern, stream, new PatternRenderer(reader, colour), reader.getObjectReader()));
            }
        } catch (final RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " reading pattern " + name);
        }
    }

    private GenericColorSpace deviceColor(final String operator, final List<COSBase> ops) {
        final int id;
        switch (operator) {
            case "G":
            case "g":
                id = GenericColorSpace.DEVICE_GRAY;
                break;
            case "RG":
            case "rg":
                id = GenericColorSpace.DEVICE_RGB;
                break;
            default:
                id = GenericColorSpace.DEVICE_CMYK;
                break;
        }
        final GenericColorSpace cs = new GenericColorSpace(id);
        setColor(cs, ops);
        return cs;
    }

    // ---- XObjects, images, shadings ----

    private void doXObject(final String name, final CommandParser current) {
        final COSBase ref = objectCache.getResource(ObjectCache.XOBJECT, name);
        final COSDictionary dict = dictionary(ref);
        if (dict == null && hiddenDepth == 0) {
            pageFailure("XObject " + name + " not found in Do");
        }
        if (dict == null || hiddenDepth > 0 || dict.containsKey(COSName.OC) && isHiddenContent(dict.getDictionaryObject(COSName.OC))) {
            return;
        }
        final PdfObject xObject = new PdfObject(PdfObject.refOf(ref), ref);
        if (COSName.FORM.equals(dict.getCOSName(COSName.SUBTYPE))) {
            drawForm(xObject, current);
        } else if (COSName.IMAGE.equals(dict.getCOSName(COSName.SUBTYPE))) {
            drawImage(xObject, name);
        }
    }

    /**
     * Draws a form XObject (its operands name it) through {@link ContentProcessor#processForm}; a
     * transparency group drawn with an alpha or blend mode is drawn as a group with them.
     */
    protected void drawForm(final PdfObject form, final CommandParser current) {
        endMaskGroup(); // a form under a soft mask is masked by ContentProcessor
        final GraphicsState gs = graphicsState;
        final COSDictionary group = form.getCOSObject().getCOSDictionary(COSName.GROUP);
        final boolean isGroup = group != null && COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S)) && gs.softMask == null
                && (gs.getAlpha(2) != 1 || gs.getBlendMode() != NORMAL);
        if (isGroup) {
            renderer.startGroup(gs);
            stateStack.push(gs, renderer);
            gs.setAlpha(1, 1);
            gs.setAlpha(2, 1);
            gs.setAlphaMax(1, 1);
            gs.setAlphaMax(2, 1);
            gs.setBlendMode(NORMAL);
        }
        final float[][] outerBase = baseCTM;
        ContentProcessor.processForm(this, form, current);
        baseCTM = outerBase;
        if (isGroup) {
            graphicsState = stateStack.pop(renderer);
            renderer.endGroup(graphicsState);
        }
    }

    /** Draws an image XObject placed by the CTM through {@link XObjectImage}. */
    protected void drawImage(final PdfObject image, final String name) {
        final COSDictionary dict = image.getCOSObject();
        setImageColorSpace(image, dict.getDictionaryObject(COSName.COLORSPACE, COSName.CS));
        byte[] data = image.getDecodedStream();
        if (data == null) {
            data = reader.readStream(image, true, true, false, false, false, image.getCacheName(reader.getObjectReader()));
        }
        final COSBase filter = dict.getDictionaryObject(COSName.FILTER);
        if (dict.getDictionaryObject(COSName.COLORSPACE) == null && data != null && !image.getBoolean(1516403337)
                && (COSName.JPX_DECODE.equals(filter) || filter instanceof COSArray && ((COSArray) filter).toCOSNameStringList().contains("JPXDecode"))) {
            // JPEG 2000 data carries its own colour space: its components tell which device space
            final int pixels = Math.max(1, dict.getInt(COSName.WIDTH) * dict.getInt(COSName.HEIGHT));
            final int comps = data.length / pixels;
            image.setIntNumber(COLORSPACE_ID, comps >= 4 ? GenericColorSpace.DEVICE_CMYK : comps == 3 ? GenericColorSpace.DEVICE_RGB
                    : GenericColorSpace.DEVICE_GRAY);
            if (dict.getDictionaryObject(COSName.BITS_PER_COMPONENT) == null) {
                image.setIntNumber(-1344207655, 8);
            }
        }
        if (COSName.JBIG2_DECODE.equals(filter)) {
            // PDFBox decoded the data with its globals: read it as the plain 1-bit image it now is
            image.setDictionary(1888135062, null);
        }
        paintImage(image, data, name, image.getReference() == null ? formName + name : image.getReference());
    }

    private void paintImage(final PdfObject image, final byte[] data, final String name, final String key) {
        if (data == null || renderer == null) {
            decodeStatus.put(2, false);
            pageFailure("Image " + name + " could not be drawn");
            return;
        }
        startDrawing();
        final XObjectImage decoder = new XObjectImage(pageNumber, reader, errorTracker, objectStore, imageStore, pageData, "");
        decoder.configure(pageState);
        decoder.setColorSpace(colorSpaces);
        decoder.setRenderer(renderer);
        decoder.setGraphicsState(graphicsState);
        decoder.setScale(scale);
        final BufferedImage img;
        try {
            img = decoder.getImage(image, String.valueOf(imageCount), data, name);
        } catch (final RuntimeException e) {
            LogWriter.writeLog(e);
            decodeStatus.put(2, false);
            pageFailure("Exception " + e + " in image " + name);
            return;
        }
        if (img == null) {
            return;
        }
        imageCount++;
        if ((pageState.getRenderOptions() & 1024) == 1024) {
            decoder.storeImage(img, image.getBoolean(1516403337));
        }
        renderer.drawImage(pageNumber, img, graphicsState, false, key, -1);
    }

    /**
     * Gives the image the colour space it names: a device name as its key, a resource name or
     * array as the array (an inline image's abbreviations are expanded before).
     */
    private void setImageColorSpace(final PdfObject image, final COSBase value) {
        COSBase cs = value instanceof COSObject ? ((COSObject) value).getObject() : value;
        if (cs instanceof COSName) {
            final COSBase resource = objectCache.getResource(ObjectCache.COLORSPACE, ((COSName) cs).getName());
            if (resource != null) {
                cs = resource instanceof COSObject ? ((COSObject) resource).getObject() : resource;
            }
        }
        if (cs instanceof COSName) {
            image.setIntNumber(COLORSPACE_ID, PdfObject.key(((COSName) cs).getName()));
        } else if (cs instanceof COSArray) {
            final List<Object> elements = new ArrayList<>();
            final COSArray array = (COSArray) cs;
            for (int i = 0; i < array.size(); i++) {
                final COSBase e = array.get(i);
                elements.add(i == 0 && COSName.getPDFName("I").equals(e) ? COSName.INDEXED : e);
            }
            image.setArray(COLORSPACE, new PdfArray(elements));
        }
    }

    /** Draws an inline image: its dictionary (abbreviated keys) and its data, decoded by PDFBox. */
    protected void inlineImage(final COSDictionary parameters, final byte[] data) {
        if (hiddenDepth > 0 || parameters == null) {
            return;
        }
        final COSDictionary full = new COSDictionary();
        for (final Map.Entry<COSName, COSBase> e : parameters.entrySet()) {
            final String k = e.getKey().getName();
            final int i = java.util.Arrays.asList(INLINE_KEYS).indexOf(k);
            COSBase v = e.getValue();
            if (v instanceof COSName) {
                final int j = java.util.Arrays.asList(INLINE_VALUES).indexOf(((COSName) v).getName());
                if (j >= 0 && j % 2 == 0) {
                    v = COSName.getPDFName(INLINE_VALUES[j + 1]);
                }
            }
            full.setItem(i >= 0 && i % 2 == 0 ? COSName.getPDFName(INLINE_KEYS[i + 1]) : e.getKey(), v);
        }
        byte[] decoded;
        try {
            decoded = new PDInlineImage(parameters, data, null).getData();
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " decoding inline image");
            decoded = null;
        }
        full.removeItem(COSName.FILTER);
        final PdfObject image = new PdfObject(null, full);
        image.setDecodedStream(decoded);
        setImageColorSpace(image, full.getDictionaryObject(COSName.COLORSPACE));
        paintImage(image, decoded, "inline", formName + "inline" + imageCount);
    }

    private static final String[] INLINE_KEYS = {"BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP", "DecodeParms",
            "F", "Filter", "H", "Height", "W", "Width", "IM", "ImageMask", "I", "Interpolate"};
    private static final String[] INLINE_VALUES = {"G", "DeviceGray", "RGB", "DeviceRGB", "CMYK", "DeviceCMYK", "I", "Indexed",
            "AHx", "ASCIIHexDecode", "A85", "ASCII85Decode", "LZW", "LZWDecode", "Fl", "FlateDecode", "RL", "RunLengthDecode",
            "CCF", "CCITTFaxDecode", "DCT", "DCTDecode"};

    /** Paints a shading over the clip (sh). */
    protected void shade(final String name) {
        final COSDictionary dict = dictionary(objectCache.getResource(ObjectCache.SHADING, name));
        if (dict == null || renderer == null || hiddenDepth > 0) {
            return;
        }
        startDrawing();
        final GraphicsState gs = graphicsState;
        final ShadingPaint paint = new ShadingPaint(dict, createColorSpace(dict.getDictionaryObject(COSName.COLORSPACE, COSName.CS)),
                TextState.copy(gs.CTM), false);
        Area area = gs.getClippingShape() == null ? null : new Area(gs.getClippingShape());
        final COSArray bbox = dict.getCOSArray(COSName.BBOX);
        if (bbox != null && bbox.size() == 4) {
            final float[] b = bbox.toFloatArray();
            final GeneralPath box = new GeneralPath();
            box.moveTo(b[0], b[1]);
            box.lineTo(b[2], b[1]);
            box.lineTo(b[2], b[3]);
            box.lineTo(b[0], b[3]);
            box.closePath();
            final Area boxArea = new Area(box.createTransformedShape(ImageTypeDetector.toAffineTransform(gs.CTM)));
            if (area == null) {
                area = boxArea;
            } else {
                area.intersect(boxArea);
            }
        }
        if (area == null) {
            area = new Area(new java.awt.geom.Rectangle2D.Float(pageData.getCropX(pageNumber), pageData.getCropY(pageNumber),
                    pageData.getCropWidth(pageNumber), pageData.getCropHeight(pageNumber)));
        }
        final GenericColorSpace saved = gs.nonstrokeColorSpace;
        final int savedType = gs.getFillType();
        final PatternColorSpace pattern = new PatternColorSpace(null);
        pattern.setColor(paint);
        gs.nonstrokeColorSpace = pattern;
        gs.setFillType(2);
        renderer.drawShape(new PdfShape(area, operatorCode("sh")), gs, operatorCode("sh"));
        gs.nonstrokeColorSpace = saved;
        gs.setFillType(savedType);
    }

    // ---- soft masks ----

    /**
     * Called before anything is drawn: what is drawn under a soft mask (but in a blend pass) goes
     * into a {@link SoftMaskGroup}, which is masked and drawn when the mask or the blend mode
     * changes, a form is drawn or the stream ends.
     */
    private void startDrawing() {
        final PdfObject mask = processingBlend ? null : graphicsState.softMask;
        if (maskGroup != null && (maskGroup.state.softMask != mask || maskGroup.state.getBlendMode() != graphicsState.getBlendMode())) {
            endMaskGroup();
        }
        if (maskGroup == null && mask != null && renderer != null && reader != null) {
            final PdfObject group = ClipUtils.loadImageMask(graphicsState, reader);
            if (group != null) {
                final java.awt.geom.Rectangle2D page = pageData == null ? null : new java.awt.geom.Rectangle2D.Float(pageData.getCropX(pageNumber),
                        pageData.getCropY(pageNumber), pageData.getCropWidth(pageNumber), pageData.getCropHeight(pageNumber));
                maskGroup = new SoftMaskGroup(renderer, graphicsState, group, this, pageNumber, page);
                renderer = maskGroup;
            }
        }
    }

    /** Draws the open soft mask group, if any, on the renderer underneath, which becomes the renderer again. */
    private void endMaskGroup() {
        if (maskGroup != null) {
            renderer = maskGroup.target;
            maskGroup.end(graphicsState);
            maskGroup = null;
        }
    }

    // ---- marked content ----

    private void beginMarkedContent(final List<COSBase> ops) {
        final String tag = name(ops, 0);
        markedContent.push(tag);
        if (hiddenDepth > 0) {
            hiddenDepth++;
        } else if ("OC".equals(tag) && ops.size() > 1 && isHiddenContent(ops.get(1))) {
            hiddenDepth = 1;
        }
        if (renderer != null && hiddenDepth == 0 && !"OC".equals(tag) && !"Artifact".equals(tag)) {
            renderer.writeCommand(40, tag);
        }
    }

    private void endMarkedContent() {
        if (markedContent.isEmpty()) {
            return;
        }
        final String tag = markedContent.pop();
        if (hiddenDepth > 0) {
            hiddenDepth--;
        } else if (renderer != null && !"OC".equals(tag) && !"Artifact".equals(tag)) {
            renderer.writeCommand(42, tag);
        }
    }

    /** True when the optional content group (or membership dictionary) named by a BDC /OC operand is off. */
    private boolean isHiddenContent(final COSBase operand) {
        final COSDictionary group = operand instanceof COSName
                ? dictionary(objectCache.getResource(ObjectCache.PROPERTIES, ((COSName) operand).getName())) : dictionary(operand);
        if (group == null || optionalContent == null) {
            return false;
        }
        if (COSName.OCMD.equals(group.getCOSName(COSName.TYPE))) {
            final COSBase ocgs = group.getDictionaryObject(COSName.OCGS);
            if (ocgs instanceof COSDictionary) {
                return isOff((COSDictionary) ocgs);
            } else if (ocgs instanceof COSArray) {
                int hidden = 0;
                final COSArray list = (COSArray) ocgs;
                for (int i = 0; i < list.size(); i++) {
                    if (list.getObject(i) instanceof COSDictionary && isOff((COSDictionary) list.getObject(i))) {
                        hidden++;
                    }
                }
                switch (group.getNameAsString(COSName.P, "AnyOn")) {
                    case "AllOn":
                        return hidden > 0;
                    case "AnyOff":
                        return hidden == 0;
                    case "AllOff":
                        return hidden < list.size();
                    default:
                        return hidden == list.size();
                }
            }
            return false;
        }
        return isOff(group);
    }

    private boolean isOff(final COSDictionary group) {
        return !optionalContent.isGroupEnabled(new PDOptionalContentGroup(group));
    }

    /** The document's optional content settings, which decide what BDC /OC content is hidden (null: all shown). */
    public void setOptionalContent(final PDOptionalContentProperties optionalContent) {
        this.optionalContent = optionalContent;
    }

    // ---- operand and matrix helpers ----

    /** The dictionary a resource value holds (read through its reference), or null. */
    protected static COSDictionary dictionary(final COSBase value) {
        final COSBase v = value instanceof COSObject ? ((COSObject) value).getObject() : value;
        return v instanceof COSDictionary ? (COSDictionary) v : null;
    }

    private static float num(final List<COSBase> ops, final int index) {
        return number(index < ops.size() ? ops.get(index) : null, 0);
    }

    private static float number(final COSBase v, final float def) {
        return v instanceof COSNumber ? ((COSNumber) v).floatValue() : def;
    }

    private static String name(final List<COSBase> ops, final int index) {
        return index < ops.size() && ops.get(index) instanceof COSName ? ((COSName) ops.get(index)).getName() : "";
    }

    private static int clamp(final int v, final int max) {
        return Math.max(0, Math.min(max, v));
    }

    private static float[][] matrix(final List<COSBase> ops, final int start) {
        return new float[][]{{num(ops, start), num(ops, start + 1), 0}, {num(ops, start + 2), num(ops, start + 3), 0},
                {num(ops, start + 4), num(ops, start + 5), 1}};
    }
}
