/*
 * Format options that select WebP output, with fixed defaults of quality 75 and lossy compression,
 * read through getters.
 */
package com.fenrevia.image.webp;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * WebP format options
 *
 */
public final class WebpOptions implements FormatProvider
{
    /**
     * This class has no setter, so each instance reports 75 and lossy.
     */
    private int quality = 75;
    private WebpCompression compression = WebpCompression.LOSSY;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.WEBP;
    }

    /**
     * @return the quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * @return the compression
     */
    public WebpCompression getCompression() {
        return compression;
    }
}
