package org.jpedal.render.output.html;

import java.util.Map;

import org.jpedal.render.output.ConversionOptions;

/**
 * The conversion options of HTML output: comments, inline SVG, overlay, minimum font size, form
 * tag and SVG pages as data URIs, on top of {@link ConversionOptions}.
 */
public class HTMLConversionOptions extends ConversionOptions {

    private final boolean disableComments, inlineSVG, overlay, embedSvgAsBase64Image;
    private final float minFontSize;
    private final String formTag;

    /** Options from a map of values (null for none: system properties only). */
    public HTMLConversionOptions(final Map<String, String> properties) {
        super(properties);
        disableComments = values.getBoolean("disableComments", false);
        inlineSVG = values.getBoolean("inlineSVG", false);
        overlay = values.getBoolean("overlay", false);
        final String min = values.get("minFontSize");
        minFontSize = min == null || "0".equals(min.trim()) ? 0 : values.getFloat("minFontSize", 0);
        formTag = values.getString("formTag", "<form>");
        embedSvgAsBase64Image = values.getBoolean("embedSvgAsBase64Image", false);
    }

    /** True to write no HTML comments. */
    public boolean getDisableComments() {
        return disableComments;
    }

    /** True to put the SVG of a page inside its HTML. */
    public boolean getInlineSVG() {
        return inlineSVG;
    }

    /** True to lay a transparent div over each page. */
    public boolean getOverlay() {
        return overlay;
    }

    /** The smallest font size in pixels (0 for none). */
    public float getMinFontSize() {
        return minFontSize;
    }

    /** The tag that opens the form in form output. */
    public String getFormTag() {
        return formTag;
    }

    /** True to put the SVG of a page into its HTML as a data URI. */
    public boolean getEmbedSvgAsBase64Image() {
        return embedSvgAsBase64Image;
    }
}
