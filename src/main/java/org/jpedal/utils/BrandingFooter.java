package org.jpedal.utils;

/**
 * The branding element: a text and the product's logo.
 */
public final class BrandingFooter {

    private BrandingFooter() {
    }

    /** A div with the branding text (escaped) and the logo (a base64 PNG) titled with the product name. */
    public static CharSequence build(final String branding, final String productName, final String base64Png) {
        return new StringBuilder("<div id=\"branding\">").append(escape(branding))
                .append(" <img alt=\"").append(escape(productName)).append("\" title=\"").append(escape(productName))
                .append("\" src=\"data:image/png;base64,").append(base64Png).append("\"/></div>");
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
