package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.attribute.standard.PageRanges;

/**
 * What to convert and how: text mode, scaling, page ranges, images, fonts, links, branding and
 * the password. Each value is read from the map given (keys "--name" or "name") or from the
 * system property "org.jpedal.pdf2html.name"; bad values are reported by {@link #getErrors()}.
 */
public class ConversionOptions {

    /** How text is written: SVG or image background, real text or shapes, selectable or not. */
    public enum TextMode {
        SVG_REALTEXT, SVG_SHAPETEXT_SELECTABLE, SVG_SHAPETEXT_NONSELECTABLE,
        IMAGE_REALTEXT, IMAGE_SHAPETEXT_SELECTABLE, IMAGE_SHAPETEXT_NONSELECTABLE
    }

    /** How the page size is chosen. */
    public enum ScalingMode {
        /** The default scale (1.5277778 pixels per point). */
        DEFAULT,
        /** A multiple of the default scale. */
        SCALE,
        /** Pages fit a width in pixels. */
        FITWIDTH,
        /** Pages fit a height in pixels. */
        FITHEIGHT,
        /** Pages fit a box of width by height pixels. */
        FITWIDTHHEIGHT
    }

    /** Font file formats written for the fonts embedded in the document. */
    public enum Font {
        TTF("truetype"), OTF("opentype");

        private final String format;

        Font(final String format) {
            this.format = format;
        }

        /** The file extension with its dot. */
        public String getExtension() {
            return '.' + name().toLowerCase();
        }

        /** The CSS font format name. */
        public String getFormat() {
            return format;
        }
    }

    /** The values read, for subclasses. */
    protected final OptionValues values;

    private final String password;
    private final boolean omitNameDir;
    private final PageRanges logicalPageRange, realPageRange;
    private final boolean useLegacyImageFileType;
    private final TextMode textMode;
    private final boolean defaultTextMode;
    private ScalingMode scalingMode = ScalingMode.DEFAULT;
    private float scaling = 1;
    private int fitWidth, fitHeight;
    private final boolean embedImagesAsBase64Stream, convertSpacesToNbsp, keepGlyfsSeparate, separateToWords;
    private final boolean disableLinkGeneration, compressImages, compressSVG, disableOutboundLinks;
    private final boolean disableSoftClipping, experimentalTextMode, preserveExtractionValues;
    private final float imageScale;
    private final String applyBranding, fontsToRasterizeInTextMode;
    private final Font[] includedFonts;

    /** Options from a map of values (null for none: system properties only). */
    public ConversionOptions(final Map<String, String> properties) {
        values = new OptionValues(properties);
        password = values.get("password");
        omitNameDir = values.getBoolean("omitNameDir", false);
        logicalPageRange = pageRange("logicalPageRange");
        realPageRange = pageRange("realPageRange");
        useLegacyImageFileType = values.getBoolean("useLegacyImageFileType", false);
        defaultTextMode = values.get("textMode") == null;
        textMode = values.getEnum("textMode", TextMode.class, TextMode.SVG_REALTEXT);
        readScaling(values.get("scaling"));
        embedImagesAsBase64Stream = values.getBoolean("embedImagesAsBase64Stream", false);
        convertSpacesToNbsp = values.getBoolean("convertSpacesToNbsp", false);
        keepGlyfsSeparate = values.getBoolean("keepGlyfsSeparate", false);
        separateToWords = values.getBoolean("separateToWords", false);
        disableLinkGeneration = values.getBoolean("disableLinkGeneration", false);
        compressImages = values.getBoolean("compressImages", false);
        compressSVG = values.getBoolean("compressSVG", false);
        imageScale = values.getFloat("imageScale", 1);
        applyBranding = values.getString("applyBranding", "");
        disableOutboundLinks = values.getBoolean("disableOutboundLinks", false);
        disableSoftClipping = values.getBoolean("disableSoftClipping", false);
        experimentalTextMode = values.getBoolean("experimentalTextMode", false);
        fontsToRasterizeInTextMode = values.getString("fontsToRasterizeInTextMode", "");
        preserveExtractionValues = values.getBoolean("preserveExtractionValues", false);
        final List<Font> fonts = new ArrayList<>();
        final String included = values.get("includedFonts");
        if (included != null && !included.isEmpty()) {
            for (final String name : included.split(",")) {
                try {
                    fonts.add(Font.valueOf(name.trim().toUpperCase()));
                } catch (final IllegalArgumentException e) {
                    values.error("includedFonts", name, "ttf or otf");
                }
            }
        }
        includedFonts = fonts.toArray(new Font[0]);
    }

    private PageRanges pageRange(final String name) {
        final String value = values.get(name);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new PageRanges(value);
        } catch (final IllegalArgumentException e) {
            values.error(name, value, "page numbers and ranges such as 1-3,5");
            return null;
        }
    }

    /** A number (a multiple of the default scale), "fitwidthN", "fitheightN" or "WxH". */
    private void readScaling(final String value) {
        if (value == null) {
            return;
        }
        final String v = value.trim().toLowerCase();
        try {
            if (v.startsWith("fitwidth")) {
                fitWidth = positive(v.substring(8));
                scalingMode = ScalingMode.FITWIDTH;
            } else if (v.startsWith("fitheight")) {
                fitHeight = positive(v.substring(9));
                scalingMode = ScalingMode.FITHEIGHT;
            } else if (v.contains("x")) {
                final String[] wh = v.split("x");
                if (wh.length != 2) {
                    throw new NumberFormatException(v);
                }
                fitWidth = positive(wh[0]);
                fitHeight = positive(wh[1]);
                scalingMode = ScalingMode.FITWIDTHHEIGHT;
            } else {
                scaling = Float.parseFloat(v);
                if (!(scaling > 0) || Float.isInfinite(scaling)) {
                    throw new NumberFormatException(v);
                }
                scalingMode = ScalingMode.SCALE;
            }
        } catch (final NumberFormatException e) {
            scalingMode = ScalingMode.DEFAULT;
            values.error("scaling", value, "a positive number, fitwidthN, fitheightN or WxH");
        }
    }

    private static int positive(final String s) {
        final int i = Integer.parseInt(s.trim());
        if (i <= 0) {
            throw new NumberFormatException(s);
        }
        return i;
    }

    /** The messages of the bad values given, one per line; empty when there are none. */
    public String getErrors() {
        return values.getErrors();
    }

    /** The password, or null. */
    public String getPassword() {
        return password;
    }

    /** True when output goes straight into the output folder, without a folder per document. */
    public boolean getOmitNameDir() {
        return omitNameDir;
    }

    /** The pages to convert by position (logical), or null. */
    public PageRanges getLogicalPageRange() {
        return logicalPageRange;
    }

    /** The pages to convert by page number, or null. */
    public PageRanges getRealPageRange() {
        return realPageRange;
    }

    /** True to write PNG images only. */
    public boolean getUseLegacyImageFileType() {
        return useLegacyImageFileType;
    }

    /** How text is written. */
    public TextMode getTextMode() {
        return textMode;
    }

    /** True when no text mode was given. */
    public boolean isDefaultTextMode() {
        return defaultTextMode;
    }

    /** How the page size is chosen. */
    public ScalingMode getScalingMode() {
        return scalingMode;
    }

    /** The multiple of the default scale (SCALE mode). */
    public float getScaling() {
        return scaling;
    }

    /** The width to fit in pixels (FITWIDTH mode). */
    public int getScalingFitWidth() {
        return fitWidth;
    }

    /** The height to fit in pixels (FITHEIGHT mode). */
    public int getScalingFitHeight() {
        return fitHeight;
    }

    /** The width and height to fit in pixels (FITWIDTHHEIGHT mode). */
    public int[] getScalingFitWidthHeight() {
        return new int[]{fitWidth, fitHeight};
    }

    /** True to put images into the pages as data URIs. */
    public boolean getEmbedImagesAsBase64Stream() {
        return embedImagesAsBase64Stream;
    }

    /** True to write spaces as non-breaking spaces. */
    public boolean getConvertSpacesToNbsp() {
        return convertSpacesToNbsp;
    }

    /** True to keep every glyph in its own text run. */
    public boolean getKeepGlyfsSeparate() {
        return keepGlyfsSeparate;
    }

    /** True to split text runs into words. */
    public boolean getSeparateToWords() {
        return separateToWords;
    }

    /** True to write no links. */
    public boolean getDisableLinkGeneration() {
        return disableLinkGeneration;
    }

    /** True to compress images more strongly. */
    public boolean getCompressImages() {
        return compressImages;
    }

    /** True to write SVG pages compressed (svgz). */
    public boolean getCompressSVG() {
        return compressSVG;
    }

    /** The resolution of rasters as a multiple of the page scale (at least 1). */
    public float getImageScale() {
        return imageScale;
    }

    /** The branding text to add to the viewer, empty for none. */
    public String getApplyBranding() {
        return applyBranding;
    }

    /** True to write no links to other sites. */
    public boolean getDisableOutboundLinks() {
        return disableOutboundLinks;
    }

    /** True to clip images without soft edges. */
    public boolean getDisableSoftClipping() {
        return disableSoftClipping;
    }

    /** True for the experimental text mode (always SVG real text). */
    public boolean getExperimentalTextMode() {
        return experimentalTextMode;
    }

    /** The font formats to write for embedded fonts (empty for none). */
    public Font[] getIncludedFonts() {
        return includedFonts.clone();
    }

    /** Names of fonts whose text is drawn as shapes, comma separated. */
    public String getFontsToRasterizeInTextMode() {
        return fontsToRasterizeInTextMode;
    }

    /** True to keep the text values as extracted, without remapping. */
    public boolean getPreserveExtractionValues() {
        return preserveExtractionValues;
    }
}
