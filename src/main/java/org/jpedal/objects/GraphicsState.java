package org.jpedal.objects;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.PdfColor;
import org.jpedal.i.f.PdfObject;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;

/**
 * The graphics state of a page while it is decoded: the current matrix, clip, colours, alphas,
 * blend mode, soft mask, line and text settings. Alpha index 1 is stroke, 2 is fill; fill and text
 * render types are bit flags (1 stroke, 2 fill, 4 invisible, 8 clip). The line width and dash are
 * in user space; {@link #getOutputLineWidth()} and {@link #getStroke()} give them in page space.
 */
public class GraphicsState {

    /** The current transformation matrix (row vectors, translation in row 2): user space to page. */
    public float[][] CTM = ImageTypeDetector.createIdentity();

    /** The text rendering matrix of the last glyph drawn, kept with the state. */
    public float[][] TRM;

    /** An origin offset of the state (set when an image or form is placed). */
    public float x, y;

    /** The soft mask dictionary of the ExtGState (SMask), or null for none. */
    public PdfObject softMask;

    /** The CTM when the soft mask was set: the space its group is drawn in. */
    public float[][] softMaskCTM;

    /** The stroking colour space and its paint. */
    public GenericColorSpace strokeColorSpace = new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);

    /** The non-stroking colour space and its paint. */
    public GenericColorSpace nonstrokeColorSpace = new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);

    private Area clip;
    private final float[] alpha = {1, 1, 1};
    private final float[] alphaMax = {1, 1, 1};
    private int alphaMode = -1;
    private int blendMode = 1111314299; // Normal
    private int fillType = 2;
    private int textRenderType = 2;
    private float lineWidth = 1;
    private int lineCap = BasicStroke.CAP_BUTT;
    private int lineJoin = BasicStroke.JOIN_MITER;
    private float miterLimit = 10;
    private float[] dashArray;
    private float dashPhase;
    private Object[] colorTransforms;
    private TextState textState = new TextState();

    /** A state with the PDF defaults. */
    public GraphicsState() {
    }

    /** A state with the PDF defaults, placed at x, y. */
    public GraphicsState(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /** A copy of another state: matrices, colour spaces, dash and text state are copied, the clip shared. */
    public GraphicsState(final GraphicsState other) {
        CTM = TextState.copy(other.CTM);
        TRM = TextState.copy(other.TRM);
        x = other.x;
        y = other.y;
        softMask = other.softMask;
        softMaskCTM = other.softMaskCTM;
        strokeColorSpace = other.strokeColorSpace.copy();
        nonstrokeColorSpace = other.nonstrokeColorSpace.copy();
        clip = other.clip; // clips are replaced, never changed in place
        System.arraycopy(other.alpha, 0, alpha, 0, 3);
        System.arraycopy(other.alphaMax, 0, alphaMax, 0, 3);
        alphaMode = other.alphaMode;
        blendMode = other.blendMode;
        fillType = other.fillType;
        textRenderType = other.textRenderType;
        lineWidth = other.lineWidth;
        lineCap = other.lineCap;
        lineJoin = other.lineJoin;
        miterLimit = other.miterLimit;
        dashArray = other.dashArray;
        dashPhase = other.dashPhase;
        colorTransforms = other.colorTransforms;
        textState = new TextState(other.textState);
    }

    /** A copy of this state (as q saves it). */
    public GraphicsState deepCopy() {
        return new GraphicsState(this);
    }

    // ---- clip ----

    /** The clip in page space, or null for none. */
    public Area getClippingShape() {
        return clip;
    }

    /** Replaces the clip (null for none). */
    public void updateClip(final Area clip) {
        this.clip = clip;
    }

    /** Same as {@link #updateClip(Area)}. */
    public void setClip(final Area clip) {
        updateClip(clip);
    }

    /** Same as {@link #updateClip(Area)}. */
    public void setClippingShape(final Area clip) {
        updateClip(clip);
    }

    // ---- alpha and blending ----

    /** The alpha of stroke (1) or fill (2). */
    public float getAlpha(final int type) {
        return alpha[type];
    }

    /** The alpha of stroke (1) or fill (2), under the name the page output uses. */
    public float getOpacity(final int type) {
        return getAlpha(type);
    }

    /** Sets the alpha of stroke (1) or fill (2). */
    public void setAlpha(final int type, final float value) {
        alpha[type] = value;
    }

    /** The maximum alpha of stroke (1) or fill (2) set by the graphics state dictionary (CA, ca). */
    public float getAlphaMax(final int type) {
        return alphaMax[type];
    }

    /** Same as {@link #getAlphaMax(int)}. */
    public float getMaxAlpha(final int type) {
        return getAlphaMax(type);
    }

    /** Sets the maximum alpha of stroke (1) or fill (2). */
    public void setAlphaMax(final int type, final float value) {
        alphaMax[type] = value;
    }

    /** The alpha mode handed to the renderer with images (-1 none). */
    public int getAlphaMode() {
        return alphaMode;
    }

    /** Sets the alpha mode handed to the renderer with images. */
    public void setAlphaMode(final int alphaMode) {
        this.alphaMode = alphaMode;
    }

    /** The blend mode name key (Normal = 1111314299). */
    public int getBlendMode() {
        return blendMode;
    }

    /** Sets the blend mode name key. */
    public void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
    }

    /** The transfer functions (TR) of the state: [0] the dictionary, [1] per-component lookups (byte[][]), or null. */
    public Object[] getColorTransforms() {
        return colorTransforms;
    }

    /** Sets the transfer functions. */
    public void setColorTransforms(final Object[] colorTransforms) {
        this.colorTransforms = colorTransforms;
    }

    // ---- painting ----

    /** How the next shape is painted: 1 stroke, 2 fill, 3 both. */
    public int getFillType() {
        return fillType;
    }

    /** Sets how the next shape is painted. */
    public void setFillType(final int fillType) {
        this.fillType = fillType;
    }

    /** The text render type (flags 1 stroke, 2 fill, 4 invisible, 8 clip). */
    public int getTextRenderType() {
        return textRenderType;
    }

    /** Sets the text render type. */
    public void setTextRenderType(final int textRenderType) {
        this.textRenderType = textRenderType;
    }

    /** Sets both paints to plain RGB colours (as a form leaves them on exit). */
    public void resetColors(final int strokeRGB, final int fillRGB) {
        strokeColorSpace.setColor(new PdfColor(strokeRGB >> 16 & 255, strokeRGB >> 8 & 255, strokeRGB & 255));
        nonstrokeColorSpace.setColor(new PdfColor(fillRGB >> 16 & 255, fillRGB >> 8 & 255, fillRGB & 255));
    }

    /** The text state (saved and restored with this state). */
    public TextState getTextState() {
        return textState;
    }

    /** Replaces the text state. */
    public void setTextState(final TextState textState) {
        this.textState = textState;
    }

    // ---- lines ----

    /** The line width in user space units. */
    public float getLineWidth() {
        return lineWidth;
    }

    /** Sets the line width in user space units. */
    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** How much the current matrix scales lengths (the square root of its determinant). */
    public float getScaling() {
        return (float) Math.sqrt(Math.abs(CTM[0][0] * CTM[1][1] - CTM[0][1] * CTM[1][0]));
    }

    /** The line width in page space: scaled by the current matrix. */
    public float getOutputLineWidth() {
        return lineWidth * getScaling();
    }

    /** Sets the line cap (BasicStroke constant). */
    public void setLineCap(final int cap) {
        lineCap = cap;
    }

    /** Sets the line join (BasicStroke constant). */
    public void setLineJoin(final int join) {
        lineJoin = join;
    }

    /** Sets the miter limit. */
    public void setMiterLimit(final float miterLimit) {
        this.miterLimit = Math.max(1, miterLimit);
    }

    /** Sets the dash array in user space (null or empty for solid) and its phase. */
    public void setDash(final float[] dashArray, final float dashPhase) {
        float sum = 0;
        if (dashArray != null) {
            for (final float f : dashArray) {
                sum += f;
            }
        }
        this.dashArray = dashArray == null || dashArray.length == 0 || sum <= 0 ? null : dashArray.clone();
        this.dashPhase = dashPhase;
    }

    /** The stroke of the current line settings in page space (width and dash scaled by the matrix). */
    public Stroke getStroke() {
        final float s = getScaling();
        float[] dash = null;
        if (dashArray != null) {
            dash = new float[dashArray.length];
            for (int i = 0; i < dash.length; i++) {
                dash[i] = Math.max(dashArray[i] * s, 0.001f);
            }
        }
        return new BasicStroke(lineWidth * s, lineCap, lineJoin, miterLimit, dash, dashPhase * s);
    }
}
