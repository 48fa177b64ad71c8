package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.convert.ImageConverter;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.codec.BandCoefficients;
import com.fenrevia.image.raster.Abgr32PixelReader;
import com.fenrevia.image.raster.Bgr24PixelReader;
import com.fenrevia.image.raster.ByteArrayOutputBuffer;
import com.fenrevia.image.raster.BufferedImagePixelReader;
import com.fenrevia.image.raster.Grayscale16PixelReader;
import com.fenrevia.image.raster.GrayscaleByteReader;
import com.fenrevia.image.raster.IndexedBytePixelReader;
import com.fenrevia.image.raster.IndexedPackedPixelReader;
import com.fenrevia.image.raster.IntArgbPixelReader;
import com.fenrevia.image.raster.IntRasterPixelReader;
import com.fenrevia.image.raster.IntRgbPixelReader;
import com.fenrevia.image.raster.PixelReader;
import com.fenrevia.image.raster.Rgb555PixelReader;
import com.fenrevia.image.raster.Rgb565PixelReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Static helpers that the whole tree calls under this name: image formats and types, compression,
 * matrices, PDF objects and text. Each member is here because a file of the tree calls it.
 */
public final class ImageTypeDetector {

    private ImageTypeDetector() {
    }

    // ---- image library: formats, image types, compression ----

    /**
     * Recognises an image format from the first bytes of its data (140 bytes are enough, as the
     * DICOM mark sits at offset 128).
     *
     * @param header the start of the data, or all of it
     * @return the format, {@link ImageType#UNSUPPORTED_IMAGE} if none is recognised
     */
    public static ImageType detect(final byte[] header) {
        final int n = header.length;
        if (n >= 3 && u(header, 0) == 0xFF && u(header, 1) == 0xD8 && u(header, 2) == 0xFF) {
            return ImageType.JPEG_IMAGE;
        }
        if (startsWith(header, 0, "\u0089PNG")) {
            return ImageType.PNG_IMAGE;
        }
        if (startsWith(header, 0, "GIF8")) {
            return ImageType.GIF_IMAGE;
        }
        if (startsWith(header, 0, "II*\0") || startsWith(header, 0, "MM\0*")) {
            return ImageType.TIFF_IMAGE;
        }
        if (startsWith(header, 0, "RIFF") && startsWith(header, 8, "WEBP")) {
            return ImageType.WEBP_IMAGE;
        }
        if (startsWith(header, 0, "\0\0\0\u000CjP  ") || startsWith(header, 0, "\u00FFO\u00FFQ")) {
            return ImageType.JPEG2000_IMAGE;
        }
        if (startsWith(header, 4, "ftyp")) {
            if (startsWith(header, 8, "heic") || startsWith(header, 8, "heix") || startsWith(header, 8, "mif1")) {
                return ImageType.HEIC_IMAGE;
            }
            if (startsWith(header, 8, "msf1") || startsWith(header, 8, "hevc") || startsWith(header, 8, "hevx")) {
                return ImageType.HEIC_MULTI_FRAME_IMAGE;
            }
        }
        if (startsWith(header, 128, "DICM")) {
            return ImageType.DICOM_IMAGE;
        }
        if (startsWith(header, 0, "8BPS")) {
            return ImageType.PSD_IMAGE;
        }
        if (n >= 2 && u(header, 0) == 0x01 && u(header, 1) == 0xDA) {
            return ImageType.SGI_IMAGE;
        }
        if (startsWith(header, 0, "\u00D7\u00CD\u00C6\u009A") || startsWith(header, 0, "\u0001\0\u0009\0") || startsWith(header, 0, "\u0002\0\u0009\0")) {
            return ImageType.WMF_IMAGE;
        }
        if (startsWith(header, 0, "\u0001\0\0\0") && startsWith(header, 40, " EMF")) {
            return ImageType.EMF_IMAGE;
        }
        if (startsWith(header, 0, "BM")) {
            return ImageType.BMP_IMAGE;
        }
        return ImageType.UNSUPPORTED_IMAGE;
    }

    private static int u(final byte[] data, final int i) {
        return data[i] & 0xFF;
    }

    private static boolean startsWith(final byte[] data, final int offset, final String mark) {
        final byte[] m = mark.getBytes(StandardCharsets.ISO_8859_1);
        if (data.length < offset + m.length) {
            return false;
        }
        for (int i = 0; i < m.length; i++) {
            if (data[offset + i] != m[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes a JPEG as TYPE_INT_ARGB; see {@link JpegDecoder#readAsArgb(byte[])}.
     *
     * @param data the whole JPEG file
     * @return the opaque ARGB image
     */
    public static BufferedImage readJpegAsArgb(final byte[] data) throws Exception {
        return new JpegDecoder().readAsArgb(data);
    }

    /**
     * Converts images whose layout the encoders do not read directly (custom types, 16-bit RGB,
     * indexed images with other than 8 bits per pixel) to TYPE_INT_ARGB, or TYPE_INT_RGB when they
     * have no alpha; returns any other image unchanged.
     */
    public static BufferedImage toCompatibleImage(final BufferedImage image) {
        switch (image.getType()) {
            case BufferedImage.TYPE_CUSTOM:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
                if (image.getColorModel().getPixelSize() == 8) {
                    return image;
                }
                break;
            default:
                return image;
        }
        return image.getColorModel().hasAlpha() ? ImageConverter.toArgb(image) : ImageConverter.toRgb(image, null);
    }

    /**
     * @return a reader of the image's pixels suited to its raster layout
     */
    public static PixelReader getPixelReader(final BufferedImage image) {
        if (image.getRaster().getParent() != null) {
            // a sub-image shares its parent's buffer, which the layout readers read from index 0
            return new BufferedImagePixelReader(image);
        }
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                return new IntRasterPixelReader(image);
            case BufferedImage.TYPE_INT_ARGB:
                return new IntArgbPixelReader(image);
            case BufferedImage.TYPE_INT_BGR:
                return new IntRgbPixelReader(image);
            case BufferedImage.TYPE_3BYTE_BGR:
                return new Bgr24PixelReader(image);
            case BufferedImage.TYPE_4BYTE_ABGR:
                return new Abgr32PixelReader(image);
            case BufferedImage.TYPE_USHORT_565_RGB:
                return new Rgb565PixelReader(image);
            case BufferedImage.TYPE_USHORT_555_RGB:
                return new Rgb555PixelReader(image);
            case BufferedImage.TYPE_BYTE_GRAY:
                return new GrayscaleByteReader(image);
            case BufferedImage.TYPE_USHORT_GRAY:
                return new Grayscale16PixelReader(image);
            case BufferedImage.TYPE_BYTE_INDEXED:
                return image.getColorModel().getPixelSize() == 8 ? new IndexedBytePixelReader(image) : new BufferedImagePixelReader(image);
            case BufferedImage.TYPE_BYTE_BINARY:
                return new IndexedPackedPixelReader(image);
            default:
                return new BufferedImagePixelReader(image);
        }
    }

    /**
     * Compresses data into the zlib format (as PDF FlateDecode and TIFF Deflate expect).
     *
     * @param data the bytes to compress
     * @param level the Deflater level, 0 to 9
     * @return the compressed bytes
     */
    public static byte[] deflate(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    // ---- HEIC and JPEG 2000 codecs ----

    /**
     * The image as the HEIC encoder reads it: TYPE_INT_RGB, any alpha dropped.
     *
     * @param image the image to encode
     * @return the image itself when it is TYPE_INT_RGB, else an RGB copy
     */
    public static BufferedImage prepareImage(final BufferedImage image) {
        return ImageConverter.toRgb(image, null);
    }

    /**
     * Encodes an image as one HEVC intra picture in a HEIF file: ftyp, meta (hdlr, pitm, iinf,
     * iloc, iprp with the hvcC, ispe, colr and, when the picture was padded, clap properties) and
     * mdat with the length-prefixed slice. The coded picture covers whole 8x8 blocks; the clean
     * aperture crops it back to the image.
     *
     * @param image the image, as prepareImage returns it
     * @param out receives the file
     */
    public static void encode(final BufferedImage image, final ByteArrayOutputBuffer out) throws IOException {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int codedWidth = (width + 7) & ~7;
        final int codedHeight = (height + 7) & ~7;
        final List<byte[]> nals = IntraFrameEncoder.encodeImage(image, codedWidth, codedHeight);
        final byte[] slice = nals.get(3);

        final byte[] ispe = fullBox("ispe", 0, ints(codedWidth, codedHeight));
        // BT.709 primaries, sRGB transfer, BT.601 matrix, full range: the encoder's YCbCr
        final byte[] colr = box("colr", "nclx".getBytes(StandardCharsets.ISO_8859_1), new byte[]{0, 1, 0, 13, 0, 6, (byte) 0x80});
        byte[] properties = concat(hvcC(nals), ispe, colr);
        byte[] associations = {(byte) 0x81, 2, 3};
        if (codedWidth != width || codedHeight != height) {
            properties = concat(properties, box("clap", ints(width, 1, height, 1, width - codedWidth, 2, height - codedHeight, 2)));
            associations = concat(associations, new byte[]{(byte) 0x84});
        }
        final byte[] ipma = fullBox("ipma", 0, ints(1), new byte[]{0, 1, (byte) associations.length}, associations);
        final byte[] iprp = box("iprp", box("ipco", properties), ipma);

        final byte[] ftyp = box("ftyp", "heic".getBytes(StandardCharsets.ISO_8859_1), ints(0), "mif1heic".getBytes(StandardCharsets.ISO_8859_1));
        final int dataOffset = ftyp.length + meta(iprp, 0, 0).length + 8;
        out.writeBytes(ftyp);
        out.writeBytes(meta(iprp, dataOffset, slice.length + 4));
        out.writeBytes(box("mdat", ints(slice.length), slice));
    }

    /** The meta box of the single image item 1 (type hvc1) whose data lies at offset. */
    private static byte[] meta(final byte[] iprp, final int offset, final int length) throws IOException {
        final byte[] hdlr = fullBox("hdlr", 0, ints(0), "pict".getBytes(StandardCharsets.ISO_8859_1), ints(0, 0, 0), new byte[1]);
        final byte[] pitm = fullBox("pitm", 0, new byte[]{0, 1});
        final byte[] infe = fullBox("infe", 2, new byte[]{0, 1, 0, 0}, "hvc1".getBytes(StandardCharsets.ISO_8859_1), new byte[1]);
        final byte[] iinf = fullBox("iinf", 0, new byte[]{0, 1}, infe);
        // 4-byte offsets and lengths, no base offset; item 1 in this file, one extent
        final byte[] iloc = fullBox("iloc", 0, new byte[]{0x44, 0, 0, 1, 0, 1, 0, 0, 0, 1}, ints(offset, length));
        return fullBox("meta", 0, hdlr, pitm, iinf, iloc, iprp);
    }

    /**
     * The HEVC decoder configuration record with the parameter sets, its profile, tier and level
     * and its chroma format and bit depths read from the sequence parameter set.
     */
    private static byte[] hvcC(final List<byte[]> nals) throws IOException {
        final NalBitReader sps = new NalBitReader(nals.get(1));
        // NAL header, then parameter set ids, sub-layer count and nesting flag
        sps.readBits(16);
        sps.readBits(8);
        final byte[] profile = new byte[12];
        for (int i = 0; i < 12; i++) {
            profile[i] = (byte) sps.readBits(8);
        }
        sps.readExpGolomb();
        final int chromaFormat = sps.readExpGolomb();
        if (chromaFormat == 3) {
            sps.readBits(1);
        }
        sps.readExpGolomb();
        sps.readExpGolomb();
        if (sps.readBits(1) != 0) {
            for (int i = 0; i < 4; i++) {
                sps.readExpGolomb();
            }
        }
        final int lumaDepth = sps.readExpGolomb();
        final int chromaDepth = sps.readExpGolomb();

        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(1);
        record.write(profile);
        // no spatial segmentation or parallelism given
        record.write(new byte[]{(byte) 0xF0, 0, (byte) 0xFC});
        record.write(0xFC | chromaFormat);
        record.write(0xF8 | lumaDepth);
        record.write(0xF8 | chromaDepth);
        // no frame rate; one temporal layer, nested; 4-byte NAL lengths
        record.write(new byte[]{0, 0, 0x0F});
        record.write(3);
        for (int i = 0; i < 3; i++) {
            final byte[] nal = nals.get(i);
            // complete array of the NAL type in the unit's header
            record.write(0x80 | (nal[0] >> 1 & 0x3F));
            record.write(new byte[]{0, 1, (byte) (nal.length >> 8), (byte) nal.length});
            record.write(nal);
        }
        return box("hvcC", record.toByteArray());
    }

    private static byte[] box(final String type, final byte[]... parts) throws IOException {
        final byte[] body = concat(parts);
        final ByteArrayOutputStream box = new ByteArrayOutputStream(body.length + 8);
        final DataOutputStream data = new DataOutputStream(box);
        data.writeInt(body.length + 8);
        data.write(type.getBytes(StandardCharsets.ISO_8859_1));
        data.write(body);
        return box.toByteArray();
    }

    private static byte[] fullBox(final String type, final int version, final byte[]... parts) throws IOException {
        return box(type, concat(ints(version << 24), concat(parts)));
    }

    private static byte[] ints(final int... values) {
        final byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                bytes[i * 4 + b] = (byte) (values[i] >> (24 - 8 * b));
            }
        }
        return bytes;
    }

    private static byte[] concat(final byte[]... parts) {
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (final byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    /** Lifting coefficients and scaling of the irreversible 9/7 wavelet. */
    private static final double ALPHA = -1.586134342059924;
    private static final double BETA = -0.052980118572961;
    private static final double GAMMA = 0.882911075530934;
    private static final double DELTA = 0.443506852043971;
    private static final double K = 1.230174104914001;

    /**
     * Forward wavelet transform of a JPEG 2000 tile component: at each level the reversible 5/3 or
     * the irreversible 9/7 lifting runs down the columns, then along the rows, of the low band
     * left by the level before. The samples are transformed in place.
     *
     * @param samples the component, row by row
     * @param width its width
     * @param height its height
     * @param levels the number of decomposition levels
     * @param reversible true for the 5/3 wavelet, false for the 9/7 one
     * @return the subbands: LL, then HL, LH and HH of each level from the coarsest
     */
    public static List<BandCoefficients> decompose(final float[] samples, final int width, final int height, final int levels, final boolean reversible) {
        final List<BandCoefficients> bands = new ArrayList<>();
        final float[] line = new float[Math.max(width, height)];
        int w = width;
        int h = height;
        for (int level = 0; level < levels; level++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    line[y] = samples[y * width + x];
                }
                liftLine(line, h, reversible);
                for (int y = 0; y < h; y++) {
                    samples[deinterleaved(y, h) * width + x] = line[y];
                }
            }
            for (int y = 0; y < h; y++) {
                System.arraycopy(samples, y * width, line, 0, w);
                liftLine(line, w, reversible);
                for (int x = 0; x < w; x++) {
                    samples[y * width + deinterleaved(x, w)] = line[x];
                }
            }
            final int lw = (w + 1) >> 1;
            final int lh = (h + 1) >> 1;
            // the finer levels go behind the coarser ones
            bands.add(0, band(samples, width, lw, lh, w, h, 3));
            bands.add(0, band(samples, width, 0, lh, lw, h, 1));
            bands.add(0, band(samples, width, lw, 0, w, lh, 2));
            w = lw;
            h = lh;
        }
        bands.add(0, band(samples, width, 0, 0, w, h, 0));
        return bands;
    }

    /** Position of sample i of a line of n after the low (even) samples are moved before the high ones. */
    private static int deinterleaved(final int i, final int n) {
        return (i & 1) == 0 ? i >> 1 : ((n + 1) >> 1) + (i >> 1);
    }

    private static BandCoefficients band(final float[] samples, final int stride, final int x0, final int y0, final int x1, final int y1, final int type) {
        final BandCoefficients band = new BandCoefficients();
        final int w = x1 - x0;
        band.coefficients = new float[w * (y1 - y0)];
        for (int y = y0; y < y1; y++) {
            System.arraycopy(samples, y * stride + x0, band.coefficients, (y - y0) * w, w);
        }
        band.bandType = type;
        return band;
    }

    /**
     * One-dimensional lifting of the first n values of x, extended symmetrically at both ends;
     * even positions become low-pass, odd ones high-pass values. A single value stays as it is.
     */
    private static void liftLine(final float[] x, final int n, final boolean reversible) {
        if (n < 2) {
            return;
        }
        if (reversible) {
            for (int i = 1; i < n; i += 2) {
                x[i] -= (float) Math.floor((x[i - 1] + x[i + 1 < n ? i + 1 : i - 1]) / 2);
            }
            for (int i = 0; i < n; i += 2) {
                x[i] += (float) Math.floor((x[i > 0 ? i - 1 : i + 1] + x[i + 1 < n ? i + 1 : i - 1] + 2) / 4);
            }
            return;
        }
        liftStep(x, n, 1, ALPHA);
        liftStep(x, n, 0, BETA);
        liftStep(x, n, 1, GAMMA);
        liftStep(x, n, 0, DELTA);
        for (int i = 0; i < n; i++) {
            x[i] = (float) ((i & 1) == 0 ? x[i] / K : x[i] * K);
        }
    }

    private static void liftStep(final float[] x, final int n, final int first, final double factor) {
        for (int i = first; i < n; i += 2) {
            final int left = i > 0 ? i - 1 : i + 1;
            final int right = i + 1 < n ? i + 1 : i - 1;
            x[i] = (float) (x[i] + factor * ((double) x[left] + x[right]));
        }
    }

    // ---- PDF engine: matrices, PDF objects, colour ----

    /**
     * An object of the given kind made from raw PDF bytes: a reference "n g R" is read from the
     * file, a dictionary (with any stream after it) is parsed. It keeps ref's reference unless
     * the bytes name another.
     */
    public static org.jpedal.i.f.PdfObject createObject(final org.jpedal.i.f.PdfObject ref, final org.jpedal.io.ObjectReader reader,
                                                        final byte[] data, final int type) {
        final org.jpedal.i.f.PdfObject object = new org.jpedal.i.f.PdfObject(ref.getReference());
        object.setUnresolvedData(data, type);
        object.setStatus(org.jpedal.i.f.PdfObject.UNRESOLVED_DATA); // the reader tells a reference from a dictionary
        reader.readObject(object);
        return object;
    }

    /** The point x, y mapped by the 3x3 matrix m (row vectors). */
    public static float[] transformPoint(final float[][] m, final float x, final float y) {
        return new float[]{x * m[0][0] + y * m[1][0] + m[2][0], x * m[0][1] + y * m[1][1] + m[2][1]};
    }

    /** Maps xy (x, y) by the 3x3 matrix m in place. */
    public static void transform(final float[][] m, final float[] xy) {
        final float[] p = transformPoint(m, xy[0], xy[1]);
        xy[0] = p[0];
        xy[1] = p[1];
    }

    /** A new 3x3 identity matrix. */
    public static float[][] createIdentity() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /** Product of two 3x3 matrices of doubles (row vectors: a point times a, then times b). */
    public static double[][] multiply(final double[][] a, final double[][] b) {
        final double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }

    /** Same as {@link #multiply(float[][], float[][])}: a then b. */
    public static float[][] concatenate(final float[][] a, final float[][] b) {
        return multiply(a, b);
    }

    /** The inverse of an affine 3x3 matrix (row vectors); the identity when it cannot be inverted. */
    public static float[][] inverse(final float[][] m) {
        final double det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
        if (det == 0) {
            return createIdentity();
        }
        final float a = (float) (m[1][1] / det), b = (float) (-m[0][1] / det), c = (float) (-m[1][0] / det), d = (float) (m[0][0] / det);
        return new float[][]{{a, b, 0}, {c, d, 0}, {-(m[2][0] * a + m[2][1] * c), -(m[2][0] * b + m[2][1] * d), 1}};
    }

    /** A 3x3 matrix (row vectors) as an AffineTransform. */
    public static java.awt.geom.AffineTransform toAffineTransform(final float[][] m) {
        return new java.awt.geom.AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
    }

    /** Same as {@link #toAffineTransform(float[][])}. */
    public static java.awt.geom.AffineTransform createTransform(final float[][] m) {
        return toAffineTransform(m);
    }

    /**
     * The box {x1, y1, x2, y2} mapped by a matrix {a b c d e f}: the smallest box holding its four
     * mapped corners, as {minX, minY, maxX, maxY}.
     */
    public static float[] transformRectangle(final float[] box, final float[] matrix) {
        final float[][] m = {{matrix[0], matrix[1], 0}, {matrix[2], matrix[3], 0}, {matrix[4], matrix[5], 1}};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (final float[] corner : new float[][]{{box[0], box[1]}, {box[2], box[1]}, {box[0], box[3]}, {box[2], box[3]}}) {
            final float[] p = transformPoint(m, corner[0], corner[1]);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        return new float[]{minX, minY, maxX, maxY};
    }

    /** The function of a function dictionary or stream, read through reader; null when it cannot be read. */
    public static org.jpedal.function.PdfFunction getFunction(final org.jpedal.i.f.PdfObject function, final org.jpedal.io.PdfObjectReader reader) {
        if (reader != null) {
            reader.checkResolved(function);
        }
        return org.jpedal.function.PdfFunction.create(function);
    }

    /**
     * Expands indexed samples (depth 1, 2, 4 or 8 bits, rows padded to bytes) of a w x h image to
     * RGB bytes through a palette of RGB triplets; indexes beyond the palette give black.
     */
    public static byte[] convertIndexedData(final byte[] rgbPalette, final int w, final int h, final int depth, final byte[] data,
                                            final boolean unused1, final boolean unused2) {
        final byte[] out = new byte[w * h * 3];
        final int bitsPerRow = w * depth, bytesPerRow = (bitsPerRow + 7) >> 3;
        final int mask = (1 << depth) - 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int index;
                if (depth == 8) {
                    final int p = y * bytesPerRow + x;
                    index = p < data.length ? data[p] & 255 : 0;
                } else {
                    final int bit = x * depth, p = y * bytesPerRow + (bit >> 3);
                    index = p < data.length ? ((data[p] & 255) >> (8 - depth - (bit & 7))) & mask : 0;
                }
                if (index * 3 + 2 < rgbPalette.length) {
                    final int o = (y * w + x) * 3;
                    out[o] = rgbPalette[index * 3];
                    out[o + 1] = rgbPalette[index * 3 + 1];
                    out[o + 2] = rgbPalette[index * 3 + 2];
                }
            }
        }
        return out;
    }

    /**
     * Combines an image and its soft mask (SMask) into RGBA bytes of the image's size: the colour
     * of the image in its colour space, and as alpha the mask's samples (scaled to the image,
     * inverted by a Decode of [1 0], with a Matte colour divided out).
     */
    public static byte[] applySoftMask(final org.jpedal.image.ImageData image, final org.jpedal.image.ImageData soft, final byte[] softData,
                                       final org.jpedal.i.f.PdfObject imageObj, final org.jpedal.i.f.PdfObject smaskObj,
                                       final org.jpedal.color.GenericColorSpace colorSpace) {
        final int w = image.getWidth(), h = image.getHeight();
        final BufferedImage rgb = org.jpedal.image.ImageData.createImage(colorSpace, image);
        final int mw = soft.getWidth(), mh = soft.getHeight();
        final int bpc = soft.getDepth() <= 0 ? 8 : soft.getDepth();
        final byte[] alpha = softData == null || mw <= 0 || mh <= 0 ? null : ImageHelper.convertBitDepth(1, bpc, mw, mh, softData);
        final float[] decode = smaskObj.getFloatArray(859785322);
        final boolean invert = decode != null && decode.length > 1 && decode[0] > decode[1];
        final float[] matte = smaskObj.getFloatArray(org.jpedal.i.f.PdfObject.key("Matte"));
        int matteRGB = 0;
        if (matte != null) {
            colorSpace.setColor(matte);
            matteRGB = colorSpace.getColor().getRGB();
        }
        final byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = rgb == null ? 0 : rgb.getRGB(x, y);
                int a = 255;
                if (alpha != null) {
                    final int p = (int) ((long) y * mh / h) * mw + (int) ((long) x * mw / w);
                    a = p < alpha.length ? alpha[p] & 255 : 255;
                    if (invert) {
                        a = 255 - a;
                    }
                }
                final int o = (y * w + x) * 4;
                for (int i = 0; i < 3; i++) {
                    int v = c >> (16 - 8 * i) & 255;
                    if (matte != null && a > 0) {
                        final int m = matteRGB >> (16 - 8 * i) & 255;
                        v = Math.max(0, Math.min(255, m + (v - m) * 255 / a));
                    }
                    out[o + i] = (byte) v;
                }
                out[o + 3] = (byte) a;
            }
        }
        return out;
    }

    /** An RGB image of w x h pixels from raw RGB bytes (three per pixel). */
    public static BufferedImage createImage(final int w, final int h, final byte[] raw) {
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] out = ((java.awt.image.DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i + 2 < out.length && i + 2 < raw.length; i += 3) {
            out[i] = raw[i + 2];
            out[i + 1] = raw[i + 1];
            out[i + 2] = raw[i];
        }
        return image;
    }

    /**
     * Hands an embedded font program to a renderer that writes fonts (value 10: the font, its
     * program from the FontDescriptor's FontFile, FontFile2 or FontFile3, and its name).
     */
    public static void registerFont(final org.jpedal.fonts.PdfFont font, final org.jpedal.render.GlyphRenderer renderer,
                                    final org.jpedal.i.f.PdfObject fontObject, final org.jpedal.io.PdfObjectReader reader) {
        if (font == null || renderer == null || fontObject == null) {
            return;
        }
        org.jpedal.i.f.PdfObject descriptor = fontObject.getDictionary(-1044665361); // FontDescriptor
        if (descriptor == null) {
            final org.jpedal.i.f.PdfArray descendants = fontObject.getArray(org.jpedal.i.f.PdfObject.key("DescendantFonts"));
            final org.jpedal.i.f.PdfObject cid = descendants.size() > 0 ? descendants.getDictionary(0) : null;
            descriptor = cid == null ? null : cid.getDictionary(-1044665361);
        }
        if (descriptor == null) {
            return;
        }
        for (final int key : new int[]{746093177, 2021292334, 2021292335}) { // FontFile, FontFile2, FontFile3
            final org.jpedal.i.f.PdfObject file = descriptor.getDictionary(key);
            if (file != null) {
                final byte[] data = reader.readStream(file, true, true, false, false, false, file.getCacheName(reader.getObjectReader()));
                if (data != null) {
                    renderer.setObjectValue(10, new Object[]{font, data, fontObject.getName(org.jpedal.i.f.PdfObject.key("BaseFont"))});
                }
                return;
            }
        }
    }

    // ---- HTML output and command line ----

    /** Product of two 3x3 matrices (row vectors: a point times a, then times b). */
    public static float[][] multiply(final float[][] a, final float[][] b) {
        final float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }

    /** A TYPE_INT_ARGB copy of the image. */
    public static java.awt.image.BufferedImage copyToArgb(final java.awt.image.BufferedImage image) {
        final java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        final java.awt.Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** The whole stream as UTF-8 text, closing it; empty for a null stream or a read error. */
    public static String readToString(final java.io.InputStream stream) {
        if (stream == null) {
            return "";
        }
        try (java.io.InputStream in = stream) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (final java.io.IOException e) {
            org.jpedal.utils.LogWriter.writeLog(e);
            return "";
        }
    }

    /** The whole stream as UTF-8 text (see {@link #readToString}). */
    public static String readText(final java.io.InputStream stream) {
        return readToString(stream);
    }

    /**
     * Named command-line arguments: each "--name" is a key; the argument after it is its value
     * unless that starts with "--" too, in which case the key gets an empty value. Arguments
     * that follow no key are ignored.
     */
    public static java.util.Map<String, String> parseArguments(final String[] args) {
        final java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                final boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
                map.put(args[i], hasValue ? args[++i] : "");
            }
        }
        return map;
    }

    /** A copy of the area, or null for none. */
    public static java.awt.geom.Area copyArea(final java.awt.geom.Area area) {
        return area == null ? null : new java.awt.geom.Area(area);
    }
}
