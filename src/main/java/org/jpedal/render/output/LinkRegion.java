package org.jpedal.render.output;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.json.JsonText;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A link found in the text of a page (its URL and bounds), and helpers of the page output for
 * images, clips, JSON values and bookmarks.
 */
public final class LinkRegion {

    private final String url;
    private final Rectangle bounds;

    /** A link to url over bounds (page space). */
    public LinkRegion(final String url, final Rectangle bounds) {
        this.url = url;
        this.bounds = bounds;
    }

    /** The bounds in page space. */
    public Rectangle getBounds() {
        return bounds;
    }

    /** The URL. */
    public String getUrl() {
        return url;
    }

    /** True when every pixel of the image is fully transparent. */
    public static boolean isBlank(final BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The image turned clockwise by 90, 180 or 270 degrees (other angles give the image). */
    public static BufferedImage rotateImage(final BufferedImage image, final int degrees) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final boolean swap = degrees == 90 || degrees == 270;
        if (!swap && degrees != 180) {
            return image;
        }
        final BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int argb = image.getRGB(x, y);
                if (degrees == 90) {
                    out.setRGB(h - 1 - y, x, argb);
                } else if (degrees == 180) {
                    out.setRGB(w - 1 - x, h - 1 - y, argb);
                } else {
                    out.setRGB(y, w - 1 - x, argb);
                }
            }
        }
        return out;
    }

    /** True when the shape lies wholly inside the clip. */
    public static boolean isInsideClip(final Shape shape, final Area clip) {
        final Area outside = new Area(shape);
        outside.subtract(clip);
        return outside.isEmpty();
    }

    /** True when the bounds of the shape and of the clip meet. */
    public static boolean overlaps(final Shape shape, final Area clip) {
        return shape.getBounds2D().intersects(clip.getBounds2D());
    }

    /** True when the shape is a single rectangle. */
    public static boolean isSimple(final Shape shape) {
        if (shape instanceof java.awt.geom.Rectangle2D) {
            return true;
        }
        return new Area(shape).isRectangular();
    }

    /** A JSON string value without its quotes (null gives an empty value). */
    public static String escapeValue(final String value) {
        if (value == null) {
            return "";
        }
        final String quoted = JsonText.escape(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /** True when the outline document holds at least one bookmark. */
    public static boolean hasBookmarks(final Document outline) {
        return outline != null && outline.getDocumentElement() != null && hasElement(outline.getDocumentElement());
    }

    private static boolean hasElement(final Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the bookmarks as a JSON array of {"title", "page", "children"}, the page being its
     * position among the pages converted; the page is left out for a bookmark leading nowhere or
     * to a page not converted.
     */
    public static void appendBookmarks(final StringBuilder json, final Document outline, final AbstractPageOutput output) {
        appendChildren(json, outline.getDocumentElement(), output);
    }

    private static void appendChildren(final StringBuilder json, final Node parent, final AbstractPageOutput output) {
        json.append('[');
        boolean first = true;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                final Element e = (Element) n;
                json.append(first ? "" : ",").append("{\"title\":\"").append(escapeValue(e.getAttribute("title"))).append('"');
                final int page = e.getAttribute("page").isEmpty() ? -1 : output.findPageIndex(Integer.parseInt(e.getAttribute("page")));
                if (page > 0) {
                    json.append(",\"page\":").append(page);
                }
                json.append(",\"children\":");
                appendChildren(json, e, output);
                json.append('}');
                first = false;
            }
        }
        json.append(']');
    }

    /**
     * Works out where a rectangle of a page lands in the output: the unit square is placed by a
     * matrix (row vectors), made relative to the crop box with y down, turned by the page
     * rotation and scaled to pixels.
     */
    public static final class CoordinateCalculator {

        private final PdfPageData pageData;
        private final int page;
        private final boolean noRotate;
        private final AffineTransform toOutput = new AffineTransform();
        private Rectangle rect = new Rectangle();

        /** A calculator for a page; mode holds annotation flags (16: do not turn with the page). */
        public CoordinateCalculator(final PdfPageData pageData, final int mode, final int page) {
            this.pageData = pageData;
            this.page = page;
            this.noRotate = (mode & 16) == 16;
        }

        /** Applies an object's own matrix first (an identity leaves it as it is). */
        public void applyGS(final org.jpedal.pdf.objects.PdfAnnotation object) {
            final float[][] m = object.getMatrix();
            toOutput.concatenate(new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]));
        }

        /** Makes page space relative to the crop box, y down. */
        public void applyCropbox() {
            final AffineTransform t = new AffineTransform(1, 0, 0, -1, -pageData.getCropX(page),
                    pageData.getCropY(page) + pageData.getCropHeight(page));
            t.concatenate(toOutput);
            toOutput.setTransform(t);
        }

        /** Turns by the page rotation and scales to pixels. */
        public void adjustForRotation(final float scale) {
            final float w = pageData.getCropWidth(page);
            final float h = pageData.getCropHeight(page);
            final AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
            switch (noRotate ? 0 : pageData.getRotation(page)) {
                case 90:
                    t.concatenate(new AffineTransform(0, 1, -1, 0, h, 0));
                    break;
                case 180:
                    t.concatenate(new AffineTransform(-1, 0, 0, -1, w, h));
                    break;
                case 270:
                    t.concatenate(new AffineTransform(0, -1, 1, 0, 0, w));
                    break;
                default:
                    break;
            }
            t.concatenate(toOutput);
            toOutput.setTransform(t);
        }

        /** Places the unit square by the matrix and takes its bounds in pixels. */
        public void applyCTM(final float[][] matrix, final float scale) {
            final double[] corners = {0, 0, 1, 0, 0, 1, 1, 1};
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int i = 0; i < 8; i += 2) {
                final double x = corners[i] * matrix[0][0] + corners[i + 1] * matrix[1][0] + matrix[2][0];
                final double y = corners[i] * matrix[0][1] + corners[i + 1] * matrix[1][1] + matrix[2][1];
                final Point2D p = toOutput.transform(new Point2D.Double(x, y), null);
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
            rect = new Rectangle((int) Math.round(minX), (int) Math.round(minY),
                    (int) Math.round(maxX - minX), (int) Math.round(maxY - minY));
        }

        /** The rectangle in pixels: {x, y, width, height}. */
        public int[] getRectParams() {
            return new int[]{rect.x, rect.y, rect.width, rect.height};
        }
    }
}
