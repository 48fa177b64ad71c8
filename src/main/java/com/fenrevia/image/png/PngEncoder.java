/*
 * Encodes a BufferedImage as a PNG byte stream, choosing between an exact palette, a quantised
 * 8-bit palette and direct sample output according to the held PngEncoderOptions. write first
 * normalises the image, then, when colour optimisation is on, tries to rebuild it as a 1, 2 or
 * 8-bit indexed image of at most 256 colours. In quantised mode, int and byte rasters are turned
 * into packed ints and written through buildPalette or a quantiser; every other case goes through
 * writePngStream. writePngStream derives bit depth and colour type from the colour model, turns
 * the raster into scanlines each led by a filter byte, and writes signature, IHDR, optional PLTE
 * and tRNS, IDAT and IEND in that order. Both output paths compress through deflateData, and the
 * options object is the only state kept between calls.
 */
package com.fenrevia.image.png;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.convert.ImageConverter;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.png.quantize.AlphaPaletteDither;
import com.fenrevia.image.png.quantize.BitReader;
import com.fenrevia.image.png.quantize.BitWriter;
import com.fenrevia.image.png.quantize.PaletteDither;
import com.fenrevia.image.png.quantize.PaletteIndexer;
import com.fenrevia.image.png.quantize.PngChunk;
import com.fenrevia.image.png.quantize.WuQuantizer;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

public class PngEncoder extends ConverterBase implements ImageWriter {

    // PNG colour types written to the IHDR chunk
    private static final int Grayscale = 0;
    /**
     * Values 0, 2, 3, 4 and 6 are the colour type codes of the PNG standard; writePngStream picks
     * one of these, while writePngChunks always writes 3 directly.
     */
    private static final int RGB = 2;
    private static final int IndexColor = 3;
    private static final int AlphaGrayScale = 4;
    private static final int AlphaRGB = 6;

    /**
     * Read on every write and by deflateData, so changing it between calls changes how the next
     * image is encoded; the deprecated setters mutate this same object rather than replacing it.
     */
    private PngEncoderOptions options = new PngEncoderOptions();

    /**
     * A non-null provider replaces the defaults and must be a PngEncoderOptions, otherwise the
     * cast throws ClassCastException; null keeps the default options.
     */
    public PngEncoder(final FormatProvider formatOptions) {
        if (formatOptions != null) {
            options = (PngEncoderOptions) formatOptions;
        }
    }

    public PngEncoder() {
    }

    /**
     * Runs in three stages: normalise the image, optionally rebuild it as an exact palette image,
     * then either quantise it to 8-bit indexed output or hand it to writePngStream.
     */
    @Override
    public void write(final BufferedImage originalBufferedImage, final OutputStream out) throws IOException {
        optimiseImage(originalBufferedImage);
        BufferedImage img = ImageTypeDetector.toCompatibleImage(originalBufferedImage);
        if (img.isAlphaPremultiplied()) {
            //premultiplied colours are converted to straight colours, as PNG stores them
            img = ImageConverter.toArgb(img);
        }

        // Colour optimisation: count distinct ARGB values and, when they fit in a palette, replace
        // img with a packed indexed image so writePngStream emits a small bit depth.
        if (options.isOptimizeBasedOnColors()) {
            //optimise for colour
            byte[] bytesArray = null;
            int[] intRGB = null;
            final int width = img.getWidth(), height = img.getHeight();
            final int bands = img.getColorModel().getNumComponents();

            // One entry per pixel; both raster walks below assume the data buffer holds exactly
            // width * height pixels in row order with no row padding.
            int maxIndex = 0, maxImageSize = img.getWidth() * img.getHeight();
            int paletteIndex = 0, alpha = 0, count = 0;
            boolean hasTransparency = false;
            // set when the image cannot be reduced to a palette
            boolean paletteFull = false;
            // Only 255 slots are ever filled by the scan, so one slot stays free for the all-zero
            // value that marks transparency.
            final int[] palette = new int[256];
            switch (img.getType()) {
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_ARGB_PRE:
                case BufferedImage.TYPE_INT_BGR:

                    // This is the raster's backing array, read in place; TYPE_INT_BGR values are
                    // kept in their 0x00BBGGRR layout here and swapped only when the colour tables
                    // are built.
                    intRGB = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                    for (int i = 0; i < maxImageSize; i++) {
                        final int value = intRGB[i];
                        // An all-zero pixel is not stored in palette; it only sets
                        // hasTransparency, and it later gets the slot just after the collected
                        // colours.
                        if (value == 0) {
                            hasTransparency = true;
                        } else if (count < 255) {
                            // len is count + 1, so the scan also sees slot count, which is still 0
                            // and can never equal a non-zero key; a hit swaps that colour to slot
                            // 0 so frequent colours are found sooner.
                            if (!moveToFront(palette, count + 1, value)) {
                                palette[count++] = value;
                            }
                        } else {
                            // Once 255 colours are held, the next non-zero pixel ends the scan
                            // whether or not it is already in the palette, and the image keeps its
                            // original form.
                            paletteFull = true;
                            break;
                        }
                    }
                    break;

                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_4BYTE_ABGR_PRE:

                    // Bytes are read in raster order: alpha first for 4-band ABGR, then blue,
                    // green, red; for 3-band BGR alpha stays 0, so a pure black pixel becomes
                    // value 0 and takes the transparency slot.
                    bytesArray = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                    for (int i = 0; i < maxImageSize; i++) {

                        if (bands == 4) {
                            alpha = bytesArray[paletteIndex++] & 255;
                        }

                        final int blue = bytesArray[paletteIndex++] & 255;
                        final int green = bytesArray[paletteIndex++] & 255;
                        final int red = bytesArray[paletteIndex++] & 255;

                        final int value = alpha << 24 | red << 16 | green << 8 | blue;

                        if (value == 0) {
                            hasTransparency = true;
                        } else if (count < 255) {
                            if (!moveToFront(palette, count + 1, value)) {
                                palette[count++] = value;
                            }
                        } else {
                            paletteFull = true;
                            break;
                        }
                    }
                    break;

                default:
                    // other image types are not reduced to a palette
                    paletteFull = true;
                    break;
            }

            // Palette length: the collected colours plus one zero entry when any pixel was
            // all-zero; for example 3 colours and a zero pixel give 4.
            maxIndex = count;
            if (hasTransparency) {
                ++maxIndex;
            }

            // Since count stops at 255, maxIndex cannot exceed 256 here; only the paletteFull flag
            // decides whether the image is rebuilt.
            if (!paletteFull && maxIndex <= 256) {
                // The first count entries are the collected colours in their final moved-to-front
                // order; when transparency was seen the last entry is the untouched zero slot.
                final int[] palenttedata = new int[maxIndex];
                System.arraycopy(palette, 0, palenttedata, 0, maxIndex);

                // The second pass re-reads pixels from the start in the same order as the first,
                // so the byte cursor is reset.
                paletteIndex = 0;

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final BitWriter wout = new BitWriter(baos);

                // Smallest depth that holds every index: 1 or 2 entries give 1 bit, 3 or 4 give 2
                // bits, anything else, including an empty palette, gives 8 bits.
                final int bps = maxIndex > 0 && maxIndex <= 2 ? 1 : maxIndex > 0 && maxIndex <= 4 ? 2 : 8;
                final int paletteMapSize = 1 << bps;
                // Padding bits needed to end each row on a byte boundary; width 5 at 2 bits gives
                // 10 % 8 = 2, so 6 padding bits make a 2-byte row, while a result of 8 means no
                // padding.
                final int adjust = 8 - width * bps % 8;

                for (int y = 0; y < height; y++) {

                    for (int x = 0; x < width; x++) {

                        final int value;
                        // Rebuilds the same ARGB value the first pass produced, so every pixel
                        // matches an entry in palenttedata.
                        if (bytesArray != null) {
                            if (bands == 4) {
                                alpha = bytesArray[paletteIndex++] & 255;
                            }

                            final int blue = bytesArray[paletteIndex++] & 255;
                            final int green = bytesArray[paletteIndex++] & 255;
                            final int red = bytesArray[paletteIndex++] & 255;

                            value = alpha << 24 | red << 16 | green << 8 | blue;
                        } else {
                            value = intRGB[paletteIndex++];
                        }

                        // Linear search for the pixel's index; a zero pixel matches the last
                        // entry, and a value that matches nothing keeps index 0.
                        int a = 0;
                        for (int i = 0; i < maxIndex; i++) {

                            if (value == palenttedata[i]) {
                                a = i;
                                break;
                            }
                        }
                        wout.writeBits(a, bps);
                    }
                    // Pads each row so the next row starts on a fresh byte, matching the
                    // byte-aligned rows of the packed raster filled below.
                    if (adjust != 8) {
                        wout.writeBits(0, adjust);
                    }
                }
                wout.padToByte();

                // Tables are sized to the full 1 << bps map; entries past maxIndex stay zero, so a
                // 3-entry palette at 2 bits has one black, fully transparent fourth entry.
                final byte[] r = new byte[paletteMapSize];
                final byte[] g = new byte[paletteMapSize];
                final byte[] b = new byte[paletteMapSize];
                final byte[] a = new byte[paletteMapSize];

                for (int i = 0; i < maxIndex; i++) {
                    final int raw = palenttedata[i];
                    // TYPE_INT_BGR pixels are 0x00BBGGRR
                    final int val = img.getType() == BufferedImage.TYPE_INT_BGR ? (raw & 0xFF) << 16 | raw & 0xFF00 | raw >> 16 & 0xFF : raw;
                    // Top byte to alpha and the rest to red, green, blue; for 3-band sources alpha
                    // is 0 in every entry, which is harmless because their colour model at 215 has
                    // no alpha table.
                    a[i] = (byte) (val >>> 24);
                    r[i] = (byte) (val >> 16);
                    g[i] = (byte) (val >> 8);
                    b[i] = (byte) val;
                }

                final IndexColorModel newColorModel;
                // Only 4-band sources get an alpha table, so a transparent zero entry exists only
                // for images that actually have an alpha channel.
                if (bands == 4) {
                    newColorModel = new IndexColorModel(bps, paletteMapSize, r, g, b, a);
                } else {
                    newColorModel = new IndexColorModel(bps, paletteMapSize, r, g, b);
                }

                final BufferedImage writableImage;
                // Depths 1 and 2 use the packed TYPE_BYTE_BINARY layout, whose rows are
                // byte-aligned like the bits written above; depth 8 uses one byte per pixel.
                if (bps <= 4) {
                    writableImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, newColorModel);
                } else {
                    writableImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, newColorModel);
                }

                final DataBufferByte swritableImageBuffer = (DataBufferByte) writableImage.getRaster().getDataBuffer();
                final byte[] swritableImageSource = swritableImageBuffer.getData();

                // Copies exactly the raster's length; for width 5 and height 2 at 2 bits, each row
                // is 2 bytes, so the 4 bytes written by the BitWriter fill the raster exactly.
                System.arraycopy(baos.toByteArray(), 0, swritableImageSource, 0, swritableImageSource.length);

                // From here on the image is indexed, so in quantised mode it falls to the default
                // case and is written by writePngStream with its exact palette.
                img = writableImage;
            }
        }

        // Quantised mode converts the supported raster types to one packed int per pixel, then
        // picks an opaque or alpha palette writer.
        if (options.getCompressionFormat() == PngCompressionFormat.QUANTISED8BIT) {

            final int type = img.getType();
            final int rgbLength = img.getHeight() * img.getWidth();
            int[] rgb = null, rgba = null;

            switch (type) {
                case BufferedImage.TYPE_INT_RGB:
                    // Uses the raster's backing array directly, so no per-pixel conversion is done
                    // for INT_RGB and INT_ARGB images.
                    rgb = toIntArray(img);
                    break;

                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_ARGB_PRE:
                    rgba = toIntArray(img);
                    break;

                case BufferedImage.TYPE_INT_BGR:
                    rgb = toRgbIntArray(img);
                    break;

                case BufferedImage.TYPE_3BYTE_BGR:
                    rgb = toBgrIntArray(img);
                    break;
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                    rgba = toArgbIntArray(img);
                    break;

                // Indexed, gray, 16-bit and other layouts have no int conversion here, so they are
                // encoded directly without a quantised palette.
                default:
                    //other image types are written without quantising
                    writePngStream(img, out);

                    return;
            }

            // Only the ARGB and ABGR types fill rgba; all opaque layouts go to writeIndexedImage,
            // which never writes a tRNS chunk.
            if (rgba == null) {
                writeIndexedImage(out, img.getHeight(), img.getWidth(), rgbLength, rgb);
            } else {
                writeIndexedImageWithAlpha(out, img.getHeight(), img.getWidth(), rgbLength, rgba);
            }
        } else {
            writePngStream(img, out);
        }
    }

    /**
     * The stream is closed in the finally block even when encoding throws, so the file handle is
     * released on failure.
     */
    public void write(final BufferedImage originalBufferedImage, final File file)throws IOException {
        optimiseImage(originalBufferedImage);
        final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            write(originalBufferedImage, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Returns true and swaps the match with slot 0 when key is among the first len entries; for
     * [A, B, C] and key C the array becomes [C, B, A], and with no match nothing changes.
     */
    private static boolean moveToFront(final int[] values, final int len, final int key) {

        boolean moved = false;
        final int temp = values[0];

        for (int i = 0; i < len; i++) {
            if (values[i] == key) {
                values[0] = values[i];
                values[i] = temp;
                moved=true;
                break;
            }
        }
        return moved;
    }

    /**
     * Get the Compression flag.
     * True when the compression format is QUANTISED8BIT.
     *
     * @return True if we are compressing.
     * @deprecated Use {@link #getEncoderOptions() } and call {@link PngEncoderOptions#getCompressionFormat()} instead.
     */
    @Deprecated
    public boolean isCompressed() {
        if (options.getCompressionFormat() == PngCompressionFormat.QUANTISED8BIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the options which are used to adjust the encoding.
     *
     * @return The PngEncoderOptions which control the encoding.
     */
    public PngEncoderOptions getEncoderOptions() {
        return options;
    }

    /**
     * Set the options which are used to adjust the encoding.
     *
     * @param options Parameters which can be used to adjust the encoding.
     */
    public void setEncoderOptions(final PngEncoderOptions options) {
        // A null argument makes the next write fail with NullPointerException when the options are
        // first read.
        this.options = options;
    }

    /**
     * Set the Compression flag.
     * If true the compression format is set to QUANTISED8BIT, otherwise to NONE.
     *
     * @param isCompressed True if we should compress, otherwise False.
     * @deprecated Use {@link #setEncoderOptions(com.fenrevia.image.png.options.PngEncoderOptions) } and call {@link PngEncoderOptions#setCompressionFormat(com.fenrevia.image.png.options.PngCompressionFormat) } instead.
     */
    @Deprecated
    public void setCompressed(final boolean isCompressed) {
        // Mutates the held options object, so any other holder of the same PngEncoderOptions sees
        // the new compression format too.
        if (isCompressed) {
            options.setCompressionFormat(PngCompressionFormat.QUANTISED8BIT);
        } else {
            options.setCompressionFormat(PngCompressionFormat.NONE);
        }
    }

    /**
     * Checks if the image is being optimized based on the colour ranges, colour palette adjustments and alpha channel.
     *
     * @return True if optimizing on colors, else false.
     * @deprecated Use {@link #getEncoderOptions() } and call {@link PngEncoderOptions#isOptimizeBasedOnColors()} instead.
     */
    @Deprecated
    public boolean isOptimizeBasedOnColors() {
        return options.isOptimizeBasedOnColors();
    }

    /**
     * Set the "Optimize Based on Colors" flag.
     * <p>
     * This setting checks the colors on each image and optimizes it should there be a palette available.
     * <p>
     * If set to false, it turns off the check.
     *
     * @param isOptimizeBasedOnColors True if optimizing based on colors, otherwise false.
     * @deprecated Use {@link #setEncoderOptions(com.fenrevia.image.png.options.PngEncoderOptions) } and call {@link PngEncoderOptions#setOptimizeBasedOnColors(boolean) } instead.
     */
    @Deprecated
    public void setOptimizeBasedOnColors(final boolean isOptimizeBasedOnColors) {
        options.setOptimizeBasedOnColors(isOptimizeBasedOnColors);
    }

    /**
     * Redraws an indexed image with a pixel size of 5 to 7 bits into a
     * standard 8-bit TYPE_BYTE_INDEXED image
     */
    private static BufferedImage toCompatibleImage(final BufferedImage image) {

        // Indexed images of 5 to 7 bits have no matching PNG bit depth, so they are drawn onto a
        // default 256-colour indexed image; Graphics maps each colour to that image's fixed
        // palette.
        if (image.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
            final int pixelSize = image.getColorModel().getPixelSize();
            if (pixelSize == 5 || pixelSize == 6 || pixelSize == 7) {
                final BufferedImage compatibleImage =
                        new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
                final Graphics g = compatibleImage.getGraphics();
                g.drawImage(image, 0, 0, null);
                return compatibleImage;
            }
        }

        return image;

    }

    private void writePngStream(BufferedImage bufferedImage, final OutputStream out) throws IOException {

        // Done first so that the colour model, pixel size and bit depth below describe the image
        // actually encoded.
        bufferedImage = toCompatibleImage(bufferedImage);

        final int height = bufferedImage.getHeight();
        final int width = bufferedImage.getWidth();

        final ColorModel colorModel = bufferedImage.getColorModel();
        final boolean hasAlpha = colorModel.hasAlpha();
        final boolean isIndexCM = colorModel instanceof IndexColorModel;
        final int pixelSize = colorModel.getPixelSize();
        int bands = colorModel.getNumComponents();
        // For example, TYPE_INT_RGB has pixel size 24 and 3 components, giving 8; a 1-bit packed
        // image gives 1.
        final int bitDepth = bitDepth(pixelSize, bands);

        final int colourType;

        // Indexed images write one index per pixel, so bands is forced to 1 for the scanline size
        // used by markDuplicateRows; with 3 or more bands, a depth under 8 is written as gray.
        if (isIndexCM) {
            colourType = IndexColor;
            bands = 1;
        } else if (bands < 3) {
            colourType = hasAlpha ? AlphaGrayScale : Grayscale;
        } else if (bitDepth < 8) {
            colourType = hasAlpha ? AlphaGrayScale : Grayscale;
        } else {
            colourType = hasAlpha ? AlphaRGB : RGB;
        }

        // write header
        out.write(PngChunk.SIGNATURE);
        // IHDR must follow the signature directly; compression, filter and interlace are all 0,
        // meaning deflate, adaptive filtering and no interlacing.
        final PngChunk ihdrChunk = PngChunk.createIhdr(width, height, (byte) bitDepth, (byte) colourType, (byte) 0, (byte) 0, (byte) 0);
        out.write(ihdrChunk.getLength());
        out.write(ihdrChunk.getType());
        out.write(ihdrChunk.getData());
        out.write(ihdrChunk.computeCrc());

        final byte[] imageData;
        // Add filter byte
        if (isIndexCM && bitDepth != 8) {
            // bit packed pixels
            imageData = addFilterBytes(bufferedImage);
        } else {
            // Every other case is packed row by row by the helper matching its bit depth, each row
            // led by a filter byte of 0.
            imageData = encodeScanlines(bufferedImage, bitDepth, bands, width, height);
        }
        // PLTE must precede IDAT, and for 8-bit palettes writePalette also rewrites imageData
        // indices, so it has to run before the data is deflated.
        if (isIndexCM) {
            writePalette(out, (IndexColorModel) colorModel, bitDepth, imageData); // IndexColorModel
        }

        // Row comparison assumes one byte per sample and width * bands bytes per row, so it runs
        // only for 8-bit, non-indexed data.
        if (options.getCompressionFormat() == PngCompressionFormat.ZLIB_BETTER_COMPRESSION && bitDepth == 8 && !isIndexCM) {
            markDuplicateRows(imageData, width, height, bands);
        }

        // The whole image goes into a single IDAT chunk.
        final byte[] deflated = deflateData(imageData);
        // write idat
        final PngChunk idatChunk = PngChunk.createIdat(deflated);
        out.write(idatChunk.getLength());
        out.write(idatChunk.getType());
        out.write(idatChunk.getData());
        out.write(idatChunk.computeCrc());

        // write iend
        final PngChunk iendChunk = PngChunk.createIend();
        out.write(iendChunk.getLength());
        out.write(iendChunk.getType());
        out.write(iendChunk.getData());
        out.write(iendChunk.computeCrc());

    }

    /**
     * Each row identical to the most recent differing row gets filter type 2 (Up) and all-zero
     * samples, which decodes to a copy of the row above; rows A, A, B, B become A, Up, B, Up.
     */
    private static void markDuplicateRows(final byte[] values, final int width, final int height, final int bands) {
        boolean ok;
        // Offset of the first sample of the reference row; starts at row 0, just after its filter
        // byte, and only ever points to a row that was not zeroed.
        int lastIdx = 1;
        final int len = width * bands, total = len + 1;

        for (int j = 1; j < height; j++) {
            final int newIdx = 1 + total * j;

            ok = true;
            for (int k = 0; k < len; k++) {
                if (values[newIdx + k] != values[lastIdx + k]) {
                    lastIdx = newIdx;
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // With the Up filter each sample is added to the sample above; the row above
                // decodes to the reference row, so zeros reproduce it exactly.
                values[newIdx - 1] = 2;
                Arrays.fill(values, newIdx, newIdx + len, (byte) 0);
            }
        }
    }

    /**
     * Emits PLTE with three bytes per entry and, for colour models with 4 components, a tRNS chunk
     * holding each entry's alpha in the same order.
     */
    private static void writePalette(final OutputStream out, final IndexColorModel cm, final int bitDepth, final byte[] imageData) throws IOException {

        int paletteSize = cm.getMapSize();
        final int[] colours = new int[paletteSize];
        cm.getRGBs(colours);

        // remove unused colours for 8-bit images
        if (bitDepth == 8) {
            // Merges entries with equal ARGB values and renumbers the pixel indices to match;
            // other depths keep the full map size, so a 2-bit palette always writes 4 entries.
            paletteSize = compactPalette(paletteSize, colours, imageData);
        }

        final ByteBuffer bb = ByteBuffer.allocate(paletteSize * 3);

        for (int i = 0; i < paletteSize; i++) {
            final int rgb = colours[i];
            bb.put(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }

        // write palette
        final PngChunk plteChunk = PngChunk.createPlte(bb.array());
        out.write(plteChunk.getLength());
        out.write(plteChunk.getType());
        out.write(plteChunk.getData());
        out.write(plteChunk.computeCrc());

        // optional transparency
        if (cm.getNumComponents() == 4) {
            // One alpha byte per written palette entry, taken from the top byte of the possibly
            // compacted colours array.
            final byte[] trns = new byte[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                trns[i] = (byte) (colours[i] >> 24);
            }
            final PngChunk trnsChunk = PngChunk.createTrns(trns);
            out.write(trnsChunk.getLength());
            out.write(trnsChunk.getType());
            out.write(trnsChunk.getData());
            out.write(trnsChunk.computeCrc());
        }
    }

    /**
     * Assigns each distinct colour a new index in first-seen order; for colours [A, B, A, C] the
     * remap is [0, 1, 0, 2], colours starts with [A, B, C] and 3 is returned.
     */
    private static int compactPalette(final int paletteSize, final int[] colours, final byte[] imageData) {

        final byte[] newPalIx = new byte[paletteSize];
        final Map<Integer, Integer> colourIndex = new LinkedHashMap<>();
        int newIx = 0;
        for (int i = 0; i < paletteSize; i++) {
            final int clr = colours[i];
            if (!colourIndex.containsKey(clr)) {
                newPalIx[i] = (byte) newIx;
                colourIndex.put(clr, newIx);
                newIx++;
            } else {
                newPalIx[i] = (byte) colourIndex.get(clr).intValue();
            }
        }
        // When no colour repeats, the indices and colours are left untouched.
        if (newIx < paletteSize) {  // count of used colours
            for (int i = 0; i < imageData.length; i++) { // remap pixel values
                // Every byte, filter bytes included, is remapped; the first colour always maps to
                // 0, so filter bytes of 0 stay 0.
                imageData[i] = newPalIx[imageData[i] & 0xFF];
            }
            int i = 0;
            for (final int clr : colourIndex.keySet()) {
                colours[i++] = clr;
            }
        }
        return newIx;
    }

    /**
     * Returns true when any alpha byte differs from 0xFF, that is when some entry is not fully
     * opaque; an empty array returns false.
     */
    private static boolean checksum(final byte[] a) {
        for (final byte b : a) {
            if (b != -1) {
                return true;
            }
        }
        return false;
    }

    /*
     * Image color mode with 8 bits per index value maximum and 1 byte per pixel
     * with the format for the index value: 00 to FF 8bpp Index value
     */
    private void writeIndexedImage(final OutputStream out, final int height, final int width, final int rgbLength, final int[] intRGB) throws IOException {

        // One index byte per pixel plus one filter byte per row.
        final byte[] imageData = new byte[rgbLength + height];
        int pos = 0;

        final Object[] palette;
        final byte[] indexedPixelArray, palettedata;

        // Exact palette when the image has at most 256 distinct colours; otherwise a palette is
        // computed and the pixels are dithered onto it.
        if ((palette = buildPalette(intRGB, width, height)) != null) {
            indexedPixelArray = (byte[]) palette[0];
            palettedata = (byte[]) palette[1];
        } else {

            final PaletteIndexer paletteConverter = new PaletteIndexer();
            palettedata = paletteConverter.createPalette(intRGB, width, height);

            indexedPixelArray = PaletteDither.dither(palettedata, intRGB, height, width);

        }

        int index = 0;
        for (int y = 0; y < height; y++) {
            // Filter type 0 (None): index bytes are stored as they are.
            imageData[index++] = 0;

            for (int x = 0; x < width; x++) {
                imageData[index++] = indexedPixelArray[pos++];
            }
        }

        writePngChunks(out, null, palettedata, imageData, width, height);

    }

    /*
     * Image color mode with 8 bits per index value maximum and 1 byte per pixel
     * with the format for the index value: 00 to FF 8bpp Index value; the alpha
     * of each palette entry is written to a tRNS chunk
     */
    private void writeIndexedImageWithAlpha(final OutputStream out, final int height, final int width, final int rgbLength, final int[] intRGB) throws IOException {

        // Same layout as the opaque writer: one index per pixel and a filter byte per row.
        final byte[] imageData = new byte[rgbLength + height];
        int pos = 0;

        final Object[] palette;
        byte[] indexedPixelArray, palettedata, alpha;

        // An exact palette also returns the top byte of each colour as its alpha; beyond 256
        // colours the quantiser supplies palette and alpha, and the dither maps pixels onto them.
        if ((palette = buildPalette(intRGB, width, height)) != null) {

            indexedPixelArray = (byte[]) palette[0];
            palettedata = (byte[]) palette[1];
            alpha = (byte[]) palette[2];

        } else {

            final WuQuantizer wu = new WuQuantizer();
            final Object[] pal = wu.quantize(intRGB, width, height);

            palettedata = (byte[]) pal[0];
            alpha = (byte[]) pal[1];

            indexedPixelArray = AlphaPaletteDither.dither(palettedata, alpha, intRGB, height, width);

        }

        // A fully opaque palette needs no tRNS chunk, so alpha is dropped and writePngChunks skips
        // it.
        if (!checksum(alpha)) {
            alpha = null;
        }

        int index = 0;
        for (int y = 0; y < height; y++) {

            imageData[index++] = 0;
            for (int x = 0; x < width; x++) {

                imageData[index++] = indexedPixelArray[pos++];

            }
        }

        writePngChunks(out, alpha, palettedata, imageData, width, height);

    }

    /**
     * Returns the raster's backing array itself, so callers read and could change the image's own
     * pixels.
     */
    private static int[] toIntArray(BufferedImage image) {
        return ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
    }

    /**
     * Swaps the low and high colour bytes of each INT_BGR pixel into a new array, so 0x00112233
     * becomes 0x00332211; bits 24 to 31 are dropped.
     */
    private static int[] toRgbIntArray(BufferedImage image) {

        int y , x , height = image.getHeight(), width = image.getWidth();

        int next = 0;

        int[] rgbArray = new int[height * width];
        final int[] DataArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                final int rgba = DataArray[next++];

                final int r = rgba >> 16 & 255;
                final int g = rgba >> 8 & 255;
                final int b = rgba & 255;

                rgbArray[next - 1] = b << 16 | g << 8 | r;
            }
        }

        return rgbArray;

    }

    /**
     * Reads four bytes per pixel and places the first in bits 24 to 31, the fourth in 16 to 23,
     * the third in 8 to 15 and the second in 0 to 7; bytes 0x80, 0x10, 0x20, 0x30 become
     * 0x80302010.
     */
    private static int[] toArgbIntArray(BufferedImage image) {

        int y , x , height = image.getHeight(), width = image.getWidth();
        int next = 0;

        int[] rgbArray = new int[height * width];

        final byte[] DataArray = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                final int b = DataArray[next++] & 255;
                final int r = DataArray[next++] & 255;
                final int g = DataArray[next++] & 255;
                final int a = DataArray[next++] & 255;

                // next has just moved four bytes, so next / 4 - 1 is the index of the pixel just
                // read.
                rgbArray[next/4 - 1] = b << 24 | a << 16 | g << 8 | r;
            }
        }

        return rgbArray;
    }

    /**
     * Packs each three-byte BGR pixel into 0x00RRGGBB, with no alpha; bytes 0x11, 0x22, 0x33
     * become 0x00332211.
     */
    private static int[] toBgrIntArray(final BufferedImage image) {

        int y, x, height = image.getHeight(), width = image.getWidth();
        int indexTar = 0, indexSrc = 0;

        int[] rgbArray = new int[height * width];

        final byte[] DataArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                final int b = DataArray[indexSrc++] & 0xff;
                final int g = DataArray[indexSrc++] & 0xff;
                final int r = DataArray[indexSrc++] & 0xff;

                rgbArray[indexTar++] = r << 16 | g << 8 | b;
            }
        }

        return rgbArray;
    }

    /**
     * Writes a complete 8-bit colour type 3 PNG: signature, IHDR, PLTE, tRNS only when alpha is
     * non-null, IDAT, then IEND, the order the PNG standard requires.
     */
    private void writePngChunks(final OutputStream out, final byte[] alpha, final byte[] palettedata, final byte[] imageData,
            final int width, final int height) throws IOException {

        out.write(PngChunk.SIGNATURE);

        final PngChunk ihdrChunk = PngChunk.createIhdr(width, height, (byte) 8, (byte) 3, (byte) 0, (byte) 0, (byte) 0);

        out.write(ihdrChunk.getLength());
        out.write(ihdrChunk.getType());
        out.write(ihdrChunk.getData());
        out.write(ihdrChunk.computeCrc());

        // Compressed before the palette is written; this order has no effect on the output, since
        // the stream receives the chunks in the order written below.
        final byte[] deflateData = deflateData(imageData);

        final PngChunk plteChunk = PngChunk.createPlte(palettedata);
        out.write(plteChunk.getLength());
        out.write(plteChunk.getType());
        out.write(plteChunk.getData());
        out.write(plteChunk.computeCrc());

        if (alpha != null) {
            final PngChunk trnsChunk = PngChunk.createTrns(alpha);
            out.write(trnsChunk.getLength());
            out.write(trnsChunk.getType());
            out.write(trnsChunk.getData());
            out.write(trnsChunk.computeCrc());
        }

        final PngChunk idatChunk = PngChunk.createIdat(deflateData);
        out.write(idatChunk.getLength());
        out.write(idatChunk.getType());
        out.write(idatChunk.getData());
        out.write(idatChunk.computeCrc());

        final PngChunk iendChunk = PngChunk.createIend();
        out.write(iendChunk.getLength());
        out.write(iendChunk.getType());
        out.write(iendChunk.getData());
        out.write(iendChunk.computeCrc());

    }

    /**
     * Builds an exact palette in first-seen order with a HashMap from ARGB value to index; returns
     * the index bytes, RGB triplets and alpha bytes, or null once a 257th distinct colour appears.
     */
    private static Object[] buildPalette(final int[] intRGB, final int width, final int height) {

        final int[] palette = new int[256];

        int maxIndex = 0, paletteIndex = 0, alphaIndex = 0;

        int tableIndex = 0, imageSize = height * width;
        final byte[] indexePixelArray = new byte[imageSize];

        final HashMap<Integer, Integer> hashTable = new HashMap<>();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int pixel = intRGB[tableIndex++];
                final Integer info = hashTable.get(pixel);

                if (info == null) {
                    // maxIndex is 256 only when 256 colours are already held, so this new colour
                    // cannot be indexed in 8 bits and the caller falls back to quantisation.
                    if (maxIndex > 255) {
                        return null;
                    }
                    hashTable.put(pixel, maxIndex);
                    indexePixelArray[paletteIndex++] = (byte) maxIndex;
                    palette[maxIndex++] = pixel;
                } else {
                    // Indices up to 255 fit in a signed byte after the cast; PNG reads them as
                    // unsigned, so 200 is stored as -56 and decoded as 200.
                    indexePixelArray[paletteIndex++] = (byte) ((int) info);
                }
            }
        }

        // Three bytes per palette entry, red, green, blue, in index order, as PLTE expects.
        final byte[] r = new byte[maxIndex * 3];
        final byte[] alpha = new byte[maxIndex];
        int t = 0;
        for (int i = 0; i < maxIndex; i++) {
            final int colour = palette[i];

            alpha[alphaIndex++] = (byte) (colour >>> 24);
            r[t++] = (byte)(colour >> 16);
            r[t++] = (byte)(colour >> 8);
            r[t++] = (byte) colour;
        }

        return new Object[]{indexePixelArray,r,alpha};
    }

    /**
     * adds a filter byte before each scan line
     */
    private static byte[] addFilterBytes(final BufferedImage image) throws IOException {

        // Each row of a packed raster is assumed to take scan.length / height bytes, already
        // byte-aligned as PNG requires for sub-byte depths.
        final byte[] scan = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int height = image.getHeight();
        final int scanLength = scan.length / height;
        byte[] line;

        try (final ByteArrayOutputStream dataArray = new ByteArrayOutputStream()) {

            int index = 0;

            for (int h = 0; h < height; h++) {
                dataArray.write(0);
                line = new byte[scanLength];
                System.arraycopy(scan, index, line, 0, line.length);
                dataArray.write(line);
                index += scanLength;
            }

            dataArray.close();
            return dataArray.toByteArray();
        }
    }

    private static byte[] packIndexedRows(final BufferedImage image,final int bitDepth, final int width) throws IOException {

        final byte[] scan = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Samples per byte: 8 at 1 bit, 4 at 2 bits and 2 at 4 bits.
        final int packDepth = bitDepth == 1 ? 8 :bitDepth == 2 ? 4 :2;
        final BitReader scanReader = new BitReader(scan, true);

        final byte[] rowData;
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            final BitWriter scanWriter = new BitWriter(baos);

            // span counts every sample slot in the buffer, bytes times samples per byte; a filter
            // byte is inserted before each run of width samples.
            int tot = 0, span = scan.length * packDepth;
            for (int c=0; c<span; c++) {
                if (tot == 0) {
                    scanWriter.writeZeroByte();    // filter byte at the start of each row
                }
                scanWriter.writeBits(scanReader.readBits(bitDepth), bitDepth);
                tot++;
                if (tot == width) {
                    tot = 0;
                }
            }
            // Completes the last partly filled byte before the bytes are collected.
            scanWriter.padToByte();     // write final byte of packed row
            baos.flush();
            baos.close();

            rowData = baos.toByteArray();
        }

        return rowData;
    }

    /**
     * Fallback for int rasters without a more specific packer: each int is split into bytes by
     * PngChunk.intToBytes and bands of them are written per pixel after a filter byte per row.
     */
    private static byte[] packComponentRows(final BufferedImage image, final int width, final int height, final int bands) {

        int index = 0;

        final ByteBuffer baos = ByteBuffer.allocate(width * height * bands + height);
        final int[] COMPV = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (final int curPix : COMPV) {

            if (index == 0) {
                baos.put((byte) 0);    // filter byte
            }

            final byte[] temp = PngChunk.intToBytes(curPix);

            // With 4 bands, bytes 1, 2, 3 are written before byte 0; with fewer bands the trailing
            // bytes are used; any other band count writes nothing for the pixel.
            switch (bands) { // spread pixel bytes into the buffer
                case 4:
                    baos.put(new byte[]{temp[1], temp[2], temp[3], temp[0]});
                    break;
                case 3:
                    baos.put(new byte[]{temp[1], temp[2], temp[3]});
                    break;
                case 2:
                    baos.put(new byte[]{temp[2], temp[3]});
                    break;
                case 1:
                    baos.put(temp[3]);
            }
            index++;

            if (index == width) {
                index = 0;
            }
        }
        return baos.array();
    }

    private static byte[] pack16BitRows(final BufferedImage image, final int width, final int height, final int bands) {

        int index = 0;

        final short[] pixelsShort = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        // Two bytes per 16-bit sample plus one filter byte per row.
        final ByteBuffer temp16 = ByteBuffer.allocate(pixelsShort.length * 2 + height);

        for (int c = 0; c < pixelsShort.length; c += bands) {

            if (index == 0) { // first pixel in row
                temp16.put((byte) 0); // filter bytes in DataBuffer
            }

            for (int cc = 0; cc < bands; cc++) {
                // ByteBuffer writes big-endian by default, which is the byte order PNG uses for
                // 16-bit samples.
                temp16.putShort(pixelsShort[c + cc]); // 16-bit value in two byte elements
            }

            index++;
            if (index == width) { // reset filter count for each scan
                index = 0;
            }
        }
        return temp16.array();
    }

    /**
     * Returns a filtered image as an array of bytes.
     */
    private static byte[] encodeScanlines(final BufferedImage image, final int bitDepth, final int bands, final int width, final int height) throws IOException {

        final ColorModel colorModel = image.getColorModel();

        // Picks the packer by sample depth; only 1, 2, 4, 8 and 16 are handled, and any other
        // depth yields null.
        switch (bitDepth) {
            case 1:
            case 2:
            case 4:
                return packIndexedRows(image, bitDepth, width);

            case 8:
                return packByDataType(image, bands, width, height, colorModel);

            case 16:
                return pack16BitRows(image, width, height, bands);

            default:
                return null;
        }
    }

    private static byte[] packByDataType(final BufferedImage image, final int bands, final int width, final int height, final ColorModel colorModel) {

        final WritableRaster raster = image.getRaster();
        final DataBuffer buf = raster.getDataBuffer();

        // Byte rasters are reordered or copied by image type; int rasters are unpacked by type or
        // colour model; other data types yield null.
        switch (buf.getDataType()) {

            case DataBuffer.TYPE_BYTE:
                switch (image.getType()) {

                    case BufferedImage.TYPE_3BYTE_BGR:
                        return packByteBgrRows(bands, image, height, width);

                    case BufferedImage.TYPE_4BYTE_ABGR:
                    case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                        return packByteBgraRows(bands, image, height, width);

                    default:
                        return packByteRows(bands, image, height, width);

                }

            // The named int types have fixed layouts; any other int raster with a DirectColorModel
            // is unpacked by its masks, and the rest fall back to raw byte splitting.
            case DataBuffer.TYPE_INT:
                if (image.getType() == BufferedImage.TYPE_INT_ARGB || image.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
                    return packIntArgbRows(width, height , image);
                } else if (image.getType() == BufferedImage.TYPE_INT_BGR) {
                    return packIntBgrRows(width, height , image);
                } else if (image.getType() == BufferedImage.TYPE_INT_RGB) {
                    return packIntRgbRows(width, height , image);
                } else if (colorModel instanceof DirectColorModel) {
                    return packDirectColorRows(colorModel, width, height , image);
                } else {
                    return packComponentRows(image, width, height, bands);
                }

            default:
                return null;
        }
    }

    /**
     * Writes R, G, B, then A when the colour model has alpha, each shifted down by its mask's
     * offset. The buffer is width * height * 4 (3 without alpha) plus one filter byte per row, so
     * 10 by 2 with alpha gives 82 bytes.
     */
    private static byte[] packDirectColorRows(final ColorModel colorModel, final int width, final int height,final BufferedImage image) {

        int next = 0, DataArrayPosition = 0;

        final int[] DataArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        final DirectColorModel cm0 = (DirectColorModel) colorModel;
        // Each shift moves that channel's byte into the low 8 bits, and the cast to byte keeps
        // only those bits.
        final long Rm = channelShift(cm0.getRedMask());
        final long Gm = channelShift(cm0.getGreenMask());
        final long Bm = channelShift(cm0.getBlueMask());
        final long Am = channelShift(cm0.getAlphaMask());
        final boolean hasAlpha = cm0.hasAlpha();

        int raw;

        byte[] rawData = new byte[width * height * (hasAlpha ? 4 : 3) + height];

        for (int y = 0; y < height; y++) {
            rawData[next++] = 0; // filter byte

            for (int x = 0; x < width; x++) {
                raw = DataArray[DataArrayPosition++];

                rawData[next++] = (byte) (raw >> (int) Rm);
                rawData[next++] = (byte) (raw >> (int) Gm);
                rawData[next++] = (byte) (raw >> (int) Bm);
                if (hasAlpha) {
                    rawData[next++] = (byte) (raw >> (int) Am);
                }
            }
        }

        return rawData;
    }

    /**
     * Writes R, G, B from bits 16 to 23, 8 to 15 and 0 to 7 of each pixel, after a filter byte per
     * row.
     */
    private static byte[] packIntRgbRows(final int width, final int height,final BufferedImage image) {

        int next = 0, x, y, raw, DataArrayPosition = 0;
        int r, g, b;

        byte[] rawData = new byte[width * height * 3 + height];
        final int[] DataArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {

            rawData[next++] = (byte) 0;         // filter byte
            for (x = 0; x < width; x++) {

                raw = DataArray[DataArrayPosition++];

                r = raw >> 16 & 255;
                g = raw >> 8 & 255;
                b = raw & 255;

                rawData[next++] = (byte) r;
                rawData[next++] = (byte) g;
                rawData[next++] = (byte) b;
            }
        }

        return rawData;
    }

    /**
     * For the 0x00BBGGRR layout, writes bits 0 to 7, then 8 to 15, then 16 to 23, so 0x00332211
     * becomes 0x11, 0x22, 0x33.
     */
    private static byte[] packIntBgrRows(final int width, final int height,final BufferedImage image) {

        int next = 0, DataArrayPosition = 0;
        int x, y, raw, b, g, r;

        byte[] rawData = new byte[width * height * 3 + height];
        final int[] DataArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {
            rawData[next++] = (byte) 0;         // filter byte
            for (x = 0; x < width; x++) {

                raw = DataArray[DataArrayPosition++];

                r = raw >> 16 & 255;
                b = raw & 255;
                g = raw >> 8 & 255;

                rawData[next++] = (byte) b;
                rawData[next++] = (byte) g;
                rawData[next++] = (byte) r;
            }
        }

        return rawData;
    }

    /**
     * Four bytes per pixel plus one filter byte per row, 10 by 2 giving 82 bytes.
     */
    private static byte[] packIntArgbRows(final int width, final int height,final BufferedImage image) {

        int next = 0, DataArrayPosition = 0;
        int x, y, raw, b, g, r, alpha;

        final byte[] rawData = new byte[(width * height << 2) + height];
        final int[] DataArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

        for (y = 0; y < height; y++) {
            rawData[next++] = (byte) 0;         // filter byte
            for (x = 0; x < width; x++) {
                raw = DataArray[DataArrayPosition++];

                // Written as bits 16 to 23, 8 to 15, 0 to 7, then 24 to 31, so ARGB 0x80112233
                // becomes 0x11, 0x22, 0x33, 0x80 in PNG's RGBA order.
                alpha = raw >> 24 & 255;
                r = raw & 255;
                b = raw >> 16 & 255;
                g = raw >> 8 & 255;

                rawData[next++] = (byte) b;
                rawData[next++] = (byte) g;
                rawData[next++] = (byte) r;
                rawData[next++] = (byte) alpha;
            }
        }

        return rawData;
    }

    /*
     * Copies the interleaved byte samples of each pixel unchanged, with a
     * filter byte before each row
     */
    private static byte[] packByteRows(final int bands, final BufferedImage image, final int height, final int width) {

        int next = 0, end;

        final byte[] DataArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final byte[] rawData = new byte[width * height * bands + height];

        end = DataArray.length;

        int tot = 0;
        // Steps one pixel of bands bytes at a time across the whole buffer, inserting a filter
        // byte every width pixels.
        for (int raw = 0; raw < end; raw += bands) {

            if (tot == 0) {
                rawData[next++] = (byte) 0; // filter byte
            }

            for (int bandValue = 0; bandValue < bands; bandValue++) {
                rawData[next++] = DataArray[raw + bandValue];
            }
            tot++;

            if (tot == width) {
                tot = 0;
            }
        }

        return rawData;
    }

    /*
     * Reorders 4 byte ABGR samples (Alpha, Blue, Green, Red) into RGBA order,
     * with a filter byte before each row
     */
    private static byte[] packByteBgraRows(final int bands, final BufferedImage image, final int height, final int width) {

        int next = 0;

        final byte[] DataArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final byte[] rawData = new byte[width * height * bands + height];

        final int end = DataArray.length;
        int tot = 0;

        for (int raw = 0; raw < end; raw += bands) {
            if (tot == 0) {
                rawData[next++] = (byte) 0; // filter byte
            }

            // Bytes at offsets 3, 2, 1, 0 of an ABGR pixel are R, G, B, A; 0x80, 0x10, 0x20, 0x30
            // becomes 0x30, 0x20, 0x10, 0x80.
            rawData[next++] = DataArray[raw + 3];
            rawData[next++] = DataArray[raw + 2];
            rawData[next++] = DataArray[raw + 1];
            rawData[next++] = DataArray[raw];

            tot++;

            if (tot == width) {
                tot = 0;
            }
        }

        return rawData;
    }

    /*
     * Reorders 3 byte BGR samples (Blue, Green, Red) into RGB order, with a
     * filter byte before each row
     */
    private static byte[] packByteBgrRows(final int bands, final BufferedImage image, final int height, final int width) {

        int next = 0;

        final byte[] DataArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int end = DataArray.length;

        int tot = 0;
        byte[] rawData = new byte[width * height * bands + height];

        for (int raw = 0; raw < end; raw += bands) {
            if (tot == 0) {
                rawData[next++] = (byte) 0; // filter byte
            }

            // Offsets 2, 1, 0 of a BGR pixel are R, G, B, so bytes 0x11, 0x22, 0x33 become 0x33,
            // 0x22, 0x11.
            rawData[next++] = DataArray[raw + 2];
            rawData[next++] = DataArray[raw + 1];
            rawData[next++] = DataArray[raw];

            tot++;

            if (tot == width) {
                tot = 0;
            }

        }

        return rawData;
    }

    /**
     * Maps the standard 8-bit masks for bits 0 to 7, 8 to 15 and 16 to 23 to shifts 0, 8 and 16;
     * any other mask, including 0, gives 24.
     */
    private static int channelShift(int mask) {
        switch(mask){
            case 255:
                return 0;
            case 65280:
                return 8;
            case 16711680:
                return 16;
            default:
                return 24;
        }
    }

    /**
     * derive bitDepth (from IHDR) from pixel data model (possible values :
     * 1,2,4,8,16)
     */
    private static int bitDepth(final int pixelSize, final int bands) {
        // Sub-byte pixel sizes are used as they are; otherwise bits per component are used when
        // they are 8 or 16, and anything else falls back to 8, so an 8-bit indexed model with 3
        // components gives 8 / 3 = 2 and thus 8.
        if (pixelSize < 8) {
            return pixelSize;
        } else {
            final int bitDepth = pixelSize / bands;
            if (bitDepth == 8 || bitDepth == 16) {
                return bitDepth;
            }
        }
        return 8;
    }

    /**
     * The level depends on the options: smallest output when quantising, asking for better
     * compression or optimising colours, fastest otherwise.
     */
    private byte[] deflateData(final byte[] imageData) throws IOException {
        final Deflater deflate;

        if (options.getCompressionFormat() == PngCompressionFormat.QUANTISED8BIT
                || options.getCompressionFormat() == PngCompressionFormat.ZLIB_BETTER_COMPRESSION
                || options.isOptimizeBasedOnColors()) {
            deflate = new Deflater(Deflater.BEST_COMPRESSION);
        } else {
            deflate = new Deflater(Deflater.BEST_SPEED);
        }

        deflate.setInput(imageData);

        // Half the input, capped at 4096 bytes; 3000 bytes of scanlines give 1500, and 100000 give
        // 4096.
        final int size = Math.min(imageData.length / 2, 1024 * 4);
        try (final ByteArrayOutputStream dataArray = new ByteArrayOutputStream(size)) {
            // Called before the loop so deflate flushes all input and finished() eventually
            // becomes true.
            deflate.finish();

            final byte[] buffer = new byte[size];
            while (!deflate.finished()) {

                final int deflateCount = deflate.deflate(buffer);
                dataArray.write(buffer, 0, deflateCount);
            }
            // Releases the deflater's native resources once all output has been collected.
            deflate.end();
            dataArray.close();

            return dataArray.toByteArray();
        }
    }
}
