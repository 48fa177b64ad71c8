package org.jpedal.render.output;

import java.awt.Rectangle;

import org.jpedal.PdfDecoderInt;

/**
 * A link found in a page's text, placed in the output.
 */
public final class TextLink {

    private TextLink() {
    }

    /** Turns the page-space bounds of a text link into output pixels. */
    public static final class Builder {

        private final PdfDecoderInt decoder;
        private final Rectangle pageBounds;
        private final int page;
        private float ratio = 1;
        private float[][] placed;

        /** A link on page over bounds in page space. */
        public Builder(final PdfDecoderInt decoder, final Rectangle pageBounds, final int page) {
            this.decoder = decoder;
            this.pageBounds = pageBounds;
            this.page = page;
        }

        /** Places the bounds on the page as a matrix of the unit square. */
        public void transformBounds() {
            placed = new float[][]{{pageBounds.width, 0, 0}, {0, pageBounds.height, 0}, {pageBounds.x, pageBounds.y, 1}};
        }

        /** The pixels per page unit of the output. */
        public void setResizeRatio(final float ratio) {
            this.ratio = ratio;
        }

        /** The bounds in output pixels: {x, y, width, height}. */
        public int[] getBounds() {
            if (placed == null) {
                transformBounds();
            }
            final LinkRegion.CoordinateCalculator cc = new LinkRegion.CoordinateCalculator(decoder.getPdfPageData(), 0, page);
            cc.applyCropbox();
            cc.adjustForRotation(ratio);
            cc.applyCTM(placed, ratio);
            return cc.getRectParams();
        }
    }
}
