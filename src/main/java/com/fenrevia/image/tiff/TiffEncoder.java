/*
 * Encodes a BufferedImage as a single-strip TIFF page, either as a new big-endian file or as an
 * extra page appended to an existing file. writeImageIfd lays out each page as one contiguous
 * block: the directory entries, then the out-of-line values they point to (per-sample bit depths,
 * resolutions, XMP, colour map), then the pixel strip. All offsets in that block are absolute, so
 * the caller must pass the file position where the block will start: 8 after the header from
 * writeHeader, or the padded end of the existing file in append. Pixel bytes come from
 * encodePixelData, which reorders channels for each image type and then compresses them as the
 * shared encoderOptions say. append also walks the existing directory chain and points its last
 * next-directory field at the new block.
 */
package com.fenrevia.image.tiff;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.tiff.options.CompressionType;
import com.fenrevia.image.tiff.options.ResolutionUnit;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.tiff.tag.TiffTag;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

/**
 * Processes an Image as a Tiff and exports it to the provided OutputStream
 */
public class TiffEncoder extends ConverterBase implements ImageWriter {

    /**
     * Read on every write and append. The constructor and setEncoderOptions store the given object
     * itself rather than a copy.
     */
    private TiffEncoderOptions encoderOptions = new TiffEncoderOptions();

    /**
     * Constructor.
     */
    public TiffEncoder(final TiffEncoderOptions options) {
        // A null argument leaves the default TiffEncoderOptions in place.
        if (options != null) {
            encoderOptions = options;
        }
    }

    /**
     * Creates a TiffEncoder with default options.
     */
    public TiffEncoder() {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream os) throws IOException {
        // The two locals are named crosswise: inputWidth holds the height and h holds the width,
        // so the call below passes the width first and then the height, as writeImageIfd expects.
        final int inputWidth = image.getHeight(), h = image.getWidth();
        final BufferedImage out = ImageTypeDetector.toCompatibleImage(image);
        optimiseImage(image);
        writeHeader(os);
        // The header is 8 bytes long and points at offset 8, so this directory starts there and
        // all its internal offsets are computed from 8. Output from write is always big-endian.
        writeImageIfd(true, out, os, h, inputWidth, 8);
    }

    /**
     * Appends the image as a new page to the Tiff file at the given path.
     * If the file does not exist or is empty, a new single-page Tiff is written.
     *
     * @param image image to append
     * @param path target file
     * @throws IOException
     */
    public void append(BufferedImage image, String path) throws IOException {

        // The optimised image is converted to a compatible type before encoding, and its
        // dimensions, not those of the argument, are used below.
        final BufferedImage out = ImageTypeDetector.toCompatibleImage(optimiseImage(image));

        final File input = new File(path);
        // An existing non-empty file is treated as a TIFF and extended. A missing or empty file
        // gets a new single-page TIFF laid out as in write.
        if (input.exists() && input.length() > 0) {
            final int fileLength = (int) input.length();
            final int offset = fileLength % 8; // padding keeps the new directory on a word boundary
            final RandomAccessFile output = new RandomAccessFile(path, "rw");
            try {

            // Read byte order of the existing tiff
            final byte[] header = new byte[2];
            output.read(header);
            // Only the 'MM' marker selects big-endian. Anything else is read and written as
            // little-endian, and the new page is encoded in that same byte order.
            final boolean bigEndian = header[0] == 'M' && header[1] == 'M';

            // Pads with offset zero bytes after the current end. For example, a 1003-byte file
            // gets 3 bytes, and the new directory starts at 1006.
            output.seek(fileLength);
            for (int i = 0; i < offset; i++) {
                output.write(0);
            }

            final int ifdOffset = fileLength + offset;

            // Write directory offset
            patchIfdOffset(bigEndian, output, ifdOffset);

            // The new page is built in memory with absolute offsets based on ifdOffset and then
            // written in one piece. The seek below is needed because patchIfdOffset leaves the
            // file pointer inside the old last directory.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            writeImageIfd(bigEndian, out, baos, out.getWidth(), out.getHeight(), ifdOffset);

            baos.close();
            byte[] bytes = baos.toByteArray();
            output.seek(ifdOffset);
            output.write(bytes);
            } finally {
                // Closed in finally, so the file handle is released even when reading the old
                // chain or writing the new page throws.
                output.close();
            }
        } else {
            // New file: same layout as write, with a big-endian header followed by the first
            // directory at offset 8.
            final BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(path));
            final int inputWidth = out.getHeight(), h = out.getWidth();
            writeHeader(output);
            writeImageIfd(true, out, output, h, inputWidth, 8);
            output.close();
        }
    }

    /**
     * @deprecated Use {@link TiffEncoderOptions#getCompression()}
     */
    @Deprecated
    public boolean isCompressed() {
        // Any compression other than NONE counts as compressed, JPEG included.
        return encoderOptions.getCompression() != CompressionType.NONE;
    }

    /**
     * Gets the options that will be used for the next {@link TiffEncoder#write(java.awt.image.BufferedImage, java.io.OutputStream) write}.
     *
     * @return TIFF encoder options
     */
    public TiffEncoderOptions getEncoderOptions() {
        return encoderOptions;
    }

    /**
     * Sets the options that will be used for the next {@link TiffEncoder#write(java.awt.image.BufferedImage, java.io.OutputStream) write}.
     *
     * @param encoderOptions encoder options
     */
    public void setEncoderOptions(TiffEncoderOptions encoderOptions) {
        this.encoderOptions = encoderOptions;
    }

    /**
     * @deprecated Use {@link TiffEncoderOptions#setCompression(com.fenrevia.image.tiff.options.CompressionType)}
     */
    @Deprecated
    public void setCompressed(boolean compressed) {
        // true maps to plain DEFLATE. The finer deflate variants and JPEG cannot be chosen through
        // this method.
        if (compressed) {
            encoderOptions.setCompression(CompressionType.DEFLATE);
        } else {
            encoderOptions.setCompression(CompressionType.NONE);
        }
    }

    /**
     * Follows the directory chain of an existing TIFF, starting from the first-directory offset at
     * byte 4, to the directory whose next offset is zero. It then overwrites that zero with
     * ifdOffset in the file's byte order. Each directory is skipped as a 2-byte entry count plus
     * 12 bytes per entry, which leaves the pointer on its next-offset field.
     */
    private static void patchIfdOffset(final boolean bigEndian, final RandomAccessFile output, final int ifdOffset) throws IOException {
        // Find the end of the last directory
        output.seek(0);
        output.skipBytes(4);
        int nextIfd = readUInt32(output, bigEndian);
        // Guards against a chain that loops: an offset already seen ends the walk instead of
        // cycling forever. The first directory's offset is never recorded, so a loop back to it is
        // caught one lap later.
        final Set<Integer> visitedIfds = new HashSet<>();
        do {
            output.seek(nextIfd);
            final byte[] b = new byte[2];
            output.read(b);
            // The entry count is an unsigned 16-bit value. For example, bytes 00 0C read as 12 in
            // big-endian, and bytes 0C 00 read as 12 in little-endian.
            final int tagCount = bigEndian ? ((b[0] & 0xFF) << 8) | (b[1] & 0xFF)
                    : ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
            output.skipBytes(tagCount * 12);
        } while ((nextIfd = readUInt32(output, bigEndian)) != 0 && visitedIfds.add(nextIfd));
        // The loop stops just past the zero (or repeated) next-offset field, so stepping back 4
        // bytes lands on it.
        output.seek((int) output.getFilePointer() - 4);
        final int offsetValue = ifdOffset;
        // RandomAccessFile.write(int) keeps only the low 8 bits, so each shift selects one byte.
        // For example, 1006 (0x3EE) is written as 00 00 03 EE big-endian or EE 03 00 00
        // little-endian.
        if (bigEndian) {
            output.write(offsetValue >> 24);
            output.write(offsetValue >> 16);
            output.write(offsetValue >> 8);
            output.write(offsetValue & 0xFF);
        } else {
            output.write(offsetValue & 0xFF);
            output.write(offsetValue >> 8);
            output.write(offsetValue >> 16);
            output.write(offsetValue >> 24);
        }
    }

    /**
     * The header is always big-endian: 'MM', the magic number 42, and a first-directory offset of
     * 8, which is the header's own length.
     */
    private static void writeHeader(final OutputStream outputStream) throws IOException {
        // Signature
        outputStream.write(new byte[]{'M', 'M'});
        // Identity
        outputStream.write(new byte[]{0, 42});
        // Offset to first IFD
        outputStream.write(new byte[]{0, 0, 0, 8});
    }

    /**
     * Adds imageSize % 8 zero bytes. A number and its remainder mod 8 have the same parity, so the
     * page always ends on an even offset. For example, 13 bytes of data get 5 bytes of padding,
     * for 18 in total.
     */
    private static void writePadding(final OutputStream outputStream, final int imageSize) throws IOException {
        final int padding = imageSize % 8;
        for (int i = 0; i < padding; i++) {
            outputStream.write(0);
        }
    }

    /**
     * Must match the bytes encodePixelData produces: four for the packed and byte ARGB/ABGR types,
     * one for grey, bi-level and indexed, and three otherwise. The three also covers the types the
     * encoder redraws as RGB.
     */
    private static int getSamplesPerPixel(final BufferedImage bi) {
        final int samplesPerPixel;
        switch (bi.getType()) {
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
                samplesPerPixel = 4;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                samplesPerPixel = 1;
                break;
            default:
                samplesPerPixel = 3;
                break;
        }
        return samplesPerPixel;
    }

    /**
     * TYPE_BYTE_BINARY reports its packed pixel size (1, 2 or 4 bits), and 16-bit grey gives 16.
     * Every other type is written with 8 bits per sample.
     */
    private static int getBitsPerSample(final BufferedImage bi) {
        final int bitsPerSample;
        switch (bi.getType()) {
            case BufferedImage.TYPE_USHORT_GRAY:
                bitsPerSample = 16;
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                bitsPerSample = bi.getColorModel().getPixelSize();
                break;
            default:
                bitsPerSample = 8;
                break;
        }
        return bitsPerSample;
    }

    /**
     * Returns the strip bytes for the whole image. It first puts the pixels in TIFF sample order:
     * R, G, B and, where present, alpha, or single grey or index samples. It then compresses them
     * according to type. For JPEG the reordered bytes are not used, and the image itself is
     * JPEG-encoded instead.
     */
    private static byte[] encodePixelData(final BufferedImage bi, final CompressionType type) throws IOException {
        final byte[] stripData;
        int pos;

        switch (bi.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                final int h = bi.getHeight(), w = bi.getWidth();
                stripData = new byte[h * w * 3];
                pos = 0;
                // Each int holds 0xRRGGBB in its low 24 bits, so 0x336699 becomes 33 66 99.
                final int[] intData1 = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
                for (int i = 0, len = h * w; i < len; i++) {
                    final int rgb = intData1[i];
                    stripData[pos++] = (byte) (rgb >> 16);
                    stripData[pos++] = (byte) (rgb >> 8);
                    stripData[pos++] = (byte) (rgb);
                }
                break;
            case BufferedImage.TYPE_INT_BGR:
                final int inputHeight = bi.getHeight(), width = bi.getWidth();
                stripData = new byte[inputHeight * width * 3];
                pos = 0;
                // TYPE_INT_BGR keeps red in the low byte, so the shifts run the other way:
                // 0x996633 becomes 33 66 99.
                final int[] intData2 = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
                for (int i = 0, len = inputHeight * width; i < len; i++) {
                    final int rgb = intData2[i];
                    stripData[pos++] = (byte) rgb;
                    stripData[pos++] = (byte) (rgb >> 8);
                    stripData[pos++] = (byte) (rgb >> 16);
                }
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_ARGB:
                final int h2 = bi.getHeight(), inputWidth = bi.getWidth();
                stripData = new byte[(inputWidth * h2) << 2];
                pos = 0;
                // Alpha comes from the top byte and is written last, giving R, G, B, A. The
                // unsigned shift extracts it regardless of sign. Premultiplied values are written
                // as stored.
                final int[] intData3 = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
                for (int i = 0, len = h2 * inputWidth; i < len; i++) {
                    final int rgb = intData3[i];
                    stripData[pos++] = (byte) (rgb >> 16);
                    stripData[pos++] = (byte) (rgb >> 8);
                    stripData[pos++] = (byte) (rgb);
                    stripData[pos++] = (byte) (rgb >>> 24);
                }
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                // The raster stores each pixel as B, G, R bytes, so the three are written in
                // reverse.
                final byte[] byteData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                final int h4 = bi.getHeight(), w4 = bi.getWidth();
                stripData = new byte[h4 * w4 * 3];
                pos = 0;
                for (int i = 0, len = w4 * h4, i2; i < len; i++) {
                    i2 = i * 3;
                    stripData[pos++] = byteData[i2 + 2];
                    stripData[pos++] = byteData[i2 + 1];
                    stripData[pos++] = byteData[i2];
                }
                break;
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // Each pixel is stored as A, B, G, R, and reversing gives R, G, B, A. For example,
                // FF 10 20 30 becomes 30 20 10 FF.
                final byte[] bytes = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                final int h5 = bi.getHeight(), w5 = bi.getWidth();
                stripData = new byte[(h5 * w5) << 2];
                pos = 0;
                for (int i = 0; i < h5; i++) {
                    for (int j = 0, jOffset = i * w5 * 4, i4; j < w5; j++) {
                        i4 = jOffset + j * 4;
                        stripData[pos++] = bytes[i4 + 3];
                        stripData[pos++] = bytes[i4 + 2];
                        stripData[pos++] = bytes[i4 + 1];
                        stripData[pos++] = bytes[i4];
                    }
                }
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                // The raster's own backing array is used, so packed bits and palette indices go
                // out exactly as stored.
                stripData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                // Each 16-bit sample is written high byte first, whatever the directory's byte
                // order; for example, 0x1234 becomes 12 34.
                final short[] shortData = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
                stripData = new byte[(bi.getWidth() * bi.getHeight()) << 1];
                pos = 0;
                for (int i = 0, len = stripData.length / 2; i < len; i++) {
                    final int short_int = shortData[i] & 0xFFFF;
                    stripData[pos++] = (byte) (short_int >> 8);
                    stripData[pos++] = (byte) (short_int);
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                stripData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                break;
            default:
                final int h6 = bi.getHeight(), w6 = bi.getWidth();
                stripData = new byte[h6 * w6 * 3];
                pos = 0;
                // Draw other image types onto an RGB image first
                final BufferedImage rgbImage = new BufferedImage(w6, h6, BufferedImage.TYPE_INT_RGB);
                rgbImage.createGraphics().drawImage(bi, 0, 0, null);
                final int[] intData4 = ((DataBufferInt) rgbImage.getRaster().getDataBuffer()).getData();
                for (int i = 0, len = h6 * w6; i < len; i++) {
                    final int rgb = intData4[i];
                    stripData[pos++] = (byte) (rgb >> 16);
                    stripData[pos++] = (byte) (rgb >> 8);
                    stripData[pos++] = (byte) (rgb);
                }
                break;
        }

        switch (type) {
            case JPEG:
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final JpegEncoder je = new JpegEncoder();
                je.write(bi, baos);
                return baos.toByteArray();
            case DEFLATE:
            case DEFLATE_BETTER_COMPRESSION:
            case DEFLATE_BETTER_SPEED:
                // All three deflate options compress at level 9 here.
                return ImageTypeDetector.deflate(stripData, 9);
            case NONE:
            default:
                return stripData;
        }
    }

    /**
     * Palette size for bi-level and indexed images is 2 to the power of the pixel size: 2 for
     * 1-bit, 16 for 4-bit, 256 for 8-bit. Other types have no palette and give 0.
     */
    private static int getColorMapSize(final BufferedImage bi) {
        switch (bi.getType()) {
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                final IndexColorModel icm = (IndexColorModel) bi.getColorModel();
                return (int) Math.pow(2, icm.getPixelSize());
            default:
                return 0;
        }
    }

    /**
     * TIFF ColorMap layout: all reds, then all greens, then all blues, each a 16-bit value. Each
     * 8-bit value fills both bytes of its 2-byte slot, so 0xFF becomes 0xFFFF (full intensity) in
     * either byte order.
     */
    private static byte[] buildColorMap(final BufferedImage bi) {
        switch (bi.getType()) {
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                final IndexColorModel icm = (IndexColorModel) bi.getColorModel();
                final int colorMapSize = getColorMapSize(bi);
                // Three channels of colorMapSize entries at 2 bytes each, so 256 entries give 1536
                // bytes.
                final byte[] colorMapArray = new byte[colorMapSize * 3 * 2];
                int pos = 0;
                // The arrays are sized to 2 to the power of the pixel size. If the model holds
                // fewer entries, the remaining slots stay zero.
                final byte[] reds = new byte[colorMapSize];
                icm.getReds(reds);
                final byte[] greens = new byte[colorMapSize];
                icm.getGreens(greens);
                final byte[] blues = new byte[colorMapSize];
                icm.getBlues(blues);
                for (int i = 0; i < colorMapSize; i++) {
                    colorMapArray[pos] = reds[i];
                    colorMapArray[pos + 1] = reds[i];
                    pos += 2;
                }
                for (int i = 0; i < colorMapSize; i++) {
                    colorMapArray[pos] = greens[i];
                    colorMapArray[pos + 1] = greens[i];
                    pos += 2;
                }
                for (int i = 0; i < colorMapSize; i++) {
                    colorMapArray[pos] = blues[i];
                    colorMapArray[pos + 1] = blues[i];
                    pos += 2;
                }
                return colorMapArray;
            default:
                return null;
        }
    }

    /**
     * Outputs an Image File Directory (IFD) to the provided OutputStream
     *
     * @param bigEndian    A flag to denote whether the data is big-endian
     * @param bi           The Image represented by this IFD
     * @param outputStream An OutputStream to write this IFD
     * @param width        The width of the input image
     * @param inputHeight  The height of the input image
     * @param ifdOffset    The offset from the start of the file at which this IFD is being inserted
     * @throws IOException
     */
    private void writeImageIfd(final boolean bigEndian, final BufferedImage bi, final OutputStream outputStream, final int width, final int inputHeight, final int ifdOffset) throws IOException {
        // String.getBytes() uses the platform default charset, so the XMP entry's count is the
        // length in that encoding.
        final String xmpMetaData = encoderOptions.getXMPMetaData();
        byte[] xmpData = null;
        if (xmpMetaData != null) {
            xmpData = xmpMetaData.getBytes();
        }

        // These values and photometricInterpretation are provisional, because the JPEG case below
        // overrides them.
        int samplesPerPixel = getSamplesPerPixel(bi);
        int bitsPerSample = getBitsPerSample(bi);

        // Obtain colour map if it exists
        byte[] colorMapArray = buildColorMap(bi);

        // Photometric Interpretation
        boolean isMono = bi.getType() == BufferedImage.TYPE_USHORT_GRAY || bi.getType() == BufferedImage.TYPE_BYTE_GRAY;
        int photometricInterpretation = isMono
                // Black is Zero
                ? 1
                : colorMapArray != null
                    // RGB Palette
                    ? PhotometricInterpretation.RGB_Palette.value
                    // RGB
                    : PhotometricInterpretation.RGB.value;

        // Compression
        int compression = TiffCompression.Uncompressed.value;
        // JPEG forces YCbCr (6) for colour or 1 for grey, 8 bits per sample, one or three samples,
        // and no colour map, because the strip then holds a JPEG stream rather than raw samples.
        // Every deflate option maps to tag value 8, and NONE stays at 1.
        switch (encoderOptions.getCompression()) {
            case JPEG:
                compression = TiffCompression.JPEG_TechNote.value;
                photometricInterpretation = isMono ? 1 : PhotometricInterpretation.YCbCr.value;
                samplesPerPixel = bi.getType() == BufferedImage.TYPE_BYTE_GRAY || bi.getType() == BufferedImage.TYPE_USHORT_GRAY ? 1 : 3;
                colorMapArray = null;
                bitsPerSample = 8;
                break;
            case DEFLATE:
            case DEFLATE_BETTER_COMPRESSION:
            case DEFLATE_BETTER_SPEED:
                compression = TiffCompression.ADOBEDEFLATE.value;
                break;
        }

        // Index Entries
        final int indexEntryCount = 12 + (colorMapArray != null ? 1 : 0) + (xmpData != null ? 1 : 0);

        // Pixel data is encoded before any byte is written, because its length is needed for
        // StripByteCounts.
        final byte[] data = encodePixelData(bi, encoderOptions.getCompression());
        final int imageDataLength = data.length;

        // Directory size is a 2-byte entry count, 12 bytes per entry, and a 4-byte next-directory
        // offset. The count must equal the entries written below: twelve fixed ones plus an
        // optional XMP entry and an optional ColorMap entry.
        final int indexLength = 2 + indexEntryCount * 12 + 4;
        // Out-of-line values follow the directory in this order, and each offset here must match
        // the write order further down. For a 3-sample RGB page at ifdOffset 8 with no XMP or
        // palette, the directory ends at 158, the bit depths fill 158 to 163, the resolutions
        // start at 164 and 172, and the strip starts at 180.
        int dataOffset = ifdOffset + indexLength;

        // A single sample's depth fits inside its entry, so no space is reserved and the offset
        // stays -1.
        final int bitsPerSampleOffset = samplesPerPixel > 1 ? dataOffset : -1;
        if (samplesPerPixel > 1) {
            dataOffset += 2 * samplesPerPixel;
        }

        final int xResolutionOffset = dataOffset;
        dataOffset += 8;
        final int yResolutionOffset = dataOffset;
        dataOffset += 8;

        int xmpDataOffset = -1;
        if (xmpData != null) {
            xmpDataOffset = dataOffset;
            dataOffset += xmpData.length;
        }

        int colorMapOffset = -1;
        if (colorMapArray != null) {
            colorMapOffset = dataOffset;
            dataOffset += colorMapArray.length;
        }

        // From here on, the bytes must appear in exactly the order the offsets above assume.
        writeShort(outputStream, bigEndian, indexEntryCount);

        // Both dimensions are written as 16-bit SHORT values.
        writeDimensionEntry(outputStream, bigEndian, TiffTag.ImageWidth.id, width);
        writeDimensionEntry(outputStream, bigEndian, TiffTag.ImageHeight.id, inputHeight);

        // BitsPerSample: inline for a single sample, otherwise an offset to the per-sample values
        writeShort(outputStream, bigEndian, TiffTag.BitsPerSample.id);
        // Field type 3 is SHORT. With one sample the depth sits in the first 2 bytes of the 4-byte
        // value field. With more samples the entry holds the count plus the offset reserved
        // earlier.
        writeShort(outputStream, bigEndian, 3);
        if (samplesPerPixel == 1) {
            writeInt(outputStream, bigEndian, 1);
            writeShort(outputStream, bigEndian, bitsPerSample);
            writeShort(outputStream, bigEndian, 0);
        } else {
            writeInt(outputStream, bigEndian, samplesPerPixel);
            writeInt(outputStream, bigEndian, bitsPerSampleOffset);
        }
        writeShortEntry(outputStream, bigEndian, TiffTag.Compression.id, compression);
        writeShortEntry(outputStream, bigEndian, TiffTag.PhotometricInterpolation.id, photometricInterpretation);

        // One strip holds the whole image: it starts at the final dataOffset, covers all rows, and
        // its byte count is the encoded length.
        writeLongEntry(outputStream, bigEndian, TiffTag.StripOffsets.id, dataOffset);
        writeShortEntry(outputStream, bigEndian, TiffTag.SamplesPerPixel.id, samplesPerPixel);
        writeLongEntry(outputStream, bigEndian, TiffTag.RowsPerStrip.id, inputHeight);
        writeLongEntry(outputStream, bigEndian, TiffTag.StripByteCounts.id, imageDataLength);

        // Each resolution is an 8-byte RATIONAL, too large for the value field, so the entry holds
        // the offset reserved above.
        writeRationalEntry(outputStream, bigEndian, TiffTag.Xresolution.id, xResolutionOffset);
        writeRationalEntry(outputStream, bigEndian, TiffTag.Yresolution.id, yResolutionOffset);
        ResolutionUnit unit = encoderOptions.getResolutionUnit();
        writeShortEntry(outputStream, bigEndian, TiffTag.ResolutionUnit.id, unit.value);

        // XMP Meta Data
        if (xmpData != null) {
            writeShort(outputStream, bigEndian, TiffTag.XMP.id);
            writeShort(outputStream, bigEndian, 1);
            writeInt(outputStream, bigEndian, xmpData.length);
            writeInt(outputStream, bigEndian, xmpDataOffset);
        }

        // Colour Map
        if (colorMapArray != null) {
            writeShort(outputStream, bigEndian, TiffTag.ColorMap.id);
            writeShort(outputStream, bigEndian, 3);
            writeInt(outputStream, bigEndian, getColorMapSize(bi) * 3);
            writeInt(outputStream, bigEndian, colorMapOffset);
        }

        // A next-directory offset of 0 marks this as the last page. append later overwrites it
        // through patchIfdOffset.
        writeInt(outputStream, bigEndian, 0);

        // Write bits per sample
        if (samplesPerPixel > 1) {
            for (int i = 0; i < samplesPerPixel; i++) {
                writeShort(outputStream, bigEndian, bitsPerSample);
            }
        }

        // Resolution
        if (unit != ResolutionUnit.NONE) {
            // Each rational is written as numerator then denominator, so a resolution of 300 is
            // stored as 300/1. Both branches fill the 16 bytes reserved for the two resolutions,
            // with 1/1 when the unit is NONE.
            writeInt(outputStream, bigEndian, encoderOptions.getXResolution());
            writeInt(outputStream, bigEndian, 1);

            writeInt(outputStream, bigEndian, encoderOptions.getYResolution());
            writeInt(outputStream, bigEndian, 1);
        } else {
            for (int i = 0; i < 4; i++) {
                writeInt(outputStream, bigEndian, 1);
            }
        }
        // Write XMP
        if (xmpData != null) {
            outputStream.write(xmpData);
        }

        // Write Color Map
        if (colorMapArray != null) {
            outputStream.write(colorMapArray);
        }

        // The strip goes last, at the StripOffsets value computed above. For JPEG this is the
        // whole JPEG stream.
        outputStream.write(data);

        writePadding(outputStream, data.length);
    }

    // Entry of field type LONG (4)
    private static void writeLongEntry(final OutputStream outputStream, final boolean bigEndian, final int tagId, final int value) throws IOException {
        writeShort(outputStream, bigEndian, tagId);
        writeShort(outputStream, bigEndian, 4);
        // Count 1, with the 32-bit value held directly in the entry's value field.
        writeInt(outputStream, bigEndian, 1);
        writeInt(outputStream, bigEndian, value);
    }

    // Entry of field type SHORT (3)
    private static void writeShortEntry(final OutputStream outputStream, final boolean bigEndian, final int tagId, final int value) throws IOException {
        writeShort(outputStream, bigEndian, tagId);
        writeShort(outputStream, bigEndian, 3);
        writeInt(outputStream, bigEndian, 1);
        // A SHORT fills the first half of the 4-byte value field, and the second half is zero.
        writeShort(outputStream, bigEndian, value);
        writeShort(outputStream, bigEndian, 0);
    }

    // Image dimension entry, written with field type SHORT (3)
    private static void writeDimensionEntry(final OutputStream outputStream, final boolean bigEndian, final int tagId, final int value) throws IOException {
        // Produces the same 12 bytes as writeShortEntry, and the value field keeps only the low 16
        // bits of value.
        writeShort(outputStream, bigEndian, tagId);
        writeShort(outputStream, bigEndian, 3);
        writeInt(outputStream, bigEndian, 1);
        writeShort(outputStream, bigEndian, value);
        writeShort(outputStream, bigEndian, 0);
    }

    // Entry of field type RATIONAL (5), value is an offset
    private static void writeRationalEntry(final OutputStream outputStream, final boolean bigEndian, final int tagId, final int value) throws IOException {
        writeShort(outputStream, bigEndian, tagId);
        writeShort(outputStream, bigEndian, 5);
        writeInt(outputStream, bigEndian, 1);
        writeInt(outputStream, bigEndian, value);
    }

    /**
     * Reads four bytes and assembles them in the file's byte order; for example, 08 00 00 00 is 8
     * in little-endian. The result is a signed int, so values of 2^31 and above come back
     * negative.
     */
    private static int readUInt32(final RandomAccessFile raf, final boolean bigEndian) throws IOException {
        final byte[] b = new byte[4];
        raf.read(b);
        if (bigEndian) {
            return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                    | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        } else {
            return ((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16)
                    | ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
        }
    }

    /**
     * Only the low 16 bits of value are written. OutputStream.write(int) keeps the low 8 bits of
     * each argument, so the high byte needs no mask.
     */
    private static void writeShort(final OutputStream outputStream, final boolean bigEndian, final int value) throws IOException {
        if (bigEndian) {
            outputStream.write(value >> 8);
            outputStream.write(value & 0xFF);
        } else {
            outputStream.write(value & 0xFF);
            outputStream.write(value >> 8);
        }
    }

    /**
     * Writes all 32 bits in the chosen byte order; for example, 8 becomes 00 00 00 08 big-endian
     * or 08 00 00 00 little-endian.
     */
    private static void writeInt(final OutputStream outputStream, final boolean bigEndian, final int value) throws IOException {
        if (bigEndian) {
            outputStream.write(value >>> 24);
            outputStream.write(value >> 16);
            outputStream.write(value >> 8);
            outputStream.write(value & 0xFF);
        } else {
            outputStream.write(value & 0xFF);
            outputStream.write(value >> 8);
            outputStream.write(value >> 16);
            outputStream.write(value >> 24);
        }
    }

    /**
     * @deprecated Use {@link TiffEncoderOptions#setXMPMetaData(java.lang.String) }
     */
    @Deprecated
    public void setXMPMetaData(String meta) {
        // Stored on the shared options object, so it applies to every later write and append until
        // changed.
        encoderOptions.setXMPMetaData(meta);
    }

}
