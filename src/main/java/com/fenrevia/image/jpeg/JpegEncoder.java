package com.fenrevia.image.jpeg;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.convert.ImageConverter;
import com.fenrevia.image.encoder.format.FormatProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes baseline JPEG images through the javax.imageio JPEG writer. Alpha is dropped; images
 * other than 8-bit gray, INT_RGB and 3BYTE_BGR are converted to RGB first.
 */
public class JpegEncoder extends ConverterBase implements ImageWriter {

    public JpegEncoder() {
    }

    /**
     * @param options encoder options (the writer's defaults are used)
     */
    public JpegEncoder(final FormatProvider options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream outputStream) throws IOException {
        optimiseImage(image);
        final int type = image.getType();
        final BufferedImage rgb = type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR
                || type == BufferedImage.TYPE_BYTE_GRAY ? image : ImageConverter.toRgb(image, null);
        if (!ImageIO.write(rgb, "jpeg", outputStream)) {
            throw new IOException("No JPEG writer");
        }
    }
}
