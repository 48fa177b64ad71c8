/*
 * Resizes a BufferedImage to a requested width and height with a separable windowed-sinc filter of
 * radius 3, working directly on the raster's int or byte arrays. scale returns the input unchanged
 * for equal sizes, hands any side under 4 pixels to AffineTransformOp, and otherwise picks an int
 * or byte path by image type, first drawing binary and unlisted types into gray or ABGR copies.
 * buildWeights makes one WeightTable per axis. The weighted resize then filters each needed source
 * row horizontally once, caches it, and combines the cached rows vertically into each target row.
 * For non-premultiplied ARGB the source pixels are changed in place.
 */
package com.fenrevia.image.scale;

import com.fenrevia.image.ConverterBase;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

/**
 * A set of static methods which scale a BufferedImage.
 */
public final class ImageScaler extends ConverterBase {

    /**
     * Scales the given image to the new {@code width} and {@code height}.
     */
    public static BufferedImage scale(final BufferedImage reader, final int width, final int height) {

        // optimiseImage is inherited from ConverterBase and runs before any size, colour model or
        // type is read, so every value below comes from the image as it stands after that call.
        optimiseImage(reader);

        BufferedImage b;

        int[] srcPixels;
        int[] dstPixels;
        final int w = reader.getWidth();
        final int hh = reader.getHeight();
        final ColorModel cm = reader.getColorModel();
        final int components = cm.getNumComponents();

        // Equal sizes return the very same instance, not a copy, so a caller that later changes
        // the result also changes the input.
        if (width == w && height == hh) {
            return reader;
        }
        if (height < 4 || width < 4 || w < 4 || hh < 4) {
            // is the image dataset too small for this scaling method
            final AffineTransform at = AffineTransform.getScaleInstance((double) width / reader.getWidth(), (double) height / reader.getHeight());
            final AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
            // A TYPE_CUSTOM constant cannot be passed to the BufferedImage constructor, so the
            // destination reuses the source colour model and a compatible raster of the new size;
            // filter writes into that destination and returns it.
            final BufferedImage small = reader.getType() == BufferedImage.TYPE_CUSTOM
                    ? new BufferedImage(cm, reader.getRaster().createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null)
                    : new BufferedImage(width, height, reader.getType());
            return scaleOp.filter(reader, small);
        }

        // Each case chooses the raster layout to work on. Int types go through resizeIntPixels and
        // byte types through resizeBytePixels, and each result is allocated with the same type as
        // its source so its data buffer can be cast the same way.
        switch (reader.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                b = new BufferedImage(width, height, reader.getType());
                srcPixels = ((DataBufferInt) reader.getRaster().getDataBuffer()).getData();
                dstPixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();

                // For TYPE_INT_RGB the colour model has 3 components, so each int is split into
                // the bytes at shifts 16, 8 and 0, and the top byte is neither read nor written.
                resizeIntPixels(srcPixels, dstPixels, w, hh, width, height, components);
                break;

            case BufferedImage.TYPE_INT_BGR:
                b = new BufferedImage(width, height, reader.getType());
                srcPixels = ((DataBufferInt) reader.getRaster().getDataBuffer()).getData();
                dstPixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();

                // Same path as RGB; the channel order inside the int only has to agree between
                // extractChannel and mergeChannels, which use the same shifts.
                resizeIntPixels(srcPixels, dstPixels, w, hh, width, height, components);
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                b = new BufferedImage(width, height, reader.getType());

                resizeBytePixels(((DataBufferByte) reader.getRaster().getDataBuffer()).getData(),
                        ((DataBufferByte) b.getRaster().getDataBuffer()).getData(), w, hh, width, height, components);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                // Packed binary pixels cannot be addressed as one byte per pixel, so the image is
                // first drawn into an 8-bit gray copy at the source size; the result is
                // TYPE_BYTE_GRAY, not the binary type.
                final BufferedImage dest = new BufferedImage(reader.getWidth(), reader.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                final Graphics2D g = dest.createGraphics();
                g.drawImage(reader, 0, 0, null);
                g.dispose();
                b = new BufferedImage(width, height, dest.getType());

                // components is fixed at 1 because the gray copy stores one byte per pixel,
                // whatever the source colour model reported.
                resizeBytePixels(((DataBufferByte) dest.getRaster().getDataBuffer()).getData(),
                        ((DataBufferByte) b.getRaster().getDataBuffer()).getData(), w, hh, width, height, 1);
                break;

            case BufferedImage.TYPE_3BYTE_BGR:
                b = new BufferedImage(width, height, reader.getType());

                resizeBytePixels(((DataBufferByte) reader.getRaster().getDataBuffer()).getData(),
                        ((DataBufferByte) b.getRaster().getDataBuffer()).getData(), w, hh, width, height, components);
                break;

            case BufferedImage.TYPE_4BYTE_ABGR:
                b = new BufferedImage(width, height, reader.getType());

                resizeBytePixels(((DataBufferByte) reader.getRaster().getDataBuffer()).getData(),
                        ((DataBufferByte) b.getRaster().getDataBuffer()).getData(), w, hh, width, height, components);
                break;

            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                srcPixels = ((DataBufferInt) reader.getRaster().getDataBuffer()).getData();

                // For non-premultiplied ARGB, fully transparent black is rewritten as transparent white in the source raster
                // itself, so the caller's image changes too. Alpha stays 0, so filtering at edges
                // mixes in white rather than black.
                for (int n = 0; n < srcPixels.length; n++) {
                    if (reader.getType() == BufferedImage.TYPE_INT_ARGB && srcPixels[n] == 0x000000) {
                        srcPixels[n] = 0xFFFFFF;
                    }
                }

                b = new BufferedImage(width, height, reader.getType());

                dstPixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();

                // For these types components is 4, so alpha sits at shift 24 and is filtered like
                // any other channel; premultiplied images are filtered in their stored
                // premultiplied form.
                resizeIntPixels(srcPixels, dstPixels, w, hh, width, height, components);
                break;

            default:
                // Any other type is drawn into a 4BYTE_ABGR copy, so a single byte layout with 4
                // components covers it; the returned image is then ABGR rather than the source
                // type.
                final BufferedImage dest2 = new BufferedImage(reader.getWidth(), reader.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                final Graphics2D g2 = dest2.createGraphics();
                g2.drawImage(reader, 0, 0, null);
                g2.dispose();
                b = new BufferedImage(width, height, dest2.getType());

                resizeBytePixels(((DataBufferByte) dest2.getRaster().getDataBuffer()).getData(),
                        ((DataBufferByte) b.getRaster().getDataBuffer()).getData(), w, hh, width, height, 4);
        }

        return b;
    }

    /**
     * Weights are built once per axis, horizontal from source width to target width and vertical
     * from source height to target height, and are then shared by every row and column.
     */
    private static void resizeIntPixels(final int[] src, final int[] dst, final int w, final int h, final int vw, final int vh, final int components) {
        final WeightTable horizontalWeights = buildWeights(w, vw);
        final WeightTable verticalWeights = buildWeights(h, vh);
        resizeIntPixelsWeighted(src, dst, w, h, vw, vh, components, horizontalWeights, verticalWeights);
    }

    private static void resizeBytePixels(final byte[] src, final byte[] dst, final int w, final int h, final int vw, final int vh, final int components) {
        final WeightTable horizontalWeights = buildWeights(w, vw);
        final WeightTable verticalWeights = buildWeights(h, vh);
        resizeBytePixelsWeighted(src, dst, w, h, vw, vh, components, horizontalWeights, verticalWeights);
    }

    /**
     * Builds, for every destination index, its source indices and normalised weights. SCALE is
     * destination over source, filterScale is the kernel reach in source pixels and maxPixels is
     * the slot count per index. Example: 100 to 50 gives SCALE 0.5, filterScale 6 and maxPixels
     * 14; 50 to 100 gives SCALE 2, filterScale 6 and maxPixels 14.
     */
    private static WeightTable buildWeights(final int source, final int destination) {
        final float SCALE = (float) destination / (float) source;
        final int[] pixelCount = new int[destination];
        final float filterScale = SCALE < 1.0f ? 3f / SCALE : 3f * SCALE;
        final int maxPixels = (int) (filterScale * 2f + 2);
        final float[] tempWeights = new float[destination * maxPixels];
        final int[] indexWeights = new int[destination * maxPixels];

        // Shrinking stretches the kernel over more source pixels, so each output averages
        // everything it covers; enlarging keeps the fixed radius of 3 source pixels.
        if (SCALE < 1f) {
            accumulateScaledWeights(source, destination, SCALE, pixelCount, maxPixels, tempWeights, indexWeights, filterScale);
        } else {
            accumulateWeights(source, destination, SCALE, pixelCount, maxPixels, tempWeights, indexWeights);
        }

        return new WeightTable(pixelCount, indexWeights, tempWeights, maxPixels);
    }

    /**
     * Enlarging case: destination index x maps to source position x / SCALE and takes the source
     * pixels within 3 of it. Example: SCALE 2 and x = 1 give position 0.5 and i from -3 to 3. i =
     * -3 lies 3.5 away, gets weight 0 and is skipped, which leaves 6 taps.
     */
    private static void accumulateWeights(final int source, final int destination, final float SCALE, final int[] pixelCount, final int maxPixels,
            final float[] tempWeights, final int[] indexWeights) {
        for (int x = 0; x < destination; x++) {
            final int weightPos = x * maxPixels;

            final float widthOfPixels = x / SCALE;
            final int start = (int) Math.floor(widthOfPixels - 3f);
            final int end = (int) Math.ceil(widthOfPixels + 3f);

            for (int i = start; i < end; i++) {
                final float xxx = lanczos(widthOfPixels - i);

                if (xxx != 0f) {
                    int value;

                    // Indices off either edge are mirrored back into the image: i = -2 reads pixel
                    // 2, and for source 50, i = 51 reads 50 - 51 + 50 - 1 = 48.
                    if (i < 0) {
                        value = -i;

                    } else if (i >= source) {
                        value = source - i + source - 1;

                    } else {
                        value = i;
                    }

                    final int xx = pixelCount[x];
                    pixelCount[x]++;

                    indexWeights[weightPos + xx] = value;
                    // A mirrored index that is still outside 0..source-1 keeps its slot in the
                    // table but contributes weight 0.
                    tempWeights[weightPos + xx] = value < 0 || value >= source ? 0f : xxx;
                }
            }

            final int l = pixelCount[x];

            float totalWeight = 0f;

            for (int i = 0; i < l; i++) {
                totalWeight += tempWeights[weightPos + i];
            }

            // Dividing by the sum makes each destination's weights add up to 1, so a flat area
            // keeps its value; a zero sum leaves the weights unscaled instead of dividing by zero.
            if (totalWeight != 0f) {
                for (int i = 0; i < l; i++) {
                    tempWeights[weightPos + i] /= totalWeight;
                }
            }
        }
    }

    /**
     * Shrinking case: the kernel argument is multiplied by ww = 3 / ceil(filterScale), which
     * stretches the radius-3 kernel across filterScale source pixels. Example: 100 to 50 gives
     * filterScale 6 and ww 0.5. x = 10 maps to position 20 and i runs from 14 to 26, and only 15
     * to 25 lie less than 6 away and can get nonzero weight.
     */
    private static void accumulateScaledWeights(final int source, final int destination, final float SCALE, final int[] pixelCount, final int maxPixels,
            final float[] tempWeights, final int[] indexWeights, final float filterScale) {
        final double fs = Math.ceil(filterScale);
        final float ww = (float) (1.0 / (fs / 3.0));

        for (int x = 0; x < destination; x++) {
            final int weightPos = x * maxPixels;

            final float widthOfPixels = x / SCALE;
            final int start = (int) Math.floor(widthOfPixels - filterScale);
            final int end = (int) Math.ceil(widthOfPixels + filterScale);

            // Unlike the enlarging loop, end is included here, so each window tests one more
            // candidate.
            for (int i = start; i <= end; i++) {
                final float xxx = lanczos((widthOfPixels - i) * ww);

                if (xxx != 0f) {
                    int value;

                    if (i < 0) {
                        value = -i;

                    } else if (i >= source) {
                        value = source - i + source - 1;

                    } else {
                        value = i;
                    }

                    final int xx = pixelCount[x];
                    pixelCount[x]++;

                    indexWeights[weightPos + xx] = value;
                    tempWeights[weightPos + xx] = value < 0 || value >= source ? 0f : xxx;
                }
            }

            final int l = pixelCount[x];

            float totalWeight = 0f;

            for (int i = 0; i < l; i++) {
                totalWeight += tempWeights[weightPos + i];
            }

            if (totalWeight != 0f) {
                for (int i = 0; i < l; i++) {
                    tempWeights[weightPos + i] /= totalWeight;
                }
            }
        }
    }


    /**
     * Two-pass filter on packed ints. For each target row, the source rows it needs are filtered
     * horizontally into horizontalPass, indexed by source row, target x and channel. The vertical
     * weights then combine those rows per column into verticalPass, which is packed back into
     * ints. Source row k is read at k * width, so src must hold exactly width ints per row.
     */
    private static void resizeIntPixelsWeighted(final int[] src, final int[] pixels, final int width, final int height, final int targetWidth, final int targetHeight, final int components, final WeightTable hWeights, final WeightTable vWeights) {
        final int[] yRow = new int[width];
        final int[] xRow = new int[width];
        final int rowLength = targetWidth * components;

        // apply scaling
        final byte[] verticalPass = new byte[targetWidth * components];   // x, rgb
        // Holds a horizontally filtered copy of every source row at target width as clamped bytes;
        // for 1000 source rows, target width 200 and 3 components that is 600,000 bytes kept for
        // the whole call.
        final byte[] horizontalPass = new byte[height * targetWidth * components]; // source row, x, rgb

        final boolean[] cachedAlready = new boolean[height];

        for (int y = 0; y < targetHeight; y++) {
            final int pos = y * vWeights.perRow;
            final int pp = vWeights.counts[y];
            for (int xxx = 0; xxx < pp; xxx++) {
                final int k = vWeights.indices[pos + xxx];

                // each source row is filtered horizontally only once
                if (!cachedAlready[k]) {
                    cachedAlready[k] = true;

                    System.arraycopy(src, k * width, xRow, 0, width);

                    for (int rgb2 = 0; rgb2 < components; rgb2++) {
                        // Each channel is unpacked into yRow as 0..255 values before the
                        // horizontal weights are applied, so one channel is filtered at a time.
                        extractChannel(xRow, rgb2, yRow, components);

                        for (int x = 0; x < targetWidth; x++) {
                            final long[] arrayWeight = hWeights.weights;
                            int p = x * hWeights.perRow;
                            int ppp = hWeights.counts[x];

                            long total = 0;

                            while (ppp-- > 0) {
                                // Each product is at most 255 times a weight of about 1.1e12,
                                // about 2.8e14, so even 14 taps stay far below the long limit of
                                // about 9.2e18.
                                total += yRow[hWeights.indices[p]] * arrayWeight[p];
                                p++;
                            }

                            int indexOffset = (x * components + rgb2);
                            indexOffset += k * rowLength;
                            setPixel(total, horizontalPass, indexOffset);
                        }

                    }
                }
            }

            for (int x = 0; x < targetWidth; x++) {

                final int x2 = x * components;

                // The descending order has no effect, because each channel writes only its own
                // slot of verticalPass.
                for (int rgb2 = components - 1; rgb2 >= 0; rgb2--) {
                    long total = 0;
                    int x2p = pos;
                    int ppp = pp;
                    while (ppp-- > 0) {

                        final int index = vWeights.indices[x2p];
                        // & 0xFF reads the stored byte back as 0..255 instead of as a signed
                        // value.
                        final long value = horizontalPass[rgb2 + x2 + index * rowLength] & 0xFF;

                        final long[] arrayWeight = vWeights.weights;
                        total += value * arrayWeight[x2p++];

                    }
                    setPixel(total, verticalPass, rgb2 + x2); // x, rgb
                }
            }

            // Writes target row y of the int destination; verticalPass is then reused for the next
            // row.
            mergeChannels(verticalPass, pixels, y, targetWidth, components);
        }
    }

    /**
     * Byte variant of the same two passes: pixels are interleaved bytes, components per pixel, and
     * each finished row is copied out whole instead of packed into ints. Source row kk starts at
     * kk * width * components.
     */
    private static void resizeBytePixelsWeighted(final byte[] src, final byte[] pixels, final int width, final int height, final int targetWidth, final int targetHeight, final int components, final WeightTable hWeights, final WeightTable vWeights) {
        final int[] yRow = new int[width];
        final byte[] xRow = new byte[width * components];
        final int rowLength = targetWidth * components;

        // apply scaling
        final byte[] verticalPass = new byte[targetWidth * components];        // x, rgb
        final byte[] horizontalPass = new byte[height * targetWidth * components];   // source row, x, rgb

        final boolean[] cachedAlready = new boolean[height];

        for (int y = 0; y < targetHeight; y++) {
            final int pos = y * vWeights.perRow;
            final int pp = vWeights.counts[y];

            for (int xxx = 0; xxx < pp; xxx++) {

                final int kk = vWeights.indices[pos + xxx];

                // each source row is filtered horizontally only once
                if (!cachedAlready[kk]) {
                    cachedAlready[kk] = true;
                    // index is the start of source row kk inside horizontalPass, whose rows are
                    // each rowLength bytes long.
                    final int index = kk * rowLength;

                    System.arraycopy(src, kk * width * components, xRow, 0, xRow.length);

                    for (int rgb2 = 0; rgb2 < components; rgb2++) {
                        extractChannel(xRow, rgb2, yRow, components);

                        for (int x = 0; x < targetWidth; x++) {
                            final long[] arrayWeight = hWeights.weights;
                            int p = x * hWeights.perRow;
                            int ppp = hWeights.counts[x];

                            long total = 0;

                            while (ppp-- > 0) {
                                total += yRow[hWeights.indices[p]] * arrayWeight[p];
                                p++;
                            }

                            setPixel(total, horizontalPass, index + x * components + rgb2);
                        }
                    }
                }
            }

            for (int x = 0; x < targetWidth; x++) {

                final int x2 = x * components;

                for (int rgb2 = 0; rgb2 < components; rgb2++) {
                    long total = 0;
                    int x2p = pos;
                    int ppp = pp;
                    while (ppp-- > 0) {

                        final int index = vWeights.indices[x2p];
                        final long value = horizontalPass[rgb2 + x2 + index * rowLength] & 0xFF;

                        final long[] arrayWeight = vWeights.weights;
                        total += value * arrayWeight[x2p++];

                    }
                    setPixel(total, verticalPass, x2 + rgb2);
                }
            }

            placeRow(verticalPass, pixels, y, targetWidth, components);
        }
    }

    /**
     * Turns a fixed-point sum back into a byte at the index given by the third argument, clamping
     * to 0..255 because negative kernel lobes can push a sum below 0 or above 255. Example: 200
     * with a single weight of 0.5 is stored as 549755813887, and 200 × 549755813887 /
     * 1099511627775 truncates to 99.
     */
    private static void setPixel(final long total, final byte[] ttt, final int width) {
        // weights are fixed point values scaled by 2^40 - 1
        final long red = total / 1099511627775L;
        ttt[width] = (red < 0) ? 0 : (red > 255) ? (byte) 0xFF : (byte) red;
    }

    /**
     * Copies channel rgb2 of an interleaved byte row into yRow, stepping components bytes at a
     * time; the length of yRow sets how many pixels are read.
     */
    private static void extractChannel(final byte[] xRow, final int rgb2, final int[] yRow, final int components) {
        int position = rgb2;
        for (int k = 0; k < yRow.length; k++) {
            yRow[k] = xRow[position] & 0xFF;
            position += components;
        }
    }

    /**
     * Takes channel rgb2 from packed ints, counting from the most significant byte in use: with 4
     * components rgb2 = 0 is bits 24 to 31, and with 3 components it is bits 16 to 23.
     */
    private static void extractChannel(final int[] xRow, final int rgb2, final int[] yRow, final int components) {
        final int shiftValue = 8 * (components - rgb2 - 1);
        for (int k = 0; k < yRow.length; k++) {
            yRow[k] = (xRow[k] >> shiftValue) & 0xFF;
        }
    }

    /**
     * Inverse of the int extractChannel: byte rgb of each pixel goes back to shift 8 × (components
     * − rgb − 1), so with 3 components the top byte of every int is 0.
     */
    private static void mergeChannels(final byte[] verticalPass, final int[] targetPixels, final int yy, final int targetWidth, final int components) {
        //merge components into targetPixels[yy*targetWidth+x]
        for (int x = 0; x < targetWidth; x++) {
            int pixel = 0;
            for (int rgb = 0; rgb < components; rgb++) {
                pixel |= (verticalPass[rgb + (x * components)] & 0xFF) << (8 * (components - rgb - 1));
            }
            targetPixels[yy * targetWidth + x] = pixel;
        }
    }

    /**
     * Byte rows of the destination are contiguous, so the filtered row is copied in one block at
     * offset yy × targetWidth × components.
     */
    private static void placeRow(final byte[] verticalPass, final byte[] targetPixels, final int yy, final int targetWidth, final int components) {
        System.arraycopy(verticalPass, 0, targetPixels, (yy * targetWidth * components), targetWidth * components);
    }

    /**
     * Per-axis filter table: destination index d uses counts[d] entries starting at d × perRow in
     * both indices and weights.
     */
    static final class WeightTable {
        private final int[] counts;
        private final int[] indices;
        private final long[] weights;
        private final int perRow;

        private WeightTable(final int[] counts, final int[] indices, final float[] tempWeights, final int maxPixels) {
            this.counts = counts;
            this.indices = indices;
            this.weights = new long[tempWeights.length];
            this.perRow = maxPixels;

            for (int i = 0; i < this.weights.length; i++) {
                // The factor matches the divisor in setPixel, so a weight of 1.0 returns a channel
                // value unchanged apart from truncation.
                this.weights[i] = (long) (tempWeights[i] * 1.099511627775E12);
            }
        }
    }

    /**
     * Symmetric kernel of radius FILTER_GAIN: it is 1 at 0 and 0 from distance 3 outward, negative
     * between distances 1 and 2, and positive again between 2 and 3.
     */
    private static float lanczos(float xxx) {
        final float FILTER_GAIN = 3f;

        // The exact zero is handled first because the formula below divides by xxx squared.
        if (xxx == 0f) {
            return 1f;
        }

        if (xxx < 0f) {
            xxx = -xxx;
        }

        if (xxx < FILTER_GAIN) {
            final float piX = (float) Math.PI * xxx;
            return (float) (FILTER_GAIN * Math.sin(piX) * Math.sin(piX / 3.0) / (9.869605f * xxx * xxx));
        }
        return 0f;
    }
}
