package org.jpedal.objects;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;

import org.jpedal.color.GenericColorSpace;

/**
 * The graphics state of a page while it is decoded: the current matrix, clip, colours, alphas,
 * blend mode, line and text render settings. Alpha index 1 is stroke, 2 is fill; fill and text
 * render types are bit flags (1 stroke, 2 fill, 4 invisible, 8 clip).
 */
public class GraphicsState {

    /** The current transformation matrix (row vectors, translation in row 2). */
    public float[][] CTM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** The stroking colour space and its paint. */
    public GenericColorSpace strokeColorSpace = new GenericColorSpace();

    /** The non-stroking colour space and its paint. */
    public GenericColorSpace nonstrokeColorSpace = new GenericColorSpace();

    private Area clip;
    private final float[] alpha = {1, 1, 1};
    private final float[] alphaMax = {1, 1, 1};
    private int blendMode = 1111314299; // Normal
    private int fillType = 2;
    private int textRenderType = 2;
    private float lineWidth = 1;
    private int lineCap = BasicStroke.CAP_BUTT;
    private int lineJoin = BasicStroke.JOIN_MITER;
    private float miterLimit = 10;
    private float[] dashArray;
    private float dashPhase;

    /** The clip in page space, or null for none. */
    public Area getClippingShape() {
        return clip;
    }

    /** Replaces the clip (null for none). */
    public void updateClip(final Area clip) {
        this.clip = clip;
    }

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

    /** The maximum alpha of stroke (1) or fill (2) set by the graphics state dictionary. */
    public float getAlphaMax(final int type) {
        return alphaMax[type];
    }

    /** Sets the maximum alpha of stroke (1) or fill (2). */
    public void setAlphaMax(final int type, final float value) {
        alphaMax[type] = value;
    }

    /** The blend mode name key (Normal = 1111314299). */
    public int getBlendMode() {
        return blendMode;
    }

    /** Sets the blend mode name key. */
    public void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
    }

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

    /** The line width in user space units. */
    public float getLineWidth() {
        return lineWidth;
    }

    /** Sets the line width in user space units. */
    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** The line width in page space: scaled by the current matrix. */
    public float getOutputLineWidth() {
        return lineWidth * (float) Math.sqrt(Math.abs(CTM[0][0] * CTM[1][1] - CTM[0][1] * CTM[1][0]));
    }

    /** Sets line cap and join (BasicStroke constants) and the miter limit. */
    public void setLineStyle(final int cap, final int join, final float miterLimit) {
        this.lineCap = cap;
        this.lineJoin = join;
        this.miterLimit = Math.max(1, miterLimit);
    }

    /** Sets the dash array (null for solid) and its phase. */
    public void setDash(final float[] dashArray, final float dashPhase) {
        this.dashArray = dashArray == null || dashArray.length == 0 ? null : dashArray.clone();
        this.dashPhase = dashPhase;
    }

    /** The stroke of the current line settings. */
    public Stroke getStroke() {
        return new BasicStroke(lineWidth, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
    }
}
