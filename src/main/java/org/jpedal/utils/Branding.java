package org.jpedal.utils;

/**
 * The branding block added to a viewer's index.html.
 */
public final class Branding {

    private Branding() {
    }

    /** A fixed block in the corner of the page with the branding text, the product name and its logo (a base64 PNG). */
    public static String createBrandingHtml(final String branding, final String productName, final String base64Png) {
        return "<style>#branding{position:fixed;right:8px;bottom:8px;z-index:1000;font:12px sans-serif;"
                + "background:rgba(255,255,255,0.9);padding:4px 8px;border-radius:4px;}#branding img{height:20px;vertical-align:middle;}</style>\n"
                + BrandingFooter.build(branding, productName, base64Png);
    }
}
