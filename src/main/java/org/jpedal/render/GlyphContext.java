package org.jpedal.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.geom.Bounds;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfShape;

/**
 * Records what the content stream of a glyph (a Type 3 CharProc) draws, in glyph space, and
 * draws it again on demand: {@link #render} paints it in the colours it was drawn in,
 * {@link #getShape} gives its outline (shapes, stroked lines and the set pixels of image masks).
 */
public class GlyphContext extends BaseDisplay {

    private static final int MAX_MASK_PIXELS = 1 << 18;

    private final List<Object[]> items = new ArrayList<>();
    private String glyphName;
    private float scaling = 1;
    private boolean coloured;
    private Rectangle2D bounds;
    private Area outline;
    private Graphics2D target;
    private Paint savedPaint;
    private Stroke savedStroke;
    private Composite savedComposite;
    private Shape savedClip;

    /** A recorder for the page given, with the store of temporary files (the flag and size are hints). */
    public GlyphContext(final int pageNo, final boolean fillBackground, final int capacity, final ObjectStore store) {
        this.pageNo = pageNo;
        this.fileSource = store;
    }

    /** Names the glyph recorded. */
    public void setGlyphName(final String glyphName) {
        this.glyphName = glyphName;
    }

    /** Records whether the glyph sets its own colours (d0) or takes the text colour (d1). */
    public void setColoured(final boolean coloured) {
        this.coloured = coloured;
    }

    /** True when the glyph sets its own colours (d0): it is painted by {@link #render}, not filled in the text colour. */
    public boolean isColoured() {
        return coloured;
    }

    /** The scale the glyph is drawn at next: strokes stay at least one device pixel wide. */
    public void setScaling(final float scaling) {
        this.scaling = scaling;
    }

    /** Confines the drawing to the box base (glyph space); null removes the box. */
    public void setBounds(final Bounds base, final Bounds glyphSubtype, final boolean inMem) {
        bounds = base == null ? null : base.toRectangle();
        outline = null;
    }

    @Override
    public void init(final int pageWidth, final int pageHeight, final Color background) {
        items.clear();
        outline = null;
        backgroundColor = background;
    }

    @Override
    public void drawClip(final GraphicsState gs, final Shape clip, final boolean hasClip) {
        // every item keeps the clip of its own graphics state
    }

    @Override
    public void drawShape(final PdfShape shape, final GraphicsState gs, final int cmd) {
        final Area clip = gs.getClippingShape();
        items.add(new Object[]{shape.getShape(), gs.getFillType(), new Color(gs.nonstrokeColorSpace.getColor().getRGB()),
                new Color(gs.strokeColorSpace.getColor().getRGB()), gs.getStroke(), clip == null ? null : new Area(clip)});
        outline = null;
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached,
                         final String name, final int optionsApplied) {
        if (image != null) {
            final float[][] m = gs.CTM;
            final AffineTransform at = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
            at.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
            final Area clip = gs.getClippingShape();
            items.add(new Object[]{image, at, clip == null ? null : new Area(clip)});
            outline = null;
        }
        return -1;
    }

    @Override
    public void drawText(final float[][] trm, final int textRise, final GlyphDrawable glyph, final Object t3Drawing, final int type,
                         final GraphicsState gs, final double[] glyphSize, final String unicode, final PdfFont font, final float simpleWidth) {
        if (glyph != null && glyph.getShape() != null) {
            final GraphicsState fill = new GraphicsState(gs);
            fill.setFillType(2);
            drawShape(new PdfShape(glyph.placement(trm, font).createTransformedShape(glyph.getShape()), 0), fill, 0);
        }
    }

    @Override
    public void startGroup(final GraphicsState gs) {
        // the items of a group are recorded with their own alpha-free colours
    }

    @Override
    public void endGroup(final GraphicsState gs) {
        // see startGroup
    }

    @Override
    public void addGlyphRange(final int startGlyph, final String key, final int endGlyph) {
        // glyph ranges only concern fonts written as files
    }

    /** Paints what was recorded on g2 (in glyph space); {@link #clear} then restores g2. */
    public void render(final Graphics2D g2) {
        target = g2;
        savedPaint = g2.getPaint();
        savedStroke = g2.getStroke();
        savedComposite = g2.getComposite();
        savedClip = g2.getClip();
        if (bounds != null) {
            g2.clip(bounds);
        }
        final Shape outer = g2.getClip();
        for (final Object[] item : items) {
            g2.setClip(outer);
            if (item[0] instanceof BufferedImage) {
                if (item[2] != null) {
                    g2.clip((Shape) item[2]);
                }
                g2.drawImage((BufferedImage) item[0], (AffineTransform) item[1], null);
            } else {
                if (item[5] != null) {
                    g2.clip((Shape) item[5]);
                }
                final int fillType = (Integer) item[1];
                if ((fillType & 2) == 2) {
                    g2.setPaint((Color) item[2]);
                    g2.fill((Shape) item[0]);
                }
                if ((fillType & 1) == 1) {
                    g2.setPaint((Color) item[3]);
                    g2.setStroke(minimumStroke((Stroke) item[4]));
                    g2.draw((Shape) item[0]);
                }
            }
        }
    }

    /** Restores the graphics that {@link #render} painted on (both arguments may be null). */
    public void clear(final Object graphics, final Object unused) {
        final Graphics2D g2 = graphics instanceof Graphics2D ? (Graphics2D) graphics : target;
        if (g2 != null && g2 == target) {
            g2.setPaint(savedPaint);
            g2.setStroke(savedStroke);
            g2.setComposite(savedComposite);
            g2.setClip(savedClip);
            target = null;
        }
    }

    private Stroke minimumStroke(final Stroke stroke) {
        if (stroke instanceof BasicStroke && scaling > 0 && ((BasicStroke) stroke).getLineWidth() < 1 / scaling) {
            final BasicStroke s = (BasicStroke) stroke;
            return new BasicStroke(1 / scaling, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
        }
        return stroke;
    }

    /**
     * The outline of what was recorded, in glyph space times scale: filled shapes, stroked lines
     * and the pixels of images (a mask's set pixels), each within its clip and the bounds.
     */
    public Area getShape(final float scale) {
        if (outline == null) {
            final Area all = new Area();
            for (final Object[] item : items) {
                Area part;
                if (item[0] instanceof BufferedImage) {
                    part = imageArea((BufferedImage) item[0]);
                    part.transform((AffineTransform) item[1]);
                } else {
                    final int fillType = (Integer) item[1];
                    part = new Area();
                    if ((fillType & 2) == 2) {
                        part.add(new Area((Shape) item[0]));
                    }
                    if ((fillType & 1) == 1) {
                        part.add(new Area(((Stroke) item[4]).createStrokedShape((Shape) item[0])));
                    }
                }
                final Area clip = (Area) item[item[0] instanceof BufferedImage ? 2 : 5];
                if (clip != null) {
                    part.intersect(clip);
                }
                all.add(part);
            }
            if (bounds != null) {
                all.intersect(new Area(bounds));
            }
            outline = all;
        }
        return scale == 1 ? (Area) outline.clone() : outline.createTransformedArea(AffineTransform.getScaleInstance(scale, scale));
    }

    /** The opaque pixels of an image (alpha at least half), in pixel units, rows down; a large image gives its box. */
    private static Area imageArea(final BufferedImage image) {
        final int w = image.getWidth(), h = image.getHeight();
        if ((long) w * h > MAX_MASK_PIXELS || !image.getColorModel().hasAlpha()) {
            return new Area(new Rectangle2D.Float(0, 0, w, h));
        }
        final Area area = new Area();
        final java.awt.geom.Path2D.Float runs = new java.awt.geom.Path2D.Float();
        for (int y = 0; y < h; y++) {
            int start = -1;
            for (int x = 0; x <= w; x++) {
                final boolean set = x < w && (image.getRGB(x, y) >>> 24) >= 128;
                if (set && start < 0) {
                    start = x;
                } else if (!set && start >= 0) {
                    runs.append(new Rectangle2D.Float(start, y, x - start, 1), false);
                    start = -1;
                }
            }
        }
        area.add(new Area(runs));
        return area;
    }
}
