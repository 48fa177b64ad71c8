package org.jpedal.formimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.fenrevia.image.heic.encoder.ImageHelper;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.i.f.PdfObject;
import org.jpedal.image.jpeg.JpegImageDecoder;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfShape;
import org.jpedal.render.BaseDisplay;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.render.ImageRenderer;

/**
 * What is drawn directly under the soft mask of a graphics state (a form drawn under one is masked
 * by {@link ContentProcessor}): recorded and drawn on the renderer underneath as an image with the
 * mask applied, as a masked form is. The mask applies to each object on its own, so an object that
 * overlaps what is recorded (but glyphs, which rarely overlap one another) first has that drawn.
 * Text is also handed on invisible, so it stays selectable; fonts and structure commands go on.
 */
final class SoftMaskGroup extends BaseDisplay {

    /** The renderer the group is drawn on. */
    final GlyphRenderer target;

    /** The state the group was opened in: its soft mask, the mask's CTM and the blend mode. */
    final GraphicsState state;

    private final PdfObject group;
    private final PdfStreamDecoder decoder;
    private final Rectangle2D area;
    private final GraphicsState clip = new GraphicsState();
    private final List<Rectangle2D> shapes = new ArrayList<>(), glyphs = new ArrayList<>();
    private ImageRenderer content;

    /**
     * A group drawn on target under the soft mask of gs (whose form is group), for what decoder
     * draws on the page of that number (its page-space box, or null when not known); it starts
     * with the clip of gs.
     */
    SoftMaskGroup(final GlyphRenderer target, final GraphicsState gs, final PdfObject group, final PdfStreamDecoder decoder,
                  final int pageNumber, final Rectangle2D page) {
        this.pageNo = pageNumber;
        this.target = target;
        this.state = new GraphicsState(gs);
        this.group = group;
        this.decoder = decoder;
        Rectangle2D box = page;
        final float[] bbox = group.getFloatArray(303185736);
        if (bbox != null && bbox.length == 4) {
            final float[] m = group.getFloatArray(1145198201);
            float[][] toPage = state.softMaskCTM;
            if (m != null && m.length == 6) {
                toPage = ImageTypeDetector.multiply(new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}}, toPage);
            }
            final float[] b = ImageTypeDetector.transformRectangle(bbox, new float[]{toPage[0][0], toPage[0][1], toPage[1][0], toPage[1][1],
                    toPage[2][0], toPage[2][1]});
            box = new Rectangle2D.Float(b[0], b[1], b[2] - b[0], b[3] - b[1]);
            if (page != null) {
                box = box.createIntersection(page);
            }
        }
        area = box;
        clip.updateClip(gs.getClippingShape());
        newContent();
    }

    private void newContent() {
        content = new ImageRenderer(pageNo, false, 100, null);
        content.drawClip(clip, clip.getClippingShape(), true);
        shapes.clear();
        glyphs.clear();
    }

    /** Draws what is recorded first when bounds overlaps it (a glyph only when it overlaps a shape or image). */
    private void add(final Rectangle2D bounds, final boolean glyph) {
        if (overlaps(shapes, bounds) || !glyph && overlaps(glyphs, bounds)) {
            flush();
        }
        (glyph ? glyphs : shapes).add(bounds);
    }

    private static boolean overlaps(final List<Rectangle2D> list, final Rectangle2D bounds) {
        for (final Rectangle2D r : list) {
            if (r.intersects(bounds)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(final int pageWidth, final int pageHeight, final Color background) {
    }

    @Override
    public void drawClip(final GraphicsState gs, final Shape currentShape, final boolean hasClip) {
        clip.updateClip(gs.getClippingShape());
        content.drawClip(gs, currentShape, hasClip);
    }

    @Override
    public void drawShape(final PdfShape shape, final GraphicsState gs, final int cmd) {
        final Rectangle2D bounds = shape.getShape().getBounds2D();
        final double w = (gs.getFillType() & 1) == 1 ? gs.getOutputLineWidth() : 0;
        add(new Rectangle2D.Double(bounds.getX() - w, bounds.getY() - w, bounds.getWidth() + 2 * w, bounds.getHeight() + 2 * w), false);
        content.drawShape(shape, gs, cmd);
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached,
                         final String name, final int optionsApplied) {
        add(ImageTypeDetector.toAffineTransform(gs.CTM).createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D(), false);
        return content.drawImage(pageNumber, image, gs, alreadyCached, name, optionsApplied);
    }

    @Override
    public void drawText(final float[][] trm, final int textRise, final GlyphDrawable glyph, final Object t3Drawing, final int type,
                         final GraphicsState gs, final double[] glyphSize, final String unicode, final PdfFont font, final float simpleWidth) {
        if (glyph != null && glyph.getShape() != null && !glyph.getShape().getBounds2D().isEmpty()) {
            final double glyphScale = font.fontMatrix[0] / (glyph.isScaled() ? 100 : 1);
            final AffineTransform at = new AffineTransform(trm[0][0], trm[0][1], trm[1][0], trm[1][1], trm[2][0], trm[2][1]);
            at.scale(glyphScale, glyphScale);
            add(at.createTransformedShape(glyph.getShape()).getBounds2D(), true);
            content.drawText(trm, textRise, glyph, t3Drawing, type, gs, glyphSize, unicode, font, simpleWidth);
        }
        final int mode = gs.getTextRenderType();
        gs.setTextRenderType(4);
        target.drawText(trm, textRise, glyph, t3Drawing, type, gs, glyphSize, unicode, font, simpleWidth);
        gs.setTextRenderType(mode);
    }

    @Override
    public void startGroup(final GraphicsState gs) {
        content.startGroup(gs);
    }

    @Override
    public void endGroup(final GraphicsState gs) {
        content.endGroup(gs);
    }

    @Override
    public void addGlyphRange(final int startGlyph, final String key, final int endGlyph) {
        target.addGlyphRange(startGlyph, key, endGlyph);
    }

    @Override
    public void writeCommand(final int code, final Object value) {
        target.writeCommand(code, value);
    }

    @Override
    public void setObjectValue(final int key, final Object value) {
        target.setObjectValue(key, value);
    }

    @Override
    public boolean isTransparent() {
        return target.isTransparent();
    }

    /**
     * Draws what is recorded on the target, as an image of the mask's area (cut to what was drawn)
     * with the mask applied, placed in page space without a clip (the content carries its own).
     */
    private void flush() {
        Rectangle2D drawn = null;
        for (final List<Rectangle2D> list : List.of(shapes, glyphs)) {
            for (final Rectangle2D r : list) {
                if (drawn == null) {
                    drawn = (Rectangle2D) r.clone();
                } else {
                    drawn.add(r);
                }
            }
        }
        final Rectangle2D box = drawn == null || area == null ? drawn : drawn.createIntersection(area);
        if (box != null && !box.isEmpty()) {
            final float s = JpegImageDecoder.maskScaling();
            final int w = Math.max(1, (int) Math.ceil(box.getWidth() * s)), h = Math.max(1, (int) Math.ceil(box.getHeight() * s));
            final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2 = pageGraphics(image, box, s);
            content.setScale(s);
            content.paint(g2);
            g2.dispose();
            final BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D m2 = pageGraphics(mask, box, s);
            ImageHelper.paintForm(group, state.softMaskCTM, decoder.reader, decoder.pageState, decoder.pageRotation, decoder.scale, false, s, m2);
            m2.dispose();
            final GraphicsState placed = new GraphicsState(state);
            placed.CTM = new float[][]{{(float) box.getWidth(), 0, 0}, {0, (float) box.getHeight(), 0}, {(float) box.getX(), (float) box.getY(), 1}};
            placed.updateClip(null);
            placed.setAlpha(1, 1);
            placed.setAlpha(2, 1);
            target.drawClip(placed, null, false);
            target.drawImage(pageNo, JpegImageDecoder.applySoftMask(state, decoder.reader, image, mask), placed, false,
                    decoder.formName + "SMask" + decoder.imageCount++, -1);
        }
        newContent();
    }

    /** Draws what is recorded and gives the target the clip of gs, the state drawing goes on in. */
    void end(final GraphicsState gs) {
        flush();
        target.drawClip(gs, gs.getClippingShape(), false);
    }

    /** Graphics on image mapping the page-space box onto it, s pixels per unit, top row first. */
    private static Graphics2D pageGraphics(final BufferedImage image, final Rectangle2D box, final float s) {
        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.scale(s, -s);
        g2.translate(-box.getX(), -box.getMaxY());
        return g2;
    }
}
