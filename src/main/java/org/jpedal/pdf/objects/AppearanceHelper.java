package org.jpedal.pdf.objects;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.display.RenderSettings;
import org.jpedal.formimage.PdfStreamDecoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.ImageRenderer;
import org.jpedal.render.output.LinkRegion;

/**
 * The appearance streams of an annotation (/AP) and their drawing.
 */
public final class AppearanceHelper {

    private AppearanceHelper() {
    }

    /**
     * The appearance dictionaries of an annotation: [0] rollover (/R), [1] down (/D), [2] normal
     * (/N). An entry that is a dictionary of states gives the state named by /AS.
     */
    public static Object[] getAppearanceStreams(final PdfAnnotation annotation, final String cacheDir) {
        final PdfObject ap = annotation.getDict(4384); // AP
        final Object[] streams = new Object[3];
        if (ap != null) {
            final int[] keys = {34, 20, 30}; // R, D, N
            for (int i = 0; i < 3; i++) {
                PdfObject entry = ap.getDict(keys[i]);
                final String state = annotation.getName(4387); // AS
                if (entry != null && !entry.hasStream() && state != null) {
                    entry = entry.getDict(PdfObject.key(state));
                }
                streams[i] = entry;
            }
        }
        return streams;
    }

    /**
     * The appearance stream drawn at the given scale onto a transparent image of the annotation's
     * rectangle: the stream's bounding box, turned by its matrix, is fitted to the rectangle
     * (PDF 32000-1 12.5.5) and its content run through the content-stream decoder. x and y move
     * the drawing by that many pixels, rotation turns the image clockwise (90, 180 or 270). Null
     * when the annotation has no area or the stream no content.
     */
    public static BufferedImage renderForm(final PdfAnnotation annotation, final ObjectReader reader, final PdfObject appearance,
                                           final int subtype, final int x, final int y, final int rotation, final float scale) {
        final byte[] content = appearance.getBytes();
        return content == null ? null : draw(annotation, reader, x, y, rotation, scale, decoder -> {
            final float[] r = annotation.getFloatArray(573911876); // Rect
            final float x1 = Math.min(r[0], r[2]), y1 = Math.min(r[1], r[3]);
            final float w = Math.abs(r[2] - r[0]), h = Math.abs(r[3] - r[1]);
            final float[] bbox = appearance.getFloatArray(303185736); // BBox
            final float[] m = appearance.getFloatArray(1145198201); // Matrix
            final float[][] matrix = m == null || m.length < 6 ? new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}
                    : new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}};
            final Rectangle2D box = new Area(bbox == null || bbox.length < 4 ? new Rectangle2D.Float(0, 0, w, h)
                    : new Rectangle2D.Float(bbox[0], bbox[1], bbox[2] - bbox[0], bbox[3] - bbox[1])).createTransformedArea(
                    new AffineTransform(matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1])).getBounds2D();
            final float sx = box.getWidth() == 0 ? 1 : (float) (w / box.getWidth());
            final float sy = box.getHeight() == 0 ? 1 : (float) (h / box.getHeight());
            final float[][] fit = {{sx, 0, 0}, {0, sy, 0}, {(float) (x1 - box.getX() * sx), (float) (y1 - box.getY() * sy), 1}};
            decoder.getGraphicsState().CTM = ImageTypeDetector.multiply(matrix, fit);
            decoder.readResources(appearance.getDictionary(2004251818), true); // Resources
            decoder.decodeStream(content, false, false);
        });
    }

    /**
     * What painter draws through a content-stream decoder, in page space, onto a transparent
     * image of the annotation's rectangle at the given scale (see {@link #renderForm}); null when
     * the rectangle has no area or the image is left blank.
     */
    public static BufferedImage draw(final PdfAnnotation annotation, final ObjectReader reader, final int x, final int y, final int rotation,
                                     final float scale, final Consumer<PdfStreamDecoder> painter) {
        final float[] rect = annotation.getFloatArray(573911876); // Rect
        if (rect == null || rect.length < 4) {
            return null;
        }
        final float x1 = Math.min(rect[0], rect[2]), y1 = Math.min(rect[1], rect[3]);
        final float x2 = Math.max(rect[0], rect[2]), y2 = Math.max(rect[1], rect[3]);
        final int width = Math.round((x2 - x1) * scale), height = Math.round((y2 - y1) * scale);
        if (width <= 0 || height <= 0) {
            return null;
        }
        final int page = Math.max(1, annotation.getPageNumber());
        final PdfPageData pageData = new PdfPageData(page);
        pageData.setPage(page, new float[]{x1, y1, x2 - x1, y2 - y1}, new float[]{x1, y1, x2 - x1, y2 - y1}, 0);
        final ImageRenderer renderer = new ImageRenderer(page, false, 100, null);
        renderer.setScale(scale);
        final PdfStreamDecoder decoder = new PdfStreamDecoder(new PdfObjectReader(reader == null ? new ObjectReader(null, null) : reader,
                null, null, null));
        decoder.setObjectValue(-18, pageData);
        decoder.setObjectValue(-10, page);
        decoder.setRenderer(renderer);
        decoder.setScale(scale);
        painter.accept(decoder);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHints(RenderSettings.hints);
        g2.setTransform(new AffineTransform(scale, 0, 0, -scale, x - x1 * scale, y + y2 * scale));
        renderer.paint(g2);
        g2.dispose();
        if (rotation != 0) {
            image = LinkRegion.rotateImage(image, rotation);
        }
        return LinkRegion.isBlank(image) ? null : image;
    }
}
