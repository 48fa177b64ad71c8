package com.fenrevia.image.jpeg;

import com.fenrevia.image.ImageIoDecoder;
import com.fenrevia.image.convert.ImageConverter;
import com.fenrevia.image.jpeg2000.ColorSpaceConverter;
import com.fenrevia.image.tiff2.TiffReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes baseline and progressive JPEG images through the javax.imageio JPEG reader, and
 * lossless (SOF3) images with {@link JpegLosslessDecoder}.
 */
public class JpegDecoder extends ImageIoDecoder {

    /** Natural (row by row) position of each coefficient in zigzag order. */
    public static final byte[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    public JpegDecoder() {
        super("jpeg");
    }

    @Override
    public BufferedImage read(final byte[] data) throws Exception {
        return isLossless(data) ? new JpegLosslessDecoder().read(data) : super.read(data);
    }

    @Override
    public BufferedImage read(final File file) throws Exception {
        return read(Files.readAllBytes(file.toPath()));
    }

    @Override
    public Rectangle readDimension(final byte[] data) throws Exception {
        return isLossless(data) ? new JpegLosslessDecoder().readDimension(data) : super.readDimension(data);
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        return readDimension(Files.readAllBytes(file.toPath()));
    }

    /**
     * @return the JFIF thumbnail, else the JPEG thumbnail of the Exif data, else null
     */
    @Override
    public BufferedImage readEmbeddedThumbnail(final byte[] data) throws Exception {
        final BufferedImage jfif = isLossless(data) ? null : super.readEmbeddedThumbnail(data);
        if (jfif != null) {
            return jfif;
        }
        final int exif = findSegment(data, 0xE1, "Exif\0\0");
        if (exif < 0) {
            return null;
        }
        final int end = exif + 2 + ((data[exif + 2] & 0xFF) << 8 | data[exif + 3] & 0xFF);
        final List<BufferedImage> images = TiffReader.parse(Arrays.copyOfRange(data, exif + 10, Math.min(end, data.length))).getImages();
        return images.isEmpty() ? null : images.get(0);
    }

    @Override
    public BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return readEmbeddedThumbnail(Files.readAllBytes(file.toPath()));
    }

    /**
     * Decodes the JPEG as TYPE_INT_ARGB. Four-component (CMYK or YCCK) images are converted to RGB
     * with {@link ColorSpaceConverter}; Adobe-marked data is stored inverted, as Adobe writes it.
     *
     * @param data the whole JPEG file
     * @return the opaque ARGB image
     */
    public BufferedImage readAsArgb(final byte[] data) throws Exception {
        // lossless (SOF3) data, which ImageIO cannot read, has one or three components
        final Raster raster = isLossless(data) ? null : withReader(data, r -> r.readRaster(0, null));
        if (raster == null || raster.getNumBands() != 4) {
            return ImageConverter.toArgb(read(data));
        }
        // the colour transform of the Adobe APP14 segment, -1 if it has none
        final int adobe = findSegment(data, 0xEE, "Adobe");
        final int transform = adobe >= 0 && ((data[adobe + 2] & 0xFF) << 8 | data[adobe + 3] & 0xFF) >= 12 && adobe + 15 < data.length
                ? data[adobe + 15] & 0xFF : -1;
        final int w = raster.getWidth();
        final int h = raster.getHeight();
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final ColorSpaceConverter converter = new ColorSpaceConverter();
        final int[] px = new int[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, px);
                if (transform == 2) {
                    // YCCK: Y, Cb, Cr hold the inverted C, M, Y; K is stored inverted
                    final double cb = px[1] - 128;
                    final double cr = px[2] - 128;
                    final int c = clamp(px[0] + 1.402 * cr);
                    final int m = clamp(px[0] - 0.344136 * cb - 0.714136 * cr);
                    px[2] = clamp(px[0] + 1.772 * cb);
                    px[0] = c;
                    px[1] = m;
                    px[3] = 255 - px[3];
                } else if (transform == 0) {
                    for (int i = 0; i < 4; i++) {
                        px[i] = 255 - px[i];
                    }
                }
                image.setRGB(x, y, 0xFF000000 | converter.toRgb(px[0], px[1], px[2], px[3]));
            }
        }
        return image;
    }

    private static int clamp(final double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
    }

    /**
     * @return true if the frame of the JPEG is lossless (SOF3)
     */
    private static boolean isLossless(final byte[] data) {
        return findSegment(data, 0xC3, "") >= 0;
    }

    /**
     * Finds the first marker segment of a type, before the first scan or another frame header.
     *
     * @return the position of the segment's marker, -1 if there is none
     */
    private static int findSegment(final byte[] data, final int type, final String start) {
        int pos = 2;
        while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
            final int marker = data[pos + 1] & 0xFF;
            if (marker == type && matches(data, pos + 4, start)) {
                return pos;
            }
            if (marker == 0xDA || marker == 0xD9 || (type == 0xC3 && marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)) {
                return -1;
            }
            pos += 2 + ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF);
        }
        return -1;
    }

    private static boolean matches(final byte[] data, final int pos, final String start) {
        for (int i = 0; i < start.length(); i++) {
            if (pos + i >= data.length || data[pos + i] != start.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
