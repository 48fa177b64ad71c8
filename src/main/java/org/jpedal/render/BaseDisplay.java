package org.jpedal.render;

import java.awt.Color;
import java.awt.Shape;

import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;

/**
 * The state every renderer keeps (page, store, background, nesting depth) and the defaults of
 * the values and commands a renderer does not handle itself.
 */
public abstract class BaseDisplay implements GlyphRenderer {

    /** The output format (4 = HTML). */
    protected int outputFormat;

    /** The page being drawn. */
    public int pageNo;

    /** The store of the document's temporary files. */
    protected ObjectStore fileSource;

    /** The sizes of the document's pages, when the decoder has sent them. */
    protected PdfPageData pageData;

    /** True when text is not drawn. */
    protected boolean textDisabled;

    /** The page background from {@link #init}. */
    protected Color backgroundColor;

    /** How many forms drawn as clips enclose what is drawn now. */
    protected int depth;

    @Override
    public boolean getBooleanValue(final int key) {
        return false;
    }

    @Override
    public boolean hasFlag(final int key) {
        return getBooleanValue(key);
    }

    /** Takes the store (-8), page number (-10) and page sizes (-18); other keys are not used here. */
    @Override
    public void setObjectValue(final int key, final Object value) {
        switch (key) {
            case -8:
                fileSource = (ObjectStore) value;
                break;
            case -10:
                pageNo = (Integer) value;
                break;
            case -18:
                pageData = (PdfPageData) value;
                break;
            default:
                break;
        }
    }

    /** Commands this renderer does not handle are ignored. */
    @Override
    public void writeCommand(final int code, final Object value) {
    }

    @Override
    public void startClip(final GraphicsState gs) {
        depth++;
    }

    @Override
    public void endClip(final GraphicsState gs) {
        depth--;
    }

    @Override
    public boolean isOutputDisplay() {
        return false;
    }

    @Override
    public boolean isVectorOutput() {
        return isOutputDisplay();
    }

    @Override
    public boolean isTransparent() {
        return backgroundColor == null || backgroundColor.getAlpha() == 0;
    }

    /**
     * Called with a clip shape met while drawing (tracker: the kind of item drawn); an output
     * that hides text under clipped items overrides it.
     */
    protected void onShapeClip(final Shape shape, final GraphicsState gs, final int tracker) {
    }

    /** Alpha and blend mode come with the graphics state of each call, so nothing is kept here. */
    @Override
    public void updateAlpha(final int type, final float alpha, final int blendMode) {
    }

    @Override
    public void setGraphicsState(final int type, final float alpha, final int blendMode) {
        updateAlpha(type, alpha, blendMode);
    }

    /** The graphics state comes with each call, so nothing is kept here. */
    @Override
    public void setGraphicsState(final GraphicsState gs, final Object value, final boolean ended) {
    }

    @Override
    public boolean isMemoryLimited() {
        return false;
    }
}
