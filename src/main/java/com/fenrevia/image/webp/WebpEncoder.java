package com.fenrevia.image.webp;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.encoder.format.FormatProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes lossy WebP images (VP8, with an ALPH chunk for transparency) through
 * {@link com.fenrevia.image.webp.encoder.WebpEncoder}.
 */
public class WebpEncoder extends ConverterBase implements ImageWriter {

    private WebpOptions options = new WebpOptions();

    /**
     * @param options WebpOptions, or null for the defaults
     */
    public WebpEncoder(final FormatProvider options) {
        if (options != null) {
            this.options = (WebpOptions) options;
        }
    }

    public WebpEncoder() {
    }

    /**
     * Encodes the image; the quality (0 to 100, higher is better) sets the VP8 quantizer index
     * (127 to 0).
     */
    @Override
    public void write(final BufferedImage image, final OutputStream outputStream) throws IOException {
        optimiseImage(image);
        final int quality = Math.max(0, Math.min(100, options.getQuality()));
        com.fenrevia.image.webp.encoder.WebpEncoder.encode(image, outputStream, (100 - quality) * 127 / 100);
    }
}
