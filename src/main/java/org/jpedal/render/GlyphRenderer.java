package org.jpedal.render;

import java.awt.Color;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfShape;

/**
 * What the decoder drives while it decodes a page: the page output registered as external
 * handler 20, or a raster renderer. {@link #init} starts a page, {@link #setObjectValue}(19, page)
 * ends it; in between come clips, shapes, images, glyphs, groups and commands, all in PDF page
 * space. Matrices are float[3][3] with the translation in row 2.
 */
public interface GlyphRenderer {

    /** Starts a page of the given size in PDF units, on the given background colour. */
    void init(int pageWidth, int pageHeight, Color background);

    /**
     * Hands a value to the renderer by key: 19 ends the page; 10 an embedded font
     * (Object[]{PdfFont, byte[] data, String name}); -8 the ObjectStore, -10 the page number,
     * -18 the PdfPageData; the converter sends 29 outline, 30 DocumentInfo, 33 PageLabels,
     * 34 file name, 35 file path, 37 ViewerPreferences.
     */
    void setObjectValue(int key, Object value);

    /** Sets the clip: gs.getClippingShape() (page space, null for none) applies to what follows. */
    void drawClip(GraphicsState gs, Shape clip, boolean hasClip);

    /** Draws a shape (already in page space) filled and/or stroked as gs.getFillType() says. */
    void drawShape(PdfShape shape, GraphicsState gs, int cmd);

    /**
     * Draws an image placed by gs.CTM (unit square to page); name is the image reference;
     * optionsApplied -3 keeps it out of the page. Returns -1.
     */
    int drawImage(int pageNumber, BufferedImage image, GraphicsState gs, boolean alreadyCached, String name, int optionsApplied);

    /**
     * Draws a glyph: trm is the text rendering matrix in page space (font size included),
     * glyph its outline (null only for a space), unicode its text, simpleWidth its advance in text
     * space (-100 when unknown).
     */
    void drawText(float[][] trm, int textRise, GlyphDrawable glyph, Object t3Drawing, int type, GraphicsState gs,
                  double[] glyphSize, String unicode, PdfFont font, float simpleWidth);

    /** Starts a transparency group with gs's fill alpha and blend mode. */
    void startGroup(GraphicsState gs);

    /** Ends the group started last. */
    void endGroup(GraphicsState gs);

    /** Starts drawing a form as a clip (what follows shapes the clip). */
    void startClip(GraphicsState gs);

    /** Ends drawing a form as a clip. */
    void endClip(GraphicsState gs);

    /** A structure or content command: 40 open / 42 close a structure element, 5 CSS, 80 script, 81 head, 82 tail. */
    void writeCommand(int code, Object value);

    /** A setting of the renderer: 45 selectable text, 46 shapes as SVG, 47 included fonts, 58 base64 images, 64 no outbound links. */
    boolean getBooleanValue(int key);

    /** A flag of the output (the settings of {@link #getBooleanValue}, 68 HTML comments). */
    boolean hasFlag(int key);

    /** Records the glyph range of an output font. */
    void addGlyphRange(int startGlyph, String key, int endGlyph);

    /** True for a page output writing files, false for a raster renderer. */
    boolean isOutputDisplay();

    /** True when the renderer draws vectors (the page output), false when it draws pixels. */
    boolean isVectorOutput();

    /** True when the page has no opaque background colour. */
    boolean isTransparent();

    /**
     * Sets the alpha of stroke (1) or fill (2) with a blend mode for what follows (a renderer that
     * takes them from the graphics state of each call keeps nothing).
     */
    void updateAlpha(int type, float alpha, int blendMode);

    /** Same as {@link #updateAlpha}, under the name the image helpers use. */
    void setGraphicsState(int type, float alpha, int blendMode);

    /**
     * Takes the graphics state a form or annotation is drawn with (value: extra data, may be null);
     * ended is true when it is done.
     */
    void setGraphicsState(GraphicsState gs, Object value, boolean ended);

    /** True when the renderer keeps images small to save memory. */
    boolean isMemoryLimited();

    /** True when the renderer records the widths of the glyphs fonts decode ({@link #setWidth}). */
    default boolean isEnabled() {
        return false;
    }

    /**
     * Records the width of a glyph (by its index) or a font-wide default (by its key) for the font
     * dictionary fontIndex; renderers that do not record widths ignore it ({@link #isEnabled}).
     */
    default void setWidth(final int fontIndex, final String glyphKey, final int width) {
    }

    /** True when the renderer takes glyphs (its text is not switched off). */
    default boolean isUsable() {
        return true;
    }
}
