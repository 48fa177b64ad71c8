package com.fenrevia.image.png.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * PNG output options; compression defaults to ZLIB_BETTER_COMPRESSION and colour-based
 * optimisation defaults to off.
 */
public class PngEncoderOptions implements FormatProvider {

    private PngCompressionFormat compressionFormat = PngCompressionFormat.ZLIB_BETTER_COMPRESSION;
    private boolean optimizeBasedOnColors;
    /**
     * Read once when the class loads, so setting the property later has no effect; only the exact
     * string "true" turns it on.
     */
    private static final boolean alwaysUseZlibSpeed = "true".equals(System.getProperty("ALWAYS_USE_ZLIB_SPEED"));

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PNG;
    }

    /**
     * Sets the compression format for this Png encoder.
     *
     * @param compressionFormat Compression format to save out images as
     */
    public void setCompressionFormat(final PngCompressionFormat compressionFormat) {
        // The value is stored even while ALWAYS_USE_ZLIB_SPEED is "true", but it is only returned
        // once that property is not set.
        this.compressionFormat = compressionFormat;
    }

    /**
     * Gets the Compression format for this Png encoder. When the system property
     * ALWAYS_USE_ZLIB_SPEED is "true", ZLIB_BETTER_SPEED is always returned.
     *
     * @return  The Compression format to be used when saving images as Png files.
     */
    public PngCompressionFormat getCompressionFormat(){
        return alwaysUseZlibSpeed? PngCompressionFormat.ZLIB_BETTER_SPEED : compressionFormat;
    }

    public boolean isOptimizeBasedOnColors() {
        return optimizeBasedOnColors;
    }

    public void setOptimizeBasedOnColors(boolean optimizeBasedOnColors) {
        this.optimizeBasedOnColors = optimizeBasedOnColors;
    }
}
