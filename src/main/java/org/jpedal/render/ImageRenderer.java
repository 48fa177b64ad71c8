package org.jpedal.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import com.fenrevia.blend.BlendComposite;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.color.PdfPaint;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfShape;

/**
 * Draws a page with Java2D. Calls made before {@link #paint} are recorded and replayed there;
 * after it, every call draws straight onto the graphics given to paint, which is set up to map
 * PDF page space onto the raster.
 */
public class ImageRenderer extends BaseDisplay {

    private static final int NORMAL = 1111314299, COMPATIBLE = 1987215544;

    private final List<Consumer<Graphics2D>> recorded;
    private final Deque<Float> groupAlphas = new ArrayDeque<>();
    private Graphics2D g2;
    private Area clip;
    private final boolean fillBackground;
    private boolean softClip = true;
    private float scale = 1;
    private float groupAlpha = 1;

    /**
     * A renderer for a page; capacity is the number of calls expected before paint. With
     * fillBackground, paint first covers the raster with the background colour given to
     * {@link #init} (when there was one).
     */
    public ImageRenderer(final int pageNo, final boolean fillBackground, final int capacity, final ObjectStore store) {
        this.pageNo = pageNo;
        this.fileSource = store;
        this.recorded = new ArrayList<>(capacity);
        this.fillBackground = fillBackground;
    }

    /** Key 11: soft clipping on (1) or off (0). */
    public void setIntValue(final int key, final int value) {
        if (key == 11) {
            softClip = value == 1;
        }
    }

    /** The pixels per PDF unit of the raster (hairlines are drawn one pixel wide). */
    public void setScale(final float scale) {
        this.scale = scale;
    }

    /** Replays what was recorded onto g2 and draws every later call onto it. */
    public void paint(final Graphics2D g2) {
        this.g2 = g2;
        if (fillBackground && backgroundColor != null) {
            final AffineTransform old = g2.getTransform();
            g2.setTransform(new AffineTransform());
            g2.setColor(backgroundColor);
            g2.fill(g2.getDeviceConfiguration().getBounds());
            g2.setTransform(old);
        }
        for (final Consumer<Graphics2D> call : recorded) {
            call.accept(g2);
        }
        recorded.clear();
    }

    private void draw(final Consumer<Graphics2D> call) {
        if (g2 != null) {
            call.accept(g2);
        } else {
            recorded.add(call);
        }
    }

    @Override
    public void init(final int pageWidth, final int pageHeight, final Color background) {
        backgroundColor = background;
    }

    @Override
    public void drawClip(final GraphicsState gs, final Shape currentShape, final boolean hasClip) {
        final Area area = gs.getClippingShape() == null ? null : (Area) gs.getClippingShape().clone();
        draw(g -> {
            clip = area;
            g.setClip(softClip ? null : area);
        });
    }

    @Override
    public void drawShape(final PdfShape shape, final GraphicsState gs, final int cmd) {
        final Shape s = shape.getShape();
        final int type = gs.getFillType();
        final Paint fill = (type & 2) == 2 ? paintOf(gs.nonstrokeColorSpace.getColor()) : null;
        final Paint stroke = (type & 1) == 1 ? paintOf(gs.strokeColorSpace.getColor()) : null;
        final float fillAlpha = gs.getAlpha(2);
        final float strokeAlpha = gs.getAlpha(1);
        final int blend = gs.getBlendMode();
        final BasicStroke bs = (BasicStroke) gs.getStroke();
        final float width = gs.getOutputLineWidth();
        draw(g -> {
            if (fill != null) {
                paintArea(g, s, fill, fillAlpha, blend);
            }
            if (stroke != null) {
                final BasicStroke pageStroke = new BasicStroke(Math.max(width, 1 / scale), bs.getEndCap(), bs.getLineJoin(),
                        bs.getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
                paintArea(g, pageStroke.createStrokedShape(s), stroke, strokeAlpha, blend);
            }
        });
    }

    /** The paint to fill with: a pattern paint as it is, a colour as an opaque colour. */
    private static Paint paintOf(final PdfPaint paint) {
        return paint.isPattern() || paint.isTexture() ? paint : new Color(paint.getRGB());
    }

    /** The composite of an alpha and a blend mode (name key; Normal and Compatible draw over). */
    private Composite composite(final float alpha, final int blend) {
        if (blend == NORMAL || blend == COMPATIBLE) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(alpha * groupAlpha));
        }
        return new BlendComposite(blend, clamp(alpha * groupAlpha));
    }

    /** Fills a shape, cut to the clip with smooth edges when soft clipping is on. */
    private void paintArea(final Graphics2D g, final Shape s, final Paint color, final float alpha, final int blend) {
        Shape target = s;
        if (softClip && clip != null) {
            final Area a = new Area(s);
            a.intersect(clip);
            target = a;
        }
        g.setComposite(composite(alpha, blend));
        g.setPaint(color);
        g.fill(target);
    }

    private static float clamp(final float alpha) {
        return Math.max(0, Math.min(1, alpha));
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached,
                         final String name, final int optionsApplied) {
        final float[][] m = gs.CTM;
        final AffineTransform at = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
        // the image's first row is the top of the unit square
        at.translate(0, 1);
        at.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
        final float alpha = gs.getAlpha(2);
        final int blend = gs.getBlendMode();
        // blend contexts read packed ARGB pixels
        final BufferedImage source = blend == NORMAL || blend == COMPATIBLE || image.getType() == BufferedImage.TYPE_INT_ARGB ? image
                : ImageTypeDetector.copyToArgb(image);
        draw(g -> {
            final Shape old = g.getClip();
            if (clip != null) {
                g.setClip(clip);
            }
            g.setComposite(composite(alpha, blend));
            g.drawImage(source, at, null);
            g.setClip(old);
        });
        return -1;
    }

    @Override
    public void drawText(final float[][] trm, final int textRise, final GlyphDrawable glyph, final Object t3Drawing, final int type,
                         final GraphicsState gs, final double[] glyphSize, final String unicode, final PdfFont font, final float simpleWidth) {
        if (glyph == null || glyph.getShape() == null || textDisabled) {
            return;
        }
        double glyphScale = font.fontMatrix[0];
        if (glyph.isScaled()) {
            glyphScale /= 100;
        }
        final AffineTransform at = new AffineTransform(trm[0][0], trm[0][1], trm[1][0], trm[1][1], trm[2][0], trm[2][1]);
        at.scale(glyphScale, glyphScale);
        final Shape outline = at.createTransformedShape(glyph.getShape());
        final int mode = gs.getTextRenderType();
        final Paint fill = (mode & 2) == 2 || (mode & 8) == 8 ? paintOf(gs.nonstrokeColorSpace.getColor()) : null;
        final Paint stroke = (mode & 1) == 1 ? paintOf(gs.strokeColorSpace.getColor()) : null;
        final int blend = gs.getBlendMode();
        final float fillAlpha = gs.getAlpha(2);
        final float strokeAlpha = gs.getAlpha(1);
        final float width = gs.getOutputLineWidth();
        if (t3Drawing instanceof GlyphDrawable && ((GlyphDrawable) t3Drawing).isColoured()) {
            // a Type 3 glyph that sets its own colours (d0) is painted as its procedure drew it
            if (fill != null || stroke != null) {
                final float pixels = (float) (scale * Math.sqrt(Math.abs(at.getDeterminant())));
                draw(g -> {
                    final AffineTransform old = g.getTransform();
                    final Shape oldClip = g.getClip();
                    if (clip != null) {
                        g.clip(clip);
                    }
                    g.setComposite(composite(fillAlpha, blend));
                    g.transform(at);
                    ((GlyphDrawable) t3Drawing).draw(0, g, pixels, false);
                    g.setTransform(old);
                    g.setClip(oldClip);
                });
            }
            return;
        }
        draw(g -> {
            if (fill != null) {
                paintArea(g, outline, fill, fillAlpha, blend);
            }
            if (stroke != null) {
                paintArea(g, new BasicStroke(Math.max(width, 1 / scale)).createStrokedShape(outline), stroke, strokeAlpha, blend);
            }
        });
    }

    /** Groups multiply the alpha of what they hold by their fill alpha. */
    @Override
    public void startGroup(final GraphicsState gs) {
        final float alpha = gs.getAlpha(2);
        draw(g -> {
            groupAlphas.push(groupAlpha);
            groupAlpha *= alpha;
        });
    }

    @Override
    public void endGroup(final GraphicsState gs) {
        draw(g -> groupAlpha = groupAlphas.pop());
    }

    @Override
    public void addGlyphRange(final int startGlyph, final String key, final int endGlyph) {
        // glyph ranges only concern fonts written as files
    }
}
