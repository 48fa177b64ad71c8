/*
 * Encodes a BufferedImage as a single-tile JPEG 2000 codestream with one quality layer, optionally
 * preceded by JP2 boxes. write first calls createCodestream to fix geometry, wavelet choice and
 * quantisation exponents and mantissas from the quality option, then writes the main header
 * segments. After createTiles it calls buildPrecincts to lay out resolutions, bands and code
 * blocks. writeTile then colour-transforms, decomposes, quantises and entropy-codes each
 * component, with encodeCodeBlock writing packet headers and bodies. A DecodeContext carries the
 * geometry, parameters, coding style and tiles between these steps, so they must run in that
 * order.
 */
package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.raster.BigEndianByteWriter;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.jpeg2000.codec.BitWriter;
import com.fenrevia.image.jpeg2000.codec.TagTreeEncoder;
import com.fenrevia.image.jpeg2000.codec.CodeBlockEncoder;
import com.fenrevia.image.jpeg2000.codec.Tile;
import com.fenrevia.image.jpeg2000.codec.TileBand;
import com.fenrevia.image.jpeg2000.codec.TileComponent;
import com.fenrevia.image.jpeg2000.codec.Resolution;
import com.fenrevia.image.jpeg2000.codec.DecodeContext;
import com.fenrevia.image.jpeg2000.codec.CodingStyle;
import com.fenrevia.image.jpeg2000.codec.ImageGeometry;
import com.fenrevia.image.jpeg2000.codec.BandCoefficients;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.jpeg2000.options.Jpeg2000Format;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.raster.ByteArrayOutputBuffer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.jpedal.render.CodingParameters;
import org.jpedal.utils.CodeBlock;

/**
 * Keeps only the encoder options as state; everything else is built in a fresh DecodeContext on
 * each write call.
 */
public final class Jpeg2000Writer extends ConverterBase implements ImageWriter {

    /**
     * Defaults are used unless the constructor receives a provider; quality and format are read
     * from it on every write.
     */
    private Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();


    /**
     * A null provider keeps the default options; any other provider is cast to
     * Jpeg2000EncoderOptions, so one of another type makes the cast throw ClassCastException.
     */
    public Jpeg2000Writer(final FormatProvider formatProvider) {
        if(formatProvider != null) {
            this.options = (Jpeg2000EncoderOptions)formatProvider;
        }
    }

    public Jpeg2000Writer() {
        //Do nothing
    }
    /**
     * Write this image as a JPEG 2000 codestream, wrapped in a JP2 container if the options ask for it
     *
     * @param img The image to be written
     * @param out The stream to write to
     * @throws IOException if the stream cannot be written
     */
    @Override
    public final void write(final BufferedImage img, final OutputStream out) throws IOException {
        optimiseImage(img);
        final BufferedImage image = img;
        /* images of a custom type are redrawn as RGB */
        final BufferedImage afterICC;
        // A custom-typed image is painted onto a TYPE_INT_RGB image of the same size, so the
        // component count and pixel extraction below see a standard three-component layout.
        if (image.getType() == BufferedImage.TYPE_CUSTOM) {
            afterICC = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            afterICC.getGraphics().drawImage(image, 0, 0, null);
        } else {
            afterICC = image;
        }

        final BufferedImage target = afterICC;
        // The quality value both selects the wavelet (100 picks the reversible one) and sets the
        // quantisation mantissas used by the QCD segment and applyQuantization.
        final DecodeContext codestream = createCodestream(target, options.getQuality());

        final boolean wrapInJP2 = options.getFormat() == Jpeg2000Format.JP2;
        // The box lengths are fixed: 12 for the signature box, 20 for the file type box (8 header
        // bytes plus three 4-byte fields), and 30 for the header superbox. The superbox is 8 bytes
        // plus a 22-byte image header: 8 header bytes, 4 for height, 4 for width, 2 for the
        // component count and 4 single bytes.
        if (wrapInJP2) {
            // signature, file type and header boxes, then an open-ended codestream box
            out.write(intToBytes(12));
            out.write(intToBytes(0x6a502020));
            out.write(intToBytes(0x0d0a870a));
            out.write(intToBytes(20));
            out.write(intToBytes(0x66747970));
            out.write(intToBytes(0x6a703220));
            out.write(intToBytes(0));
            out.write(intToBytes(0x6a703220));
            out.write(intToBytes(30));
            out.write(intToBytes(0x6a703268));
            out.write(intToBytes(22));
            out.write(intToBytes(0x69686472));
            // Height comes before width here, the reverse of the order in the SIZ segment.
            out.write(intToBytes(codestream.imageGeometry.height));
            out.write(intToBytes(codestream.imageGeometry.width));
            // The component count takes two bytes, the high one always 0, which holds because
            // createCodestream sets only 1 or 3.
            out.write(0);
            out.write(codestream.imageGeometry.numComponents);
            // This 7 equals the per-component precision value that createCodestream stores and
            // buildSizSegment writes.
            out.write(7);
            out.write(7);
            out.write(0);
            out.write(0);
            out.write(intToBytes(0));
            out.write(intToBytes(0x6a703263));
        }

        // Start-of-codestream marker; every segment that follows is written big-endian.
        out.write(0xFF);
        out.write(0x4F);

        out.write(buildSizSegment(codestream.imageGeometry));
        final CodingParameters params = codestream.renderer;
        // The 14-byte COD segment holds the marker and a length of 12. Then come the style byte,
        // the progression byte, a two-byte layer count and the component-transform flag. Last are
        // the decomposition levels, the code-block width and height exponents minus 2, a zero
        // code-block style and the wavelet choice.
        final byte[] cod = new byte[14];
        final BigEndianByteWriter codWriter = new BigEndianByteWriter(cod);
        codWriter.writeShort(0xFF52);
        codWriter.writeShort(12);
        codWriter.writeByte(0x00);
        codWriter.writeByte(0x04);
        codWriter.writeShort(params.numLayers);
        codWriter.writeByte(params.multiComponentTransform);
        codWriter.writeByte(params.decompositionLevels);
        // Exponents of 6 are written as 4, which means 64-sample code blocks, the size
        // encodeCodeBlock assumes when it builds its grid.
        codWriter.writeByte(params.codeBlockWidthExp - 2);
        codWriter.writeByte(params.codeBlockHeightExp - 2);
        codWriter.writeByte(0);
        codWriter.writeByte(params.waveletTransform);
        out.write(cod);

        out.write(buildQcdSegment(codestream.codingStyle, codestream.renderer));

        // One tile-part header for tile 0 with a zero length field and one tile-part in total,
        // since the tile covers the whole image.
        final byte[] sot = new byte[12];
        final BigEndianByteWriter sotWriter = new BigEndianByteWriter(sot);
        sotWriter.writeShort(0xFF90);
        sotWriter.writeShort(10);
        sotWriter.writeShort(0);
        sotWriter.writeInt(0);
        sotWriter.writeByte(0);
        sotWriter.writeByte(1);
        out.write(sot);

        final byte[] sod = new byte[2];
        final BigEndianByteWriter sodWriter = new BigEndianByteWriter(sod);
        sodWriter.writeShort(0xFF93);
        out.write(sod);

        final int levels = codestream.renderer.decompositionLevels;
        final int components = codestream.imageGeometry.numComponents;
        // Tiles must exist before buildPrecincts, which reads tiles.get(0) and attaches the coding
        // style and parameters to it.
        codestream.createTiles();

        buildPrecincts(codestream);
        final Tile dct_tile = codestream.tiles.get(0);
        // One packed int per pixel; writeTile reads this array again for every component.
        final int[] rgb = new int[target.getWidth() * target.getHeight()];
        DecodeContext.convertToArgb(target, rgb);
        writeTile(rgb, codestream, dct_tile, levels, components, out);
        codestream.tiles.clear();

        // The end-of-codestream marker closes the stream; the JP2 codestream box declared no
        // length, so nothing may follow it.
        final byte[] eoc = new byte[2];
        final BigEndianByteWriter eocWriter = new BigEndianByteWriter(eoc);
        eocWriter.writeShort(0xFFD9);
        out.write(eoc);
    }

    /**
     * Splits an int into four big-endian bytes, e.g. 0x0d0a870a gives 0x0d, 0x0a, 0x87, 0x0a; the
     * unsigned shifts avoid sign-extension artefacts in the higher bytes.
     */
    private static byte[] intToBytes(final int value) {
        final byte[] p = new byte[4];
        p[0] = (byte) (value >>> 24);
        p[1] = (byte) (value >>> 16);
        p[2] = (byte) (value >>> 8);
        p[3] = (byte) value;
        return p;
    }

    /**
     * Builds geometry, coding parameters and per-band quantisation values for one tile the size of
     * the image; the returned context has no tiles yet.
     */
    private static DecodeContext createCodestream(final BufferedImage image, final int quality) {
        final DecodeContext codestream = new DecodeContext();
        final ImageGeometry siz = new ImageGeometry();
        final CodingParameters params = new CodingParameters();
        // Three or more colour-model components become three encoded components, so a fourth such
        // as alpha is not encoded; fewer become one.
        siz.numComponents = (image.getColorModel().getNumComponents() >= 3) ? 3 : 1;
        siz.width = image.getWidth();
        siz.height = image.getHeight();
        siz.tileWidth = image.getWidth();
        siz.tileHeight = image.getHeight();
        siz.componentInfo = new int[siz.numComponents][3];
        for (int i = 0; i < siz.numComponents; i++) {
            // Precision value 7 is also the shift applyColorTransform uses: 1 << 7 = 128 is
            // subtracted to centre 8-bit samples on zero.
            siz.componentInfo[i][0] = 7;
            siz.componentInfo[i][1] = 1;
            siz.componentInfo[i][2] = 1;
        }
        codestream.imageGeometry = siz;

        params.numLayers = 1;
        params.multiComponentTransform = (siz.numComponents == 3) ? 1 : 0;
        // Starts at one level when both sides are at least 2, then adds a level per halving while
        // both sides exceed 8. For 100 by 60 this goes 50x30, 25x15, 12x7, giving 4 levels; 16 by
        // 16 gives 2, and a 1-pixel-wide image gives 0.
        params.decompositionLevels = (image.getWidth() >= 2 && image.getHeight() >= 2) ? 1 : 0;
        int w = image.getWidth();
        int h = image.getHeight();
        while (w > 8 && h > 8 && params.decompositionLevels < 30) {
            w >>= 1;
            h >>= 1;
            params.decompositionLevels++;
        }
        params.codeBlockWidthExp = 6;
        params.codeBlockHeightExp = 6;
        // Quality exactly 100 selects the reversible wavelet; every other value takes the
        // irreversible path with quantisation.
        params.waveletTransform = (quality == 100) ? 1 : 0;
        codestream.renderer = params;

        final int levels = params.decompositionLevels;
        final CodingStyle style = new CodingStyle();
        style.usesPrecincts = true;
        style.guardBits = 2;
        style.progressionOrder = 0;
        // The arrays hold one entry for the resolution-0 band plus three per level, e.g. 13 for 4
        // levels. They are ordered like the subband list that writeTile and applyQuantization walk
        // by position.
        style.exponents = new int[(levels * 3) + 1];
        style.mantissas = new int[(levels * 3) + 1];
        // On the irreversible path the low band gets exponent 8, and every detail band gets 9,
        // since baseExp is raised only after level 0.
        if (params.waveletTransform == 0) {
            int baseExp = 8;
            int level;
            int idx = 0;
            for (level = 0; level <= levels; level++) {
                if (level == 0) {
                    style.exponents[idx++] = baseExp;
                    baseExp++;
                } else {
                    style.exponents[idx++] = baseExp;
                    style.exponents[idx++] = baseExp;
                    style.exponents[idx++] = baseExp;
                }
            }
            // All bands share one mantissa: quality 90 gives 200 and quality 0 gives 2000, both
            // within the 11 bits the QCD entry allows.
            final int baseMant = (100 - quality) * 20;
            style.mantissas[0] = baseMant;
            level = 0;
            while (level < levels) {
                style.mantissas[1 + (level * 3)] = baseMant;
                style.mantissas[2 + (level * 3)] = baseMant;
                style.mantissas[3 + (level * 3)] = baseMant;
                level++;
            }
        } else {
            // On the reversible path the exponents are 8 for the low band and 9, 9, 10 for each
            // level's three detail bands; the mantissas stay 0 from allocation.
            int level;
            final int baseExp = 8;
            int idx = 0;
            for (level = 0; level <= levels; level++) {
                if (level == 0) {
                    style.exponents[idx++] = baseExp;
                } else {
                    style.exponents[idx++] = baseExp + 1;
                    style.exponents[idx++] = baseExp + 1;
                    style.exponents[idx++] = baseExp + 2;
                }
            }
        }

        codestream.codingStyle = style;
        return codestream;
    }

    /**
     * The segment length counts 38 fixed bytes plus 3 per component, excluding the marker; for 3
     * components this is 47, in a 49-byte array.
     */
    private static byte[] buildSizSegment(final ImageGeometry siz) {
        final int length = 38 + (3 * siz.numComponents);
        final byte[] out = new byte[length + 2];
        final BigEndianByteWriter w = new BigEndianByteWriter(out);

        w.writeShort(0xFF51);
        w.writeShort(length);
        // Capability field, image offsets and tile offsets are all 0, and the tile size equals the
        // image size, so the image forms exactly one tile.
        w.writeShort(0);
        w.writeInt(siz.width);
        w.writeInt(siz.height);
        w.writeInt(0);
        w.writeInt(0);
        w.writeInt(siz.tileWidth);
        w.writeInt(siz.tileHeight);
        w.writeInt(0);
        w.writeInt(0);
        w.writeShort(siz.numComponents);

        for (int i = 0; i < siz.numComponents; i++) {
            w.writeByte(siz.componentInfo[i][0]);
            // Sampling factors are written as literal 1s, the same values componentInfo holds.
            w.writeByte(1);
            w.writeByte(1);
        }
        return out;
    }

    /**
     * Builds the QCD segment from the exponents and mantissas set by createCodestream, choosing
     * the layout by wavelet.
     */
    private static byte[] buildQcdSegment(final CodingStyle style, final CodingParameters params) {
        byte[] out;
        if (params.waveletTransform == 0) {
            // The length is 2 length bytes, 1 style byte and 2 bytes for each of the 3L + 1 bands,
            // i.e. 5 + 6L; with L = 4 that is 29.
            final int length = 5 + 6 * params.decompositionLevels;
            out = new byte[length + 2];
            final BigEndianByteWriter w = new BigEndianByteWriter(out);
            w.writeShort(0xFF5C);
            w.writeShort(length);
            // The guard-bit count sits in the top three bits, and the low value 2 asks for one
            // explicit step size per band.
            w.writeByte((style.guardBits << 5) | 2);
            for (int i = 0; i < style.exponents.length; i++) {
                // Each 16-bit entry is exponent << 11 | mantissa, e.g. 9 and 200 give 18432 | 200
                // = 18632; the fields stay apart only while the mantissa is below 2048.
                w.writeShort((style.exponents[i] << 11) | style.mantissas[i]);
            }
            return out;
        } else {
            // The length is 2 length bytes, 1 style byte and one byte per band, i.e. 4 + 3L. Each
            // byte carries the exponent in its top five bits, e.g. 10 << 3 = 80.
            final int length = 4 + 3 * params.decompositionLevels;
            out = new byte[length + 2];
            final BigEndianByteWriter w = new BigEndianByteWriter(out);
            w.writeShort(0xFF5C);
            w.writeShort(length);
            w.writeByte(style.guardBits << 5);
            for (int i = 0; i < style.exponents.length; i++) {
                w.writeByte(style.exponents[i] << 3);
            }
        }
        return out;
    }

    /**
     * Writes one component of the colour-transformed, level-shifted image into compData for every
     * pixel, so writeTile can reuse one float buffer across components.
     */
    private static void applyColorTransform(final int[] rgb, final float[] compData, final boolean reversible, final int prec, final int components, final int compIdx) {
        if (components == 3) {
            if (reversible) {

                final int compIdxLocal = compIdx;
                final int precLocal = prec;
                final float[] compDataLocal = compData;
                final int[] rgbLocal = rgb;
                final int len = rgbLocal.length;
                final int s = 1 << precLocal;
                for (int i = 0; i < len; i++) {
                    final int pixel = rgbLocal[i];
                    // The low byte is taken as r, bits 8 to 15 as g and bits 16 to 23 as b; the
                    // top byte is ignored.
                    final int r0 = pixel & 0xFF;
                    final int g0 = (pixel >> 8) & 0xFF;
                    final int b0 = (pixel >> 16) & 0xFF;
                    final int r = r0 - s;
                    final int g = g0 - s;
                    final int b = b0 - s;
                    // Example: bytes 200, 100, 50 shift to r 72, g -28, b -78. That gives
                    // component 0 = (-62) >> 2 = -16, component 1 = -50 and component 2 = 100.
                    switch (compIdxLocal) {
                        case 0:
                            // This reversible colour transform runs in integers and rounds down,
                            // as its inverse expects.
                            compDataLocal[i] = (r + 2 * g + b) >> 2;
                            break;
                        case 1:
                            compDataLocal[i] = b - g;
                            break;
                        default:
                            compDataLocal[i] = r - g;
                            break;
                    }
                }
            } else {

                final int compIdxLocal = compIdx;
                final int precLocal = prec;
                final float[] compDataLocal = compData;
                final int[] rgbLocal = rgb;
                final int len = rgbLocal.length;
                final int s = 1 << precLocal;
                for (int i = 0; i < len; i++) {
                    final int pixel = rgbLocal[i];
                    final int r0 = pixel & 0xFF;
                    final int g0 = (pixel >> 8) & 0xFF;
                    final int b0 = (pixel >> 16) & 0xFF;
                    final int r = r0 - s;
                    final int g = g0 - s;
                    final int b = b0 - s;
                    switch (compIdxLocal) {
                        case 0:
                            // For the pixel above this gives about 21.53 - 16.44 - 8.89 = -3.80
                            // for component 0; the result is kept as a float.
                            compDataLocal[i] = 0.299f * r + 0.587f * g + 0.114f * b;
                            break;
                        case 1:
                            compDataLocal[i] = -0.16875f * r - 0.33126f * g + 0.5f * b;
                            break;
                        default:
                            compDataLocal[i] = 0.5f * r - 0.41869f * g - 0.08131f * b;
                            break;
                    }
                }
            }

        } else {
            // With a single component the shift is applied to the low byte of each packed
            // value.
            final int s = 1 << prec;
            for (int i = 0, len = rgb.length; i < len; i++) {
                compData[i] = (rgb[i] & 0xFF) - s;
            }
        }
    }

    /**
     * Encodes every component of the single tile, writing one packet per resolution straight to
     * out. It also empties the tile's resolution, precinct and code-block lists as it goes.
     */
    private static void writeTile(final int[] rgb, final DecodeContext codestream, final Tile tile, final int levels, final int components, final OutputStream out) throws IOException {
        final int imgW = codestream.imageGeometry.width;
        final int imgH = codestream.imageGeometry.height;
        final boolean reversible = codestream.renderer.waveletTransform == 1;
        // This one buffer is shared by all components: applyColorTransform overwrites it,
        // decompose reads it, and the tile reference is dropped afterwards.
        final float[] compData = new float[imgW * imgH];

        for (int comp = 0; comp < components; comp++) {
            // Precision is read from component 0; createCodestream gives every component the same
            // value.
            final int prec = codestream.imageGeometry.componentInfo[0][0];
            final TileComponent tileComp = tile.components.get(comp);
            tileComp.componentSteps = compData;
            applyColorTransform(rgb, compData, reversible, prec, components, comp);
            // The returned list must hold one entry per band, in resolution then HL, LH, HH order.
            // It is matched to precincts by position below and to coding-style entries by position
            // in applyQuantization.
            final List<BandCoefficients> subbands = ImageTypeDetector.decompose(tileComp.componentSteps, imgW, imgH, levels, reversible);

            applyQuantization(subbands, codestream.codingStyle, reversible);
            int subbandIdx = 0;

            // Hands each band its quantised coefficients and stores the band exponent as its
            // missingBitPlanes.
            for (final Iterator<Resolution> it2 = tileComp.resolutions.iterator(); it2.hasNext(); ) {
                final Resolution res = it2.next();
                final List<TileBand> bands = res.precincts;
                for (final Iterator<TileBand> it22 = bands.iterator(); it22.hasNext(); ) {
                    final TileBand band = it22.next();
                    final BandCoefficients bc = subbands.get(subbandIdx);
                    band.stepSizes = bc.coefficients;
                    band.missingBitPlanes = bc.exponent;
                    subbandIdx++;
                }

            }
            // The coefficients now hang off the bands, so the list and the component buffer
            // reference are released.
            subbands.clear();
            tileComp.componentSteps = null;

            // Each resolution becomes one packet: a header starting with a 1 bit for a non-empty
            // packet, then the code-block data. Packets go out component by component, lowest
            // resolution first.
            for (int r = 0; r <= levels; r++) {
                final Resolution res = tileComp.resolutions.get(r);
                final BitWriter header = new BitWriter();
                header.writeBit(1);
                final ByteArrayOutputBuffer body = new ByteArrayOutputBuffer();
                for (final TileBand precinct : res.precincts) {
                    for (final CodeBlock block : precinct.codeBlocks) {
                        // All code blocks of a band are encoded before encodeCodeBlock runs,
                        // because the header needs each block's pass count, data length and zero
                        // bit-planes.
                        final CodeBlockEncoder encoder = new CodeBlockEncoder(codestream, precinct, block);
                        encoder.encode();
                    }
                    encodeCodeBlock(precinct, header, body);
                    precinct.codeBlocks.clear();
                    precinct.stepSizes = null;
                }
                // The whole header is flushed and written before any body bytes, since a packet's
                // data follows its header.
                header.flush();
                out.write(header.buffer, 0, header.length);
                out.write(body.buffer, 0, body.count);
                res.precincts.clear();
            }
            tileComp.resolutions.clear();
        }
        codestream.tiles.clear();
    }

    /**
     * Builds the resolutions of every tile component with their bands, then splits each band into
     * code blocks.
     */
    private static void buildPrecincts(final DecodeContext codestream) {
        final Tile tile = codestream.tiles.get(0);
        tile.defaultStyle = codestream.codingStyle;
        tile.codingParameters = codestream.renderer;
        final int levels = tile.codingParameters.decompositionLevels;
        final int tileW = tile.codingParameters.codeBlockWidthExp;
        final int tileH = tile.codingParameters.codeBlockHeightExp;

        for (final TileComponent tileComp : tile.components) {
            for (int res = 0; res <= levels; res++) {
                // With exponent 6 both caps leave 6; the limits of 15 for resolution 0 and 14
                // otherwise matter only for larger exponents.
                int precW = (res == 0) ? Math.min(tileW, 15) : Math.min(tileW, 14);
                int precH = (res == 0) ? Math.min(tileH, 15) : Math.min(tileH, 14);
                final Resolution resolution = new Resolution();
                // Resolution bounds are component bounds divided by 2^(levels - res), rounded up.
                // For width 100 and 4 levels, x1 is 7, 13, 25, 50 and 100 for resolutions 0 to 4.
                final int factor = 1 << (levels - res);
                resolution.x0 = (int) Math.ceil((1.0d * tileComp.x0) / factor);
                resolution.x1 = (int) Math.ceil((1.0d * tileComp.x1) / factor);
                resolution.y0 = (int) Math.ceil((1.0d * tileComp.y0) / factor);
                resolution.y1 = (int) Math.ceil((1.0d * tileComp.y1) / factor);
                Jpeg2000Decoder.updatePrecinctInfo(resolution, res, 15, 15);

                // Resolution 0 holds only the low band, whose extent is the component extent
                // divided by 2^levels, rounded up.
                if (res == 0) {
                    final int factor_2 = 1 << levels;
                    final TileBand band = new TileBand((byte) 0);
                    band.x1 = (int) Math.abs(Math.ceil((1.0d * tileComp.x1) / factor_2));
                    band.y1 = (int) Math.abs(Math.ceil((1.0d * tileComp.y1) / factor_2));
                    resolution.precincts.add(band);
                    DecodeContext.splitIntoCodeBlocks(resolution, band, precW, precH);
                } else {
                    // Detail bands at resolution r use a divisor of 2^(levels + 1 - r) and an
                    // offset of half that, subtracted in x for HL and HH and in y for LH and HH.
                    // For width 100, 4 levels and r = 1: divisor 16, offset 8, HL x1 = ceil(92/16)
                    // = 6, LH x1 = ceil(100/16) = 7.
                    final int factor_2 = 1 << ((levels + 1) - res);
                    final int offset = 1 << ((levels + 1) - res - 1);

                    // Bands are added as HL, LH, HH, the same order as the subband list and the
                    // coding-style arrays.
                    final TileBand bandHL = new TileBand((byte) 2);
                    bandHL.x1 = (int) Math.abs(Math.ceil((1.0d * tileComp.x1 - offset) / factor_2));
                    bandHL.y1 = (int) Math.abs(Math.ceil((1.0d * tileComp.y1) / factor_2));
                    resolution.precincts.add(bandHL);
                    DecodeContext.splitIntoCodeBlocks(resolution, bandHL, precW, precH);

                    final TileBand bandLH = new TileBand((byte) 1);
                    bandLH.x1 = (int) Math.abs(Math.ceil((1.0d * tileComp.x1) / factor_2));
                    bandLH.y1 = (int) Math.abs(Math.ceil((1.0d * tileComp.y1 - offset) / factor_2));
                    resolution.precincts.add(bandLH);
                    DecodeContext.splitIntoCodeBlocks(resolution, bandLH, precW, precH);

                    final TileBand bandHH = new TileBand((byte) 3);
                    bandHH.x1 = (int) Math.abs(Math.ceil((1.0d * tileComp.x1 - offset) / factor_2));
                    bandHH.y1 = (int) Math.abs(Math.ceil((1.0d * tileComp.y1 - offset) / factor_2));
                    resolution.precincts.add(bandHH);
                    DecodeContext.splitIntoCodeBlocks(resolution, bandHH, precW, precH);
                }
                tileComp.resolutions.add(resolution);
            }
        }
    }

    /**
     * Attaches each band's exponent and mantissa by position and, on the irreversible path,
     * replaces each coefficient with its quantisation index.
     */
    private static void applyQuantization(final List<BandCoefficients> subbands, final CodingStyle style, final boolean reversible) {
        if (reversible) {
            int index = 0;
            for (final Iterator<BandCoefficients> iterator = subbands.iterator(); iterator.hasNext(); ) {
                final BandCoefficients bc = iterator.next();
                // On the reversible path the exponents and zero mantissas are only recorded; the
                // coefficients keep their transform values.
                bc.exponent = style.exponents[index];
                bc.mantissa = style.mantissas[index];
                index++;
            }

        } else {

            final int log2PrecisionIncrement = 8;
            int index = 0;
            for (final Iterator<BandCoefficients> iterator = subbands.iterator(); iterator.hasNext(); ) {
                final BandCoefficients bc = iterator.next();
                bc.exponent = style.exponents[index];
                bc.mantissa = style.mantissas[index];
                // The step is 2^(8 + gain - exponent) * (1 + mantissa / 2048). For the low band at
                // quality 90: 2^(8 + 0 - 8) * (1 + 200/2048) ≈ 1.0977.
                final float stepSize = (float) (Math.pow(2, log2PrecisionIncrement + getGainBits(bc.bandType) - bc.exponent) * (1.0f + bc.mantissa / 2048f));
                for (int ii = 0, len = bc.coefficients.length; ii < len; ii++) {
                    final float coefficient = bc.coefficients[ii];
                    final int sign = (coefficient < 0f) ? -1 : 1;
                    final float absCoef = (coefficient < 0f) ? -coefficient : coefficient;
                    // Division truncates toward zero on both signs, so any value within one step
                    // of zero becomes 0; e.g. -5.0 / 1.0977 ≈ 4.56 gives -4.
                    bc.coefficients[ii] = sign * (int) (absCoef / stepSize);
                }
                index++;
            }

        }
    }

    /**
     * Band type 0, the resolution-0 band, gains 0 bits; type 3, the HH band, gains 2; types 1 and
     * 2 (LH, HL) gain 1.
     */
    private static int getGainBits(final int orientation) {
        switch (orientation) {
            case 0:
                return 0;
            case 3:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Writes the packet header bits for each code block of one band and appends each block's bytes
     * to body in the same row-major order.
     */
    private static void encodeCodeBlock(final TileBand precinct, final BitWriter header, final ByteArrayOutputBuffer body) {
        final int w = precinct.x1 - precinct.x0;
        final int h = precinct.y1 - precinct.y0;
        final int cbW = 64;
        final int cbH = 64;
        // The grid must have as many cells as precinct.codeBlocks, in row-major order; e.g. a 100
        // by 70 band gives 2 by 2, so four blocks.
        final int xCblocks = (int) Math.ceil((1.0d * w) / cbW);
        final int yCblocks = (int) Math.ceil((1.0d * h) / cbH);
        // Every inclusion value stays 0, so the first tag tree codes the same value for every
        // block.
        final int[] codeblockIncludedIn_packet = new int[xCblocks * yCblocks];
        final int[] firstNonZeroBitPlane = new int[codeblockIncludedIn_packet.length];
        int zeroBitPlaneIndex = 0;
        for (int j = 0; j < yCblocks; j++) {
            for (int i = 0; i < xCblocks; i++) {
                final CodeBlock codeBlock = precinct.codeBlocks.get(zeroBitPlaneIndex);
                firstNonZeroBitPlane[zeroBitPlaneIndex] = codeBlock.zeroBitPlanes;
                zeroBitPlaneIndex++;
            }
        }
        int blockIndex = 0;
        final TagTreeEncoder tree1 = new TagTreeEncoder(yCblocks, xCblocks, codeblockIncludedIn_packet);
        final TagTreeEncoder tree2 = new TagTreeEncoder(yCblocks, xCblocks, firstNonZeroBitPlane);
        for (int j = 0; j < yCblocks; j++) {
            for (int i = 0; i < xCblocks; i++) {
                final CodeBlock codeBlock = precinct.codeBlocks.get(blockIndex);
                tree1.encode(j, i, header);
                tree2.encode(j, i, header);

                final int numCodingPasses = codeBlock.encoded.passCount;
                writePassCount(header, numCodingPasses);
                final int dataLen = codeBlock.encoded.data.length;
                int bitLen = 0;
                // bitLen is the bit width of dataLen: 300 needs 9 bits, 1 needs 1, and 0 needs
                // none.
                int tempLen = dataLen;
                while (tempLen > 0) {
                    bitLen++;
                    tempLen >>= 1;
                }
                // codingPassesLog2 is floor(log2) of the pass count: 5 passes give ceilLog2 3, and
                // since 5 < 8 the value is 2, while 4 passes give 2.
                final int log2 = ceilLog2(numCodingPasses);
                int codingPassesLog2 = (numCodingPasses < (1 << log2)) ? (log2 - 1) : log2;
                // The length field is 3 + codingPassesLog2 bits, widened one bit per leading 1
                // until it holds bitLen. For 300 bytes and 5 passes, 5 bits grow to 9, giving four
                // 1s, a 0, no padding, then 300 in 9 bits. For 3 bytes and 1 pass, the field stays
                // 3 bits with one padding 0.
                int commaCodeLen = 3;
                int totalBits = commaCodeLen + codingPassesLog2;
                while (totalBits < bitLen) {
                    commaCodeLen++;
                    totalBits = commaCodeLen + codingPassesLog2;
                }
                final int k = commaCodeLen - 3;
                for (int z = 0; z < k; z++) {
                    header.writeBit(1);
                }
                header.writeBit(0);

                final int codingPassesLength = totalBits - bitLen;
                for (int cpl = 0; cpl < codingPassesLength; cpl++) {
                    header.writeBit(0);
                }
                header.writeBits(dataLen, bitLen);

                body.writeBytes(codeBlock.encoded.data);
                blockIndex++;
            }
        }
    }

    /**
     * Pass counts use codes of growing length: 1 is 0, 2 is 10, 3 to 5 are 4-bit 1100 to 1110, and
     * 6 to 36 are 9 bits starting with 1111 followed by passes - 6 in five bits.
     */
    private static void writePassCount(final BitWriter w, final int passes) {
        switch (passes) {
            case 1:
                w.writeBit(0);
                break;
            case 2:
                w.writeBit(1);
                w.writeBit(0);
                break;
            case 3:
            case 4:
            case 5:
                w.writeBits((passes + 9), 4);
                break;
            default:
                if (passes < 37) {
                    w.writeBits((0x01E0 | (passes - 6)), 9);
                } else {
                    w.writeBits((0xFF80 | (passes - 37)), 9);
                }
                break;
        }
    }

    /**
     * Returns the smallest r with 2^r >= x, e.g. 5 gives 3 and 8 gives 3. Zero, one or negative
     * input gives 0.
     */
    private static int ceilLog2(final int x) {
        int r = 0, v = 1;
        while (x > v) {
            v <<= 1;
            r++;
        }
        return r;
    }

}
