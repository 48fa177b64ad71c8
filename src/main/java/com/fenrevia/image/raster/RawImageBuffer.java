package com.fenrevia.image.raster;

import com.fenrevia.image.jpeg2000.ColorSpaceConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Lightweight in-memory pixel buffer holding raw image data as a byte array.
 * <p>
 * This can later be converted to a {@link BufferedImage} via {@link #getImage()}.
 */
public final class RawImageBuffer implements PixelWriter {

    private final byte[] data;
        private final int width;
        private final int height;

        public RawImageBuffer(final int width, final int height) {
            this.width = width;
            this.height = height;
            // 5 bytes per pixel: four colour channels (c0, c1, c2, c3) and alpha
            data = new byte[width * height * 5];
        }


        @Override
        public final void setPixel(int x, int y, int argb) {
        }

        @Override
        public final BufferedImage getImage() {

            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Pixels are written straight into the image's backing int array, so each value must
            // be packed ARGB as TYPE_INT_ARGB expects.
            final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

            int dOff = 0;

            // One converter is created per call and reused for every pixel.
            final ColorSpaceConverter colour4ByteChannel = new ColorSpaceConverter();

            int c0, c1, c2, c3;
            int argb;

            // Walks the data five bytes per pixel in row order, four colour bytes followed by
            // alpha; pixel i starts at offset i*5, e.g. pixel 3 at 15.
            for (int i = 0, len = width * height; i < len; i++) {

                c0 = data[dOff++] & 0xFF;
                c1 = data[dOff++] & 0xFF;
                c2 = data[dOff++] & 0xFF;
                c3 = data[dOff++] & 0xFF;

                // the four channels are converted to RGB, the fifth byte becomes alpha
                argb = colour4ByteChannel.toRgb(c0, c1, c2, c3) | (data[dOff++] & 0xFF) << 24;

                pixels[i] = argb;
            }

            return image;
        }

    @Override
    public final void setData(byte[] data) {
        // Copies data.length bytes from the start. Input longer than width*height*5 throws
        // IndexOutOfBoundsException, and shorter input leaves the remaining bytes as they were.
        System.arraycopy(data, 0, this.data, 0, data.length);
    }
}
