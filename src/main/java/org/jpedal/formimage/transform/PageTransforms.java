package org.jpedal.formimage.transform;

import java.awt.geom.AffineTransform;

import org.jpedal.objects.PdfPageData;

/**
 * Transforms from PDF page space (y up) to the pixels of a page raster (y down).
 */
public final class PageTransforms {

    private PageTransforms() {
    }

    /**
     * The transform drawing a page at the given scale: the crop box fills the raster, turned by
     * the page rotation. For rotations 90, 180 and 270 the page renderer adds a translation of its
     * own for a crop box away from the origin; this transform is made to go with it.
     */
    public static AffineTransform createViewportTransform(final float scale, final int page, final PdfPageData pageData) {
        final float s = scale;
        final float cx = pageData.getCropX(page);
        final float cy = pageData.getCropY(page);
        final float cw = pageData.getCropWidth(page);
        final float ch = pageData.getCropHeight(page);
        switch (pageData.getRotation(page)) {
            case 90:
                return new AffineTransform(0, s, s, 0, 0, 0);
            case 180:
                return new AffineTransform(-s, 0, 0, s, s * (cw - cx), s * cy);
            case 270:
                return new AffineTransform(0, -s, -s, 0, s * (ch + pageData.getFullPageHeight(page) - pageData.getPageHeight(page)), s * cw);
            default:
                return new AffineTransform(s, 0, 0, -s, -s * cx, s * (cy + ch));
        }
    }
}
