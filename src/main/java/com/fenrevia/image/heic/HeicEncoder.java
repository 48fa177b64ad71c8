package com.fenrevia.image.heic;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.raster.ByteArrayOutputBuffer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Constructs an HEIC encoder which can convert BufferedImages to HEIC images.
 */
public class HeicEncoder extends ConverterBase implements ImageWriter {

    private HeicEncoderOptions options = new HeicEncoderOptions();

    /**
     * Constructs a HEIC Encoder
     * @param encoderOptions an encoder options or null for default encoder
     */
    public HeicEncoder(final FormatProvider encoderOptions) {
        if (encoderOptions != null) {
            // Any non-HEIC FormatProvider throws ClassCastException here; null keeps the default
            // options.
            options = (HeicEncoderOptions) encoderOptions;
        }
    }

    public HeicEncoder() {}

    public HeicEncoderOptions getEncoderOptions() {
        return options;
    }

    public void setEncoderOptions(final HeicEncoderOptions options) {
        this.options = options;
    }

    /**
     * Writes the bufferedImage to output stream as HEIC image.
     * @param bufferedImage Source image for conversion
     * @param out the output stream that the converted image will be written to.
     * @exception IOException if error occurs during the encode
     */
    @Override
    public void write(final BufferedImage bufferedImage, final OutputStream out) throws IOException {
        // The whole image is encoded into memory first, so nothing reaches out if encoding throws.
        final BufferedImage image = ImageTypeDetector.prepareImage(bufferedImage);
        final ByteArrayOutputBuffer output = new ByteArrayOutputBuffer();

        ImageTypeDetector.encode(image, output);
        // Copies only the first count bytes, the part of the buffer actually written.
        out.write(output.buffer, 0, output.count);
    }
}
