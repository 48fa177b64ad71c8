package com.fenrevia.image.gif;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.gif.options.GifEncoderOptions;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.png.quantize.PaletteDither;
import com.fenrevia.image.png.quantize.PaletteIndexer;
import com.fenrevia.image.raster.PixelReader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Gif image encoder. Converts the image into a 256-color indexed palette
 * (via {@link PaletteIndexer}) and LZW-compresses the indexed pixels.
 * Only a single still frame is written.
 */
public final class GifEncoder extends ConverterBase implements ImageWriter {

    /**
     * @param options encoder options (not used).
     */
    public GifEncoder(final FormatProvider options) {
        new GifEncoderOptions();
    }

    /**
     * Create encoder instance.
     */
    public GifEncoder() {
        new GifEncoderOptions();
    }

    @Override
    public void write(final BufferedImage image, final OutputStream output) throws IOException {
        final int w = image.getWidth();
        final int h = image.getHeight();

        // Extract pixel data from the source image
        final int[] depthData = new int[w * h];
        final PixelReader pixels = ImageTypeDetector.getPixelReader(image);
        int pos = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                depthData[pos++] = pixels.getArgb(x, y);
            }
        }

        // generate a 256 color palette and map the pixels onto it
        final PaletteIndexer quantizer = new PaletteIndexer();
        final byte[] paletteBytes = quantizer.createPalette(depthData, w, h);
        final byte[] pixelData = PaletteDither.dither(paletteBytes, depthData, h, w);

        writeString(output, "GIF87a");

        // number of palette entries
        int depth = 256;

        //calculate the color resolution and update packed with it
        int packed = (bitsFor(depth)-1)&7 | 0x80;

        // background color index
        int backgroundIndex = 0;

        // pixel aspect ratio, 0 means no information
        int pixelAspectRatio = 0;

        writeShort(output, w);
        writeShort(output, h);
        output.write(packed | 7<<4);    // packed
        output.write(backgroundIndex);  // Background Color index
        output.write(pixelAspectRatio); // pixel aspect ratio

        //write the global palette
        output.write(paletteBytes, 0, 768);

        // Local image descriptor
        writeImageDescriptor(output, w, h, ',');

        //write the LZW minimum code size as required by GIF
        int codeSize = bitsFor(depth);
        if (codeSize == 1) {
            codeSize++;
        }
        output.write(codeSize);

        //encode the main image data
        encode(output, pixelData, codeSize);

        // block terminator
        output.write(0);

        output.write(';');

        output.flush();
        output.close();
    }

    private static void writeString(final OutputStream output, final String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            output.write((byte) text.charAt(i));
        }
    }

    //log(number_of_items)/log(2) = bits
    private static byte bitsFor(int items) {

        if (items-- == 0) {
            return 0;
        }

        byte bits = 1;
        while ((items >>= 1) != 0) {
            bits++;
        }
        return bits;
    }

    private static void encode(OutputStream output, byte[] data, int dataBits) throws IOException {
        // dataBits = [2..8]

        int initCodeSize = dataBits + 1; // Starting code size

        LzwTable lzw = new LzwTable();
        BlockBitWriter bb = new BlockBitWriter(output);

        int codeSize; // The current code size
        int currentCode; // The current found code

        int clearCode = 1 << dataBits;  // Clear code
        int endOfInfoCode = clearCode + 1;  // End-of-Information code
        currentCode = -1;
        codeSize = initCodeSize;
        int codeMask = (1 << codeSize) - 1; //bitMask

        // set up the hash table with the root entries
        lzw.reset(dataBits);

        bb.writeBits(clearCode, codeSize);

        for (int nextPixelIndex=0; nextPixelIndex<data.length; nextPixelIndex++) {

            // curPixel
            byte nextPixel = data[nextPixelIndex];

            int index;

            // check if string+char is in table
            if ((index = lzw.findEntry((short) currentCode, nextPixel)) != -1) {

                //found in table - use as new prefix
                currentCode = index;

            } else {

                bb.writeBits(currentCode, codeSize);

                if (lzw.addEntry((short) currentCode, nextPixel)> codeMask) {

                    // new code was just added - increase code size
                    codeSize++;

                    // GIF codes are at most 12 bits, so emit a clear code and restart the table
                    if(codeSize > 12){

                        bb.writeBits(clearCode, codeSize - 1);

                        lzw.reset(dataBits);

                        codeSize = initCodeSize;
                    }

                    codeMask = (1 << codeSize)-1;
                }

                currentCode = nextPixel & 0xff;
            }
        }

        // Flush code
        if (currentCode != -1) {
            bb.writeBits(currentCode, codeSize);
        }

        bb.writeBits(endOfInfoCode, codeSize);

        bb.flushBlock();

    }

    /**
     * Helper to write a 16-bit integer stored in little-endian format to the output stream.
     */
    private static void writeShort(final OutputStream output, final int val) throws IOException {
        output.write(val & 0xff);
        output.write((val >> 8) & 0xff);

    }

    private static void writeImageDescriptor(final OutputStream output, final int w, final int h, final char ending) throws IOException {

        //Each image within the GIF file has an image separator, this value is always 0x2C or , (44 decimal)
        output.write(ending);
        writeShort(output, 0);        //Image Left Position is an unsigned 16 bit Integer and is relative to the Logical Screen
        writeShort(output, 0);        //Image Top Position is an unsigned 16 bit Integer and is relative to the Logical Screen
        writeShort(output, w);       //Image Width is an unsigned 16 bit Integer and represents the width of the image in pixels
        writeShort(output, h);       // Image Height is an unsigned 16 bit Integer and represents the height of the image in pixels.

        //   The image descriptor includes a separate packed byte for the Local Color Table with following fields:
        //   Local Color Table Flag - A value of 1 indicates that a Local Color Table is present and will immediately follow this set of descriptors.
        //   A value of 0 indicates that a Local Color Table is not present and that the Global Color Table shall be used when rendering this image.

        //   Interlace Flag - A value of 1 indicates that the image is interlaced, A value of 0 indicates that the image is not interlaced and therefore in sequential order.

        //   Sort Flag - A value of 1 indicates that the Local Color Table is sorted in order of importance.
        //   The most important colors (the most frequently used) being first in the table. A value of 0 indicates that the color table is not ordered.

        //   Reserved - Should be 0. Value to be ignored.

        output.write(0);              // not interlaced, no local palette, not sorted
    }

    /**
     * LZW string table using open addressing on a prime sized hash table.
     */
    static final class LzwTable {
        private final byte[] suffixes = new byte[4096];
        private final short[] prefixes = new short[4096];
        private final short[] hashTable = new short[9973];
        private short nextCode;

        final int addEntry(short prefix, byte suffix) {
            if (nextCode >= 4096) {
                return 65535;
            }
            int slot;
            // probe for a free slot
            for (slot = hash(prefix, suffix); this.hashTable[slot] != -1; slot = (slot + 2039) % 9973) {}
            this.hashTable[slot] = nextCode;
            suffixes[nextCode] = suffix;
            prefixes[nextCode] = prefix != -1 ? prefix : (short) -1;
            return nextCode++;
        }

        final short findEntry(short prefix, byte suffix) {
            if (prefix == -1) {
                // single pixel strings map directly to their unsigned palette index
                return (short) (suffix & 0xff);
            }
            short entry;
            for (int slot = hash(prefix, suffix); (entry = this.hashTable[slot]) != -1; slot = (slot + 2039) % 9973) {
                if (prefixes[entry] == prefix && suffixes[entry] == suffix) {
                    return entry;
                }
            }
            return -1;
        }

        final void reset(int bits) {
            nextCode = 0;
            for (int i = 0; i < 9973; i++) {
                hashTable[i] = -1;
            }
            // root entries plus the clear and end codes
            int count = (1 << bits) + 2;
            for (int i = 0; i < count; i++) {
                addEntry((short) -1, (byte) i);
            }
        }

        private static int hash(short prefix, byte suffix) {
            return (((short) (suffix << 8) ^ prefix) & 0xffff) % 9973;
        }
    }

    /**
     * Packs variable length codes least significant bit first into GIF data sub-blocks of up to 255 bytes.
     */
    static final class BlockBitWriter {
        private final OutputStream output;
        private final byte[] buffer;
        private int bytePos;
        private int bitsLeft;

        BlockBitWriter(OutputStream output) {
            this.output = output;
            buffer = new byte[256];
            bytePos = 0;
            bitsLeft = 8;
        }

        final void flushBlock() throws IOException {
            int count;
            if ((count = bytePos + (bitsLeft == 8 ? 0 : 1)) > 0) {
                output.write(count);
                output.write(buffer, 0, count);
                buffer[0] = 0;
                bytePos = 0;
                bitsLeft = 8;
            }
        }

        final void writeBits(int code, int numBits) throws IOException {
            do {
                // write out a full sub-block
                if (bytePos == 254 && bitsLeft == 0 || bytePos > 254) {
                    output.write(255);
                    output.write(buffer, 0, 255);
                    buffer[0] = 0;
                    bytePos = 0;
                    bitsLeft = 8;
                }
                if (numBits <= bitsLeft) {
                    buffer[bytePos] |= (code & (1 << numBits) - 1) << 8 - bitsLeft;
                    bitsLeft -= numBits;
                    numBits = 0;
                } else {
                    buffer[bytePos] |= (code & (1 << bitsLeft) - 1) << 8 - bitsLeft;
                    code >>= bitsLeft;
                    numBits -= bitsLeft;
                    buffer[++bytePos] = 0;
                    bitsLeft = 8;
                }
            } while (numBits != 0);
        }
    }

}
