/*
 * Encodes a BufferedImage as an uncompressed BMP with a 14-byte file header and a 40-byte info
 * header. write first tries to reduce the image to a palette. If it finds few enough distinct
 * colours, it builds a 1-, 4- or 8-bit indexed image; otherwise it keeps the source. The resulting
 * image type fixes the bit depth, row stride, header fields and optional colour table, and picks
 * one of the row writers, each of which emits rows bottom-up, padded to four bytes. The
 * little-endian helpers writeShort and writeInt serve every header field, and the header must be
 * complete before the palette and pixel rows follow.
 */
package com.fenrevia.image.bmp;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.bmp.encoder.BmpFormatProvider;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.png.quantize.BitWriter;
import com.fenrevia.image.raster.BitReader;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps no pixel state between calls: write builds everything in locals, so only encoderOptions
 * persists across calls.
 */
public class BmpEncoder extends ConverterBase implements ImageWriter {

    /**
     * Starts as a fresh provider, so the field is non-null unless a constructor replaces it.
     */
    private BmpFormatProvider encoderOptions = new BmpFormatProvider();

    /**
     * A null argument keeps the default provider; any FormatProvider that is not a
     * BmpFormatProvider fails the cast with a ClassCastException.
     */
    public BmpEncoder(final FormatProvider options) {
        if (options != null) {
            encoderOptions = (BmpFormatProvider) options;
        }
    }

    public BmpEncoder() {
    }

    /**
     * Returns the provider instance held in the field, so changes made through it affect this
     * encoder.
     */
    public BmpFormatProvider getEncoderOptions() {
        return encoderOptions;
    }

    /**
     * The palette attempt runs first because its result decides every header field. The stream
     * then receives the file header, the info header, an optional colour table and the pixel rows,
     * in that order.
     */
    @Override
    public void write(final BufferedImage image, final OutputStream stream) throws IOException {
        // Later steps read rawImage, which may be replaced twice: first by the palette image, then
        // by an 8-bit redraw.
        BufferedImage rawImage = ImageTypeDetector.toCompatibleImage(image);
        final int width = rawImage.getWidth();
        final int height = rawImage.getHeight();
        final int numColorComponents;
        final ColorModel cm = rawImage.getColorModel();
        // Alpha counts as a component, so 4 means the source carries alpha. This decides the byte
        // layout read below and whether the palette keeps alpha.
        numColorComponents = cm.getNumComponents();
        BufferedImage coloredImage;
        // Try to reduce the image to an indexed palette of fewer than 255 colours
        quantize:
        {
            // offset walks byteData across all pixels; alpha stays 255 for 3-byte sources, so
            // their colours carry an opaque top byte.
            int offset = 0;
            int alpha = 255;

            int color;
            // k is the number of distinct colours collected in rgb so far; pixelIndex is the next
            // slot in imageData, which receives one palette index per pixel.
            int k = 0;
            int pixelIndex = 0;

            final int size = width * height;
            final int[] rgb = new int[256];
            final byte[] imageData = new byte[size];

            switch (rawImage.getType()) {
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_ARGB_PRE:
                case BufferedImage.TYPE_INT_BGR:
                    final int[] intData = ((DataBufferInt) rawImage.getRaster().getDataBuffer()).getData();

                    for (int i = 0; i < size; i++) {
                        color = intData[i];
                        if (rawImage.getType() == BufferedImage.TYPE_INT_BGR) {
                            // stored as 0x00BBGGRR; the palette holds 0xRRGGBB
                            color = (color & 0xFF) << 16 | color & 0xFF00 | color >> 16 & 0xFF;
                        }

                        // The limit is tested before the lookup, so once 255 distinct colours are
                        // collected, the next pixel ends quantisation even if its colour is
                        // already in the table.
                        if ((k < 255)) {
                            boolean colorNotFound = true;

                            // Linear search, so each pixel costs up to k comparisons, at most 255.
                            for (int n = 0; n < k; n++) {
                                if ((rgb[n] == color)) {
                                    colorNotFound = false;
                                    imageData[pixelIndex++] = (byte) n;
                                    break;
                                }
                            }

                            if (colorNotFound) {
                                rgb[k] = color;
                                imageData[pixelIndex++] = (byte) k;
                                k++;
                            }
                        } else {
                            // Leaving the labelled block with null makes the rest of write use the
                            // unquantised image.
                            coloredImage = null;
                            break quantize;
                        }
                    }
                    break;
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                    final byte[] byteData = ((DataBufferByte) rawImage.getRaster().getDataBuffer()).getData();

                    for (int i = 0; i < size; i++) {
                        // TYPE_4BYTE_ABGR stores A,B,G,R for each pixel, so alpha is read first
                        // and the next three bytes are blue, green and red.
                        if ((numColorComponents == 4)) {
                            alpha = byteData[offset++] & 255;
                        }

                        // Packs the pixel into 0xAARRGGBB with blue in bits 0–7, green in 8–15 and
                        // red in 16–23. Example: bytes FF,10,20,30 give 0xFF302010.
                        color = (byteData[offset++] & 255) | ((byteData[offset++] & 255) << 8) | ((byteData[offset++] & 255) << 16) | (alpha << 24);

                        if ((k < 255)) {
                            boolean colorNotFound = true;

                            for (int n = 0; n < k; n++) {
                                if ((rgb[n] == color)) {
                                    colorNotFound = false;
                                    imageData[pixelIndex++] = (byte) n;
                                    break;
                                }
                            }

                            if (colorNotFound) {
                                rgb[k] = color;
                                imageData[pixelIndex++] = (byte) k;
                                k++;
                            }
                        } else {
                            coloredImage = null;
                            break quantize;
                        }
                    }
                    break;
                // Any other layout skips quantisation and is encoded as it stands.
                default:
                    coloredImage = null;
                    break quantize;
            }

            // Optimise the ColorMap as much as possible
            int[] colorMap = new int[k];
            // Trims the table to exactly the k colours found.
            System.arraycopy(rgb, 0, colorMap, 0, k);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            BitWriter encoder = new BitWriter(os);
            int bitDepth;
            int rgb_length = k;

            // Example: 2 colours give 1 bit, 10 colours give 4 bits and 40 colours give 8 bits; an
            // empty image (k = 0) falls to the default and gets 4 bits.
            switch (rgb_length){
                case 1:
                case 2:
                    bitDepth = 1;
                    break;
                default:
                    bitDepth = rgb_length > 16 ? 8 : 4;
            }

            // The palette arrays span all 2^bitDepth values a pixel field can hold; unused entries
            // stay zero.
            int maxEntrySize = (1 << bitDepth);
            // Counts the bits needed to end a row on a byte boundary, where a result of 8 means
            // none. Example: width 5 at 4 bits uses 20 bits, so 4 pad bits give 3 bytes per row;
            // at 8 bits the result is always 8.
            int rowPadding = 8 - (width * bitDepth) % 8;
            int i = 0;

            // Each packed row starts on a byte boundary, as rows of the target raster do, so the
            // bytes can be copied straight into it below.
            for (int row = 0; row < height; row++) {
                for (int y = 0; y < width; y++) {
                    encoder.writeBits((imageData[i++]), bitDepth);
                }
                if ((rowPadding != 8)) {
                    encoder.writeBits(0, rowPadding);
                }
            }

            encoder.padToByte();

            byte[] red = new byte[maxEntrySize];
            byte[] green = new byte[maxEntrySize];
            byte[] blue = new byte[maxEntrySize];
            byte[] alpha2 = new byte[maxEntrySize];

            for (int m = 0; m < rgb_length; m++) {
                final int col = colorMap[m];
                // >>> keeps the alpha byte unsigned; when the source has no alpha, the
                // five-argument constructor below ignores alpha2.
                alpha2[m] = (byte) (col >>> 24);
                red[m] = (byte) (col >> 16);
                green[m] = (byte) (col >> 8);
                blue[m] = (byte) col;
            }

            IndexColorModel cmodel;
            if (numColorComponents == 4) {
                cmodel = new IndexColorModel(bitDepth, maxEntrySize, red, green, blue, alpha2);
            } else {
                cmodel = new IndexColorModel(bitDepth, maxEntrySize, red, green, blue);
            }

            // TYPE_BYTE_BINARY takes the 1- and 4-bit models and packs several pixels per byte; 8
            // bits needs TYPE_BYTE_INDEXED.
            if (bitDepth <= 4) {
                coloredImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cmodel);
            } else {
                coloredImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cmodel);
            }

            byte[] targetPixels = ((DataBufferByte) coloredImage.getRaster().getDataBuffer()).getData();
            byte[] sourcePixels = os.toByteArray();
            // Copies exactly the raster's length; the packed stream and the raster use the same
            // byte-aligned rows, so their sizes line up.
            System.arraycopy(sourcePixels, 0, targetPixels, 0, targetPixels.length);
        }

        // coloredImage is null on every early exit from the block, which keeps the original image.
        if (coloredImage != null) {
            rawImage = coloredImage;
        }

        // Get BMP metadata
        int colorMapSize = 0;
        int depth;
        // For TYPE_BYTE_BINARY the depth comes from the colour model, which is 1 or 4 after
        // quantisation but may differ for a binary source.
        switch (rawImage.getType()) {
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_GRAY:
                depth = 8;
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
                depth = 32;
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                depth = rawImage.getColorModel().getPixelSize();
                break;
            default:
                depth = 24;
                break;
        }

        // create image if other type
        if (depth == 2 || depth == 3 || depth == 5 || depth == 6 || depth == 7) {
            // The redraw uses TYPE_BYTE_INDEXED's default palette and resets depth to 8, so the
            // header, colour table and writer all agree.
            final BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
            newImg.getGraphics().drawImage(rawImage, 0, 0, null);
            rawImage = newImg;
            depth = 8;
        }

        // Number of bytes in each row
        final int rowStride = (((width * depth) + 31) / 32) << 2;
        // rowStride rounds each row up to a multiple of 32 bits. Example: width 5 at 24 bits is
        // 120 bits, giving 16 bytes (15 data plus 1 pad); at 4 bits it is 20 bits, giving 4 bytes.
        // imageSize includes that padding.
        final int imageSize = rowStride * height;

        /*
         * Write header
         */
        // Header
        // Magic number "BM"
        writeShort(stream, 19778);

        // Offset to where the actual bitmap bits start.
        int dataOffset = 54;
        // Only these three types carry a colour table, holding 2^depth entries of 4 bytes each: 8
        // bits gives 1024 bytes and a pixel offset of 1078, 4 bits gives 64 and 118, and 1 bit
        // gives 8 and 62.
        if (rawImage.getType() == BufferedImage.TYPE_BYTE_INDEXED || rawImage.getType() == BufferedImage.TYPE_BYTE_BINARY || rawImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            colorMapSize = (1 << depth) * 4;
            dataOffset = 54 + colorMapSize;
        }

        // Total file size
        writeInt(stream, 14 + 40 + colorMapSize + imageSize);

        // Empty reserved fields
        writeInt(stream, 0);

        // Pixel data starts right after both headers and any colour table.
        writeInt(stream, dataOffset);

        // Size of DIB #
        writeInt(stream, 40);

        // Fill in the DIB header
        // Image Width #
        writeInt(stream, width);

        // Image Height #
        writeInt(stream, height);

        // Number of planes #
        writeShort(stream, 1);

        // bits per pixel #
        writeShort(stream, depth);

        // No compression #
        writeInt(stream, 0);

        // Size of the image in bytes #
        writeInt(stream, imageSize);

        // X pixels per meter #
        writeInt(stream, 0);

        // Y pixels per meter #
        writeInt(stream, 0);

        // color table size #
        writeInt(stream, (colorMapSize > 0) ? (1 << depth) : 0);

        // important color count, 0 - all important #
        writeInt(stream, (colorMapSize > 0) ? (1 << depth) : 0);

        // Write the color table if this is an indexed image
        if (colorMapSize > 0) {
            // Must directly follow the 54 header bytes, since dataOffset assumes nothing else lies
            // before the pixels.
            writePalette(rawImage, stream);

        }

        // Each case matches a writer to the buffer layout. Because the header height is positive,
        // rows are stored bottom-up and every writer loops y downward. 24-bit writers pad to
        // rowStride; 32-bit ones need no padding, as 4 bytes per pixel is already aligned.
        switch (rawImage.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                // TYPE_INT_RGB holds 0x00RRGGBB, and this writer emits the low byte first, giving
                // blue, green, red.
                writeIntBgrRows(rawImage, stream, rowStride);
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_ARGB:
                writeIntBgraRows(rawImage, stream);
                break;
            case BufferedImage.TYPE_INT_BGR:
                // TYPE_INT_BGR holds 0x00BBGGRR, and this writer emits bits 16–23 first, again
                // giving blue, green, red.
                writeIntRgbRows(rawImage, stream, rowStride);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                writeBgrBytes(rawImage, stream, rowStride);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                writeBgraBytes(rawImage, stream);
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_GRAY:
                writeIndexed8Rows(rawImage, stream, rowStride);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                writePackedPixels(rawImage, depth, stream);
                break;
            default:
                // Remaining types were given depth 24 above, so they are redrawn into 3-byte BGR
                // and written with that same rowStride.
                final int w = rawImage.getWidth();
                final int h = rawImage.getHeight();
                final BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                b.getGraphics().drawImage(rawImage, 0, 0, null);
                writeBgrBytes(b, stream, rowStride);
                break;
        }
    }

    /**
     * Writes one 4-byte entry per palette slot: blue, green, red, then a fourth byte. Indexed and
     * binary images take entries from their IndexColorModel and put each entry's alpha in the
     * fourth byte. Grey images get a 256-step ramp in which index i maps to grey level i.
     */
    private static void writePalette(final BufferedImage image, final OutputStream stream) throws IOException {
        int type = image.getType();
        switch (type) {
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_BINARY:
                final IndexColorModel icm = (IndexColorModel) image.getColorModel();
                // getMapSize sets the entry count; for quantised images this equals 2^depth, the
                // count the header declares.
                final byte[] rPal = new byte[icm.getMapSize()];
                final byte[] gPal = new byte[icm.getMapSize()];
                final byte[] bPal = new byte[icm.getMapSize()];
                final byte[] aPal = new byte[icm.getMapSize()];
                icm.getReds(rPal);
                icm.getGreens(gPal);
                icm.getBlues(bPal);
                icm.getAlphas(aPal);
                for (int i = 0; i < rPal.length; i++) {
                    // write out palette... BMP is BGR
                    stream.write(new byte[]{bPal[i], gPal[i], rPal[i], aPal[i]});
                }
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                for (int i = 0; i < 256; i++) { // write out palette
                    stream.write(new byte[]{(byte) i, (byte) i, (byte) i, (byte) 255});
                }
                break;

            default:
                for (int i = 0; i < 256; i++) { // write out palette
                    stream.write(new byte[]{(byte) i, (byte) i, (byte) i, (byte) 255});
                }
        }
    }

    /**
     * Copies pixels of depth bits each, bottom row first, re-padding each row from the raster's
     * byte alignment to 4-byte alignment. Example: width 5 at 4 bits reads 3-byte source rows and
     * writes 20 pixel bits plus 12 zero bits, one 4-byte row.
     */
    private static void writePackedPixels(final BufferedImage image, final int depth, final OutputStream stream) {
        final byte[] sourcePixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int rowBits = w * depth;
        // Padding is the stride in bits minus the bits in use; it is 0 when rowBits is already a
        // multiple of 32.
        final int padBits = (((rowBits + 31) / 32) << 2) * 8 - rowBits;

        final BitReader reader = new BitReader(sourcePixels);
        final BitWriter writer = new BitWriter(stream);
        final int rowBytes = (w * depth + 7) / 8;

        for (int y = h - 1; y >= 0; y--) {
            // rowBytes is the length of one source row, so y * rowBytes is the byte position where
            // source row y begins.
            reader.seek(y * rowBytes);
            for (int x = 0; x < w; x++) {
                writer.writeBits(reader.readBits(depth), depth);
            }
            for (int i = 0; i < padBits; i++) {
                writer.writeBits(0, 1);
            }
        }

        writer.padToByte();
    }

    /**
     * Writes one byte per pixel, bottom row first, then rowStride minus width zero bytes. Example:
     * width 5 gives a stride of 8 and 3 pad bytes.
     */
    private static void writeIndexed8Rows(final BufferedImage image, final OutputStream stream, final int rowStride) throws IOException {
        final byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int padBytes = rowStride - image.getWidth();
        int start = 0;

        for (int y = image.getHeight() - 1; y >= 0; y--) {
            // Source rows are addressed as width bytes each, with no padding between them.
            start = y * image.getWidth();
            for (int x = 0; x < image.getWidth(); x++) {
                stream.write(pixels[start++] & 0xFF);
            }
            for (int i = 0; i < padBytes; i++) {
                stream.write(0);
            }
        }
    }

    /**
     * TYPE_3BYTE_BGR already stores blue, green, red, the order BMP uses, so bytes are copied
     * unchanged. The clamp keeps padBytes at zero or above. Example: width 5 writes 15 bytes, then
     * 1 pad byte.
     */
    private static void writeBgrBytes(final BufferedImage image, final OutputStream stream, final int rowStride) throws IOException {
        final byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int padBytes = rowStride - 3 * image.getWidth() > 0 ? rowStride - 3 * image.getWidth() : 0;
        int start = 0;

        for (int y = image.getHeight() - 1; y >= 0; y--) {
            start = 3 * y * image.getWidth();

            for (int x = 0; x < image.getWidth(); x++) {
                stream.write(pixels[start++] & 0xFF);
                stream.write(pixels[start++] & 0xFF);
                stream.write(pixels[start++] & 0xFF);
            }

            for (int i = 0; i < padBytes; i++) {
                stream.write(0);
            }
        }
    }

    /**
     * TYPE_4BYTE_ABGR stores A,B,G,R, so each pixel is emitted as bytes 1, 2 and 3, then byte 0,
     * giving B,G,R,A. Rows are 4w bytes, already a multiple of four, so no padding follows.
     */
    private static void writeBgraBytes(final BufferedImage image, final OutputStream stream) throws IOException {
        final byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int w = image.getWidth();
        final int h = image.getHeight();
        int index;

        for (int y = h - 1; y >= 0; y--) {
            index = y * w * 4;
            for (int x = 0; x < w; x++) {
                stream.write(pixels[index + 1] & 0xFF);
                stream.write(pixels[index + 2] & 0xFF);
                stream.write(pixels[index + 3] & 0xFF);
                stream.write(pixels[index] & 0xFF);
                index += 4;
            }
        }
    }

    /**
     * Emits bits 16–23, 8–15 and 0–7 of each int; for the 0x00BBGGRR layout it receives, that is
     * blue, green, red.
     */
    private static void writeIntRgbRows(final BufferedImage image, final OutputStream stream, final int rowStride) throws IOException {
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int padBytes = rowStride - 3 * image.getWidth() > 0 ? rowStride - 3 * image.getWidth() : 0;
        int start = 0;

        for (int y = image.getHeight() - 1; y >= 0; y--) {
            start = y * image.getWidth();
            for (int x = 0; x < image.getWidth(); x++) {
                final int pixel = pixels[start++];
                stream.write((pixel >> 16) & 0xFF);
                stream.write((pixel >> 8) & 0xFF);
                stream.write(pixel & 0xFF);
            }
            for (int i = 0; i < padBytes; i++) {
                stream.write(0);
            }
        }
    }

    /**
     * Emits bits 0–7, 8–15 and 16–23 of each int; for the 0x00RRGGBB layout it receives, that is
     * blue, green, red.
     */
    private static void writeIntBgrRows(final BufferedImage image, final OutputStream stream, final int rowStride) throws IOException {
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int padBytes = rowStride - 3 * image.getWidth() > 0 ? rowStride - 3 * image.getWidth() : 0;
        int start = 0;

        for (int y = image.getHeight() - 1; y >= 0; y--) {
            start = y * image.getWidth();
            for (int x = 0; x < image.getWidth(); x++) {
                final int pixel = pixels[start++];
                stream.write(pixel & 0xFF);
                stream.write((pixel >> 8) & 0xFF);
                stream.write((pixel >> 16) & 0xFF);
            }
            for (int i = 0; i < padBytes; i++) {
                stream.write(0);
            }
        }
    }

    /**
     * Emits B,G,R,A from 0xAARRGGBB; premultiplied sources are written with their premultiplied
     * values, and 4-byte pixels need no row padding.
     */
    private static void writeIntBgraRows(final BufferedImage image, final OutputStream stream) throws IOException {
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int start = 0;

        for (int y = image.getHeight() - 1; y >= 0; y--) {
            start = y * image.getWidth();
            for (int x = 0; x < image.getWidth(); x++) {
                final int pixel = pixels[start++];
                stream.write(pixel & 0xFF);
                stream.write((pixel >> 8) & 0xFF);
                stream.write((pixel >> 16) & 0xFF);
                stream.write((pixel >>> 24));
            }
        }
    }

    /**
     * Little-endian 16-bit value, low byte first; example: 40 becomes 0x28, 0x00.
     */
    private static void writeShort(final OutputStream stream, final int v) throws IOException {
        stream.write(v & 0xFF);
        stream.write((v >> 8) & 0xFF);
    }

    /**
     * Little-endian 32-bit value, where >>> takes the top byte without sign extension. Example:
     * 1078 becomes 0x36, 0x04, 0x00, 0x00.
     */
    private static void writeInt(final OutputStream stream, final int v) throws IOException {
        stream.write(v & 0xFF);
        stream.write((v >> 8) & 0xFF);
        stream.write((v >> 16) & 0xFF);
        stream.write((v >>> 24));
    }

}
