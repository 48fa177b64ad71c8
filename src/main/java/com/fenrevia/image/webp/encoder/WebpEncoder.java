package com.fenrevia.image.webp.encoder;

import com.fenrevia.image.raster.LittleEndianByteWriter;
import com.fenrevia.image.raster.PixelReader;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Encodes images to the WebP format
 */
public final class WebpEncoder {

    /**
     * Token context for one frame, sized to one macroblock row and passed the macroblock column;
     * every encodeFrame call creates a new one.
     */
    private BlockTransform nonzeroContext;
    /**
     * Reconstructed right-hand column of the previous macroblock for Y (16), U (8) and V (8);
     * reset to -127 at the start of each macroblock row.
     */
    private byte[][] leftBorder;
    /**
     * Reconstructed bottom row of the macroblock row above, spanning the macroblock-aligned width
     * of each plane.
     */
    private byte[][] topBorder;
    /**
     * Shared zigzag output: each zigzag call overwrites it, so the result must be consumed before
     * the next call.
     */
    private final int[] scratch = new int[16];

    /**
     * Encodes a BufferedImage to WebP and writes it to the output stream
     *
     * @param bi BufferedImage to encode
     * @param stream OutputStream for data to write to
     * @param quality quality level, written as the 7 bit quantizer index
     * @throws IOException
     */
    public static void encode(final BufferedImage bi, final OutputStream stream, final int quality) throws IOException {

        final WebpEncoder wp = new WebpEncoder();

        // One luma byte per pixel; the same count sizes the raw alpha data.
        final int dataSize = bi.getWidth() * bi.getHeight();
        // Chroma buffers round up: a 5x3 image gets 3x2 chroma samples.
        final int chromaStride = (bi.getWidth() + 1) / 2;
        final int cHeight = (bi.getHeight() + 1) / 2;

        final byte[][] buf = new byte[3][];

        buf[0] = new byte[dataSize];
        buf[1] = new byte[chromaStride * cHeight];
        buf[2] = new byte[chromaStride * cHeight];

        // Equals planeWidth for the chroma planes, the row stride loadBlock reads them with.
        final int chromaWidth = chromaStride;

        final PixelReader pr = ImageTypeDetector.getPixelReader(bi);

        //Converts the RGB to YCbCr y = luma
        for(int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                final int rgb = pr.getRgb(x, y);
                final int r = (rgb >> 16) & 0xFF;

                // BT.601 studio-range luma stored minus 128, so samples are centred on zero. The
                // shift applies to the whole sum, and -112 is +16 - 128. White gives (220 * 255 +
                // 128) >> 8 = 219, so 107; black gives -112.
                buf[0][y * bi.getWidth() + x] = (byte) ((128 + 66 * r + 129 * ((rgb >> 8) & 0xFF) + 25 * (rgb & 0xFF) >> 8) - 112);
            }
        }

        //Converts the RGB to YCbCr u = blue projection, v = red projection
        for(int y = 0; y < bi.getHeight(); y+= 2){
            // Chroma comes from the top-left pixel of each 2x2 block and is not averaged.
            for (int x = 0; x < bi.getWidth(); x+= 2) {
                final int rgb = pr.getRgb(x, y);
                final int r = (rgb >> 16) & 0xFF;
                final int g = (rgb >> 8) & 0xFF;
                final int b  = rgb & 0xFF;

                final int idx = y/2 * chromaWidth + x/2;
                // The +128 chroma offset is left out, so U and V are centred on zero like luma;
                // any grey pixel gives 128 >> 8 = 0.
                buf[1][idx] =  (byte) (128 - 38*r - 74*g + 112*b >> 8);
                buf[2][idx] =  (byte) (128 + 112*r - 94*g - 18*b >> 8);
            }
        }

        final Rectangle output = new Rectangle(bi.getWidth(), bi.getHeight());
        final YuvPlanes yuv = new YuvPlanes(bi.getWidth(), bi.getHeight(), buf, PlaneLayout.DEFAULT);

        final byte[] vp8Data;
        final boolean hasTransparency = hasAlpha(bi);
        // ByteSink writes straight into this array and cannot grow it, so the frame must fit in
        // max(512, 3 bytes per pixel).
        final int maxSize = Math.max(512, bi.getWidth() * bi.getHeight()*3);
        final ByteSink sink = new ByteSink(new byte[maxSize]);

        //Encodes the VP8 bitstream, padded to an even length
        final int encodedLength = wp.encodeFrame(yuv, sink, quality);
        // RIFF chunks have even length; the extra byte is copied from the sink just past the frame
        // end.
        if(encodedLength % 2 != 0){
            vp8Data = new byte[encodedLength + 1];
        }else {
            vp8Data = new byte[encodedLength];
        }
        System.arraycopy(sink.buffer, 0, vp8Data, 0, vp8Data.length);

        // 8 bytes of VP8 chunk header (tag and size) plus 12 bytes of RIFF header ("RIFF", size,
        // "WEBP").
        final int dataLen = vp8Data.length + 8 + 12;
        int size = dataLen;
        if (hasTransparency) {
            // Alpha adds the raw alpha bytes, 9 bytes for the ALPH tag, size and header byte, and
            // 18 bytes for VP8X (8 header, 10 payload).
            size += dataSize + 9 + 10 + 8;
            // Here 1 + dataSize is odd, so writeAlphaChunk appends a pad byte; for example, 4x4
            // pixels need 17 + 1.
            if (dataSize % 2 == 0) {
                size++;
            }
        }
        final byte[] outBuf = new byte[size];
        final LittleEndianByteWriter writer = new LittleEndianByteWriter(outBuf);

        writer.writeBytes("RIFF".getBytes());
        // The RIFF size leaves out the 8 bytes of the "RIFF" tag and this field.
        writer.writeInt(outBuf.length - 8);
        writer.writeBytes("WEBP".getBytes());
        if (hasTransparency) {

            writer.writeBytes("VP8X".getBytes());
            // VP8X payload: a flag byte (0x10 marks alpha), 3 reserved bytes, then canvas width
            // and height minus one in 24 bits each.
            writer.writeInt(0x0a);
            writer.writeByte(0x10);
            writer.writeMedium(0x000000);
            writer.writeMedium(bi.getWidth() - 1);
            writer.writeMedium(bi.getHeight() - 1);

            // ALPH must come before the VP8 chunk it belongs to.
            writeAlphaChunk(bi, writer);
        }

        writer.writeBytes("VP8 ".getBytes());
        writer.writeInt(vp8Data.length);
        writer.writeBytes(vp8Data);
        stream.write(outBuf);
    }

    /**
     * Creates a ALPH chunk
     *
     * @param bi BufferedImage whose alpha values are written
     * @param writer the output writer to write the chunk to
     */
    private static void writeAlphaChunk(final BufferedImage bi, final LittleEndianByteWriter writer) {

        // The payload is one header byte plus one alpha byte per pixel, row by row.
        final int rawDataLen = bi.getHeight() * bi.getWidth();

        writer.writeBytes("ALPH".getBytes());
        writer.writeInt(1 + rawDataLen);
        // Header byte 0 means no compression, no filtering and no pre-processing, so raw alpha
        // bytes follow.
        writer.writeByte(0);

        int index = 0;

        final byte[] rawData = new byte[rawDataLen];
        final PixelReader pr = ImageTypeDetector.getPixelReader(bi);

        //Collects the alpha value of each pixel
        for(int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                // The unsigned shift keeps the alpha byte without sign extension.
                rawData[index++] = (byte) (pr.getArgb(x,y) >>> 24);
            }
        }
        writer.writeBytes(rawData);

        // Pads to even length; the pad byte is not counted in the chunk size.
        if ((1 + rawData.length) % 2 == 1) {
            writer.writeByte(0);
        }
    }

    /**
     * Checks if the image has transparency or not
     *
     * @param bi BufferedImage to check
     * @return True if image has transparency, else false
     */
    private static boolean hasAlpha(final BufferedImage bi) {
        // Only these two types are scanned; any other type is written without VP8X and ALPH.
        if (bi.getType() == BufferedImage.TYPE_INT_ARGB ||
                bi.getType() == BufferedImage.TYPE_4BYTE_ABGR) {

            final PixelReader pr = ImageTypeDetector.getPixelReader(bi);

            //Checks if transparency exists or not
            for (int y = 0; y < bi.getHeight(); y++) {
                for (int x = 0; x < bi.getWidth(); x++) {
                    // Stops at the first pixel that is not fully opaque; an opaque image is
                    // scanned in full.
                    if (pr.getArgb(x,y) >>> 24 != 0xFF) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates encoder
     */
    private WebpEncoder() {

    }

    /**
     * Encodes image to lossy WebP
     *
     * @param yuv Colour space for the image
     * @param output Sink to write to
     * @param qf Quality factor
     * @return Size of data
     */
    private int encodeFrame(final YuvPlanes yuv, final ByteSink output, final int qf) {
        // Counts round up, with the shift applied after the add: width 17 gives (17 + 15) >> 4 =
        // 2.
        final int hMacroblockCount = yuv.width + 15 >> 4;
        final int vMacroblockCount = yuv.height + 15 >> 4;

        nonzeroContext = new BlockTransform(hMacroblockCount);
        // Left and top borders are used for the DC prediction.
        // Data flow is following:
        //   - left and top frame borders (-127 and 127 respectively) are stored for the first MB.
        //   - left border is overwritten by the last column of Y, U and V after each MB is reconstructed.
        //   - top border is overwritten by the last row of Y, U and V after each MB is reconstructed. pitches are MB width aligned.
        leftBorder = new byte[][]{new byte[16], new byte[8], new byte[8]};
        // Sized to the aligned width: 2 macroblocks give 32 luma and 16 chroma samples, so edge
        // macroblocks still find 16 or 8 top samples.
        topBorder = new byte[][]{
                new byte[hMacroblockCount << 4],
                new byte[hMacroblockCount << 3],
                new byte[hMacroblockCount << 3]};
        fillRows(leftBorder, (byte) -127);
        fillRows(topBorder, (byte) 127);

        final YuvPlanes macroblockYuv;
        {
            final PlaneLayout layoutMapping = PlaneLayout.DEFAULT;
            final int[] bytesPerPlane = new int[3];
            for (int plane = 0; plane < 3; plane++) {
                // With DEFAULT this gives 256 bytes for Y (16x16) and 64 each for U and V (8x8).
                bytesPerPlane[layoutMapping.componentMap[plane]] += (16 >> layoutMapping.horizontalShifts[plane]) * (16 >> layoutMapping.verticalShifts[plane]);
            }

            int index = 0;
            // Planes with no bytes are dropped; DEFAULT keeps all three, so planes[0..2] hold the
            // reconstructed Y, U and V of one macroblock.
            for (int plane = 0; plane < 3; plane++) {
                if (bytesPerPlane[plane] != 0)
                    index++;
            }
            final byte[][] macroblockBuf = new byte[index][];
            index = 0;
            for (int plane = 0; plane < 3; plane++) {
                if (bytesPerPlane[plane] != 0) {
                    macroblockBuf[index++] = new byte[bytesPerPlane[plane]];
                }
            }

            new Rectangle(16, 16);
            macroblockYuv = new YuvPlanes(16, 16, macroblockBuf, layoutMapping);
        }

        final int width = yuv.width;
        final int height = yuv.height;

        final ByteSink header = output;
        // Three bytes are kept for the frame tag, patched at the end once the first partition size
        // is known.
        header.writeThreeBytes(new byte[] {0x00, 0x00, 0x00}); //Frame header placeholder

        // start code and frame dimensions
        header.writeByte((byte) 0x9d);
        header.writeByte((byte) 0x01);
        header.writeByte((byte) 0x2a);
        // Each dimension uses the low 14 bits of a 16-bit field; the top 2 bits are the scale
        // field, zero for sizes up to 16383.
        header.writeShort((short) width);
        header.writeShort((short) height);

        // header partition
        final int startPosition = output.getPosition();
        // encode header data
        final BoolEncoder headerPartition = new BoolEncoder(output);  // Boolean encoder for the first partition

        //Writes the headers into the file up to coefficient encoding
        writeHeader(headerPartition, qf);

        //writes current macroblock data
        for (int mbY_init = 0; mbY_init < vMacroblockCount; ++mbY_init) {
            // Key-frame macroblock header: bits 1, 0, 0 under probabilities 145, 156 and 163
            // select 16x16 DC prediction for luma, and 0 under 142 selects DC for chroma. There is
            // no segment id or skip flag, matching the frame header, and the loop below must
            // predict the same way.
            for (int mbX_init = 0; mbX_init < hMacroblockCount; ++mbX_init) {
                headerPartition.writeBool(145, 1);
                headerPartition.writeBool(156, 0);
                headerPartition.writeBool(163, 0);
                headerPartition.writeBool(142, 0);
            }
        }
        // Flush before measuring, since the size goes into the frame tag.
        headerPartition.flush();
        final int headerSize = output.getPosition() - startPosition;
        // The token partition follows the first directly; the header declares a single token
        // partition, so no partition size table sits between them.
        final BoolEncoder btok = new BoolEncoder(output);

        for (int mbY = 0; mbY < vMacroblockCount; ++mbY) {

            // The first macroblock of each row has no left neighbour.
            fillRows(leftBorder, (byte) -127);
            for (int mbX = 0; mbX < hMacroblockCount; ++mbX) {
                //writes the luma component
                final int[][] blocks = buildLuma(yuv, mbX << 4, mbY << 4);
                // After forwardDct, the 16 DC coefficients form their own block, which is
                // WHT-transformed and written before the luma blocks.
                final int[] coeffs = extractDc(blocks);
                BlockTransform.forwardWht(coeffs);
                BlockTransform.quantizeDc(coeffs, qf);

                nonzeroContext.writeDcTokens(btok,
                        zigzag(coeffs, scratch), mbX);
                // Quantizes the blocks in place; transformLumaDc relies on them holding quantized
                // values.
                writeLuma(mbX, btok, blocks, qf);
                // Reconstruct as the decoder will, so later predictions use the same borders the
                // decoder sees and errors don't accumulate.
                transformLumaDc(coeffs, blocks, qf);
                // This predictDc call equals the one in buildLuma, because the borders are only
                // updated further down.
                storeBlocks16(macroblockYuv.planes[0], predictDc(mbX << 4, mbY << 4), blocks);

                // encode chroma

                //Writes the chroma component
                final int mbY8 = mbY << 3;
                final int mbX8 = mbX << 3;


                // Both predictions are taken before this macroblock updates the borders.
                final byte uPred = predictChroma(1, mbX8, mbY8);
                final byte vPred = predictChroma(2, mbX8, mbY8);
                final int[][] uBlocks = buildChroma(yuv, 1, mbX8, mbY8, uPred);
                final int[][] vBlocks = buildChroma(yuv, 2, mbX8, mbY8, vPred);

                // Token order per macroblock is Y2, Y, U, V; writeChroma quantizes in place, and
                // transformRows relies on that.
                writeChroma(1, mbX, btok, uBlocks, qf);
                writeChroma(2, mbX, btok, vBlocks, qf);

                transformRows(uBlocks, qf);
                storeBlocks4(macroblockYuv.planes[1], uBlocks, uPred);
                transformRows(vBlocks, qf);
                storeBlocks4(macroblockYuv.planes[2], vBlocks, vPred);

                // Last row of the reconstructed macroblock: luma offset 256 - 16 = 240, chroma
                // offset 64 - 8 = 56.
                System.arraycopy(macroblockYuv.planes[0], macroblockYuv.width * macroblockYuv.height - macroblockYuv.width,
                        topBorder[0], mbX << 4, 16);
                System.arraycopy(macroblockYuv.planes[1], macroblockYuv.width / 2 * (macroblockYuv.height / 2) - macroblockYuv.width / 2,
                        topBorder[1], mbX << 3, 8);
                System.arraycopy(macroblockYuv.planes[2], macroblockYuv.width / 2 * (macroblockYuv.height / 2) - macroblockYuv.width / 2,
                        topBorder[2], mbX << 3, 8);

                // Last column: luma reads indices 15, 31 and so on up to 255; chroma reads 7, 15
                // and so on up to 63.
                copyColumn(macroblockYuv.planes[0], macroblockYuv.width - 1, macroblockYuv.width, leftBorder[0]);
                copyColumn(macroblockYuv.planes[1], macroblockYuv.width / 2 - 1, macroblockYuv.width / 2, leftBorder[1]);
                copyColumn(macroblockYuv.planes[2], macroblockYuv.width / 2 - 1, macroblockYuv.width / 2, leftBorder[2]);
            }
        }
        btok.flush();

        //Writes the frame tag into the placeholder at the start
        final int size = output.getPosition();
        output.setPosition(0);
        // Key frame is bit 0, version 0 is bits 1-3, shown is bit 4, and the first partition size
        // fills bits 5-23. For example, headerSize 100 gives 3216, written as 0x90 0x0C 0x00.
        final int frameTag = headerSize << 5 | 1 << 4 | 0;
        output.writeByte((byte)   frameTag);
        output.writeByte((byte) (frameTag >> 8));
        output.writeByte((byte) (frameTag >> 16));
        output.setPosition(size);

        // Includes the 10 bytes of frame tag, start code and dimensions.
        return size;
    }

    /**
     * Fills each row (0, 1 and 2) of the frame border with the same value
     *
     * @param frameBorder border rows to fill
     * @param val filler value
     */
    private static void fillRows(final byte[][] frameBorder, final byte val) {
        Arrays.fill(frameBorder[0], val);
        Arrays.fill(frameBorder[1], val);
        Arrays.fill(frameBorder[2], val);
    }

    /**
     * Writes the header data
     *
     * @param encoder BoolEncoder to send to BlockTransform
     * @param quality the quality level of the resultant image
     */
    private static void writeHeader(final BoolEncoder encoder, final int quality) {

        // color space and clamping type - both 0
        encoder.writeBool(128, 0);
        encoder.writeBool(128, 0);

        // no segmentation
        encoder.writeBool(128, 0);

        // filter type
        encoder.writeBool(128, 0);

        // Loop filter level takes 6 bits (0..63) and sharpness takes 3 bits (0..7).
        final int filterLevel = 0x01;
        writeBits(encoder, filterLevel, 6);
        final int sharpness = 0x00;
        writeBits(encoder, sharpness, 3);
        // no loop filter adjustments
        encoder.writeBool(128, 0);

        // number of separate partitions
        writeBits(encoder, 0, 2);


        // quantizers
        writeBits(encoder, quality, 7);
        // The quality above is the 7-bit base quantizer index: writeBits keeps only its low 7
        // bits, and a higher index quantizes more coarsely. These five flags (Y DC, Y2 DC, Y2 AC,
        // UV DC, UV AC deltas) are all 0, so every quantizer uses that index.
        encoder.writeBool(128, 0);
        encoder.writeBool(128, 0);
        encoder.writeBool(128, 0);
        encoder.writeBool(128, 0);

        encoder.writeBool(128, 0);

        // refresh entropy probabilities flag
        encoder.writeBool(128, 0);

        // no coefficient probability updates
        final int[][][][] coefProbabilities = Vp8Tables.tokenProbabilities;
        // One update flag per coefficient probability, all 0, so the decoder keeps its defaults
        // and tokens must be coded with them.
        for (final int[][][] bands : coefProbabilities) {
            for (final int[][] coefPlanes : bands) {
                for (final int[] nodes : coefPlanes) {
                    for (int node : nodes) {
                        encoder.writeBool(node, 0);
                    }
                }
            }
        }

        // no "skip" macroblocks...
        encoder.writeBool(128, 0);
    }

    /**
     * Writes the value to the encoder as the specificed amount of bits
     *
     * @param encoder BoolEncoder for the data to be written to
     * @param value to be written to BoolEncoder
     * @param bits the number of bits to be written
     */
    private static void writeBits(final BoolEncoder encoder, final int value, final int bits) {
        // Writes the most significant bit first, each at even probability 128, and ignores bits
        // above `bits`; value 5 with bits 3 writes 1, 0, 1.
        for (int i = bits - 1; i >= 0; i--) {
            encoder.writeBool(128, (value >> i) & 1);
        }
    }

    /**
     * Copies the data of the plane, only selecting every nth value to the dest
     *
     * @param plane array to copy from
     * @param start index to start copying from
     * @param step amount to increment the index by with each loop
     * @param dest array to copy to
     */
    private static void copyColumn(final byte[] plane, int start, final int step, final byte[] dest) {
        // Reads dest.length samples, taking every step-th one from start, so the plane must hold
        // start + (dest.length - 1) * step.
        for (int i = 0; i < dest.length; start += step) {
            dest[i++] = plane[start];
        }
    }

    /**
     * Writes the luma component to the BoolEncoder
     *
     * @param mbX x macroblock position
     * @param encoder BoolEncoder to write the coefficients to
     * @param blocks 2D array of integers that represent the block to be encoded
     * @param qf the quality level of the resultant image
     */
    private void writeLuma(final int mbX, final BoolEncoder encoder, final int[][] blocks, final int qf) {
        // Blocks are in raster order, so block i sits at column i & 3, row i >> 2.
        for (int i = 0; i < 16; i++) {
            BlockTransform.quantizeLuma(blocks[i], qf);
            BoolEncoder.writeLumaTokens(encoder, zigzag(blocks[i], scratch), mbX, i & 3, i >> 2);
        }
    }

    /**
     * Writes the chroma component to the BoolEncoder
     *
     * @param plane chroma type - U or V
     * @param mbX  x macroblock position
     * @param encoder BoolEncoder to write the coefficients to
     * @param blocks 2D array of integers that represent the block to be encoded
     * @param qf the quality level of the resultant image
     */
    private void writeChroma(final int plane, final int mbX, final BoolEncoder encoder, final int[][] blocks, final int qf) {

        // 2x2 raster order: column i & 1, row i >> 1.
        for (int i = 0; i < 4; i++) {
            BlockTransform.quantizeChroma(blocks[i], qf);
            BoolEncoder.writeChromaTokens(encoder, zigzag(blocks[i], scratch), plane, mbX, i & 1, i >> 1);
        }
    }

    /**
     * Returns a zig-zagged version of the coefficients
     *
     * @param block the coefficients to be zig-zagged
     * @param dataOut location to store the zigzag output
     * @return int[] output array
     */
    private static int[] zigzag(final int[] block, final int[] dataOut) {
        for (int i = 0; i < 16; i++) {
            dataOut[i] = block[Vp8Tables.zigzagOrder[i]];
        }
        return dataOut;
    }

    /**
     * Creates the four blocks of a chroma macroblock and populates them with data
     *
     * @param y Colour space representation
     * @param c Chroma component
     * @param mbX  x macroblock position
     * @param mbY y macroblock position
     * @param predictDC DC prediction value to be used
     * @return block as an int[][]
     */
    private static int[][] buildChroma(final YuvPlanes y, final int c, final int mbX, final int mbY, final int predictDC) {
        final int[][] blocks = new int[4][16];
        for (int i = 0; i < blocks.length; i++) {
            // mbX and mbY are chroma pixel positions; block i is offset by ((i & 1) * 4, (i >> 1)
            // * 4).
            loadBlock(y.planes[c], y.planeWidth(c), y.planeHeight(c), mbX + ((i & 1) << 2), mbY + ((i >> 1) << 2), blocks[i], predictDC);
            BlockTransform.forwardDct(blocks[i]);
        }
        return blocks;
    }

    /**
     * Adds the prediction value onto the residuals and clamps them.
     * The results are then stored into the plane at the given location
     *
     * @param plane output array
     * @param pred prediction value
     * @param offset horizontal position of the block within the plane
     * @param stride log2 of the plane width
     * @param residualCoeffs input array
     * @param residualIdx vertical position of the block within the plane
     */
    private static void writeResidual(final byte[] plane, final int pred, final int[] residualCoeffs,
                                      final int stride, final int offset, final int residualIdx) {
        // stride is log2 of the row pitch: 4 gives 16 for luma, 3 gives 8 for chroma.
        final int pitch = 1 << stride;

        final int[] storeCoeffs = new int[4];
        for (int i = 0; i < 4; i++) {
            // Seeded one below row 0, so the first row never matches and is always computed.
            storeCoeffs[i] = residualCoeffs[i] - 1;
        }

        final byte[] predictedResidual = new byte[4];
        int idx = 0;
        // residualIdx is the block's top row and offset its column: luma block 6 starts at 4 * 16
        // + 8 = 72.
        int loc = (residualIdx << stride) + offset;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // A residual equal to the one above it in the same column reuses that row's
                // clamped byte; pred is fixed, so the result is the same.
                if (storeCoeffs[j] != residualCoeffs[idx + j]) {
                    storeCoeffs[j] = residualCoeffs[idx + j];
                    predictedResidual[j] = (byte) Prediction.clamp(residualCoeffs[idx + j] + pred);
                }
                plane[loc + j] = predictedResidual[j];
            }
            idx += 4;
            loc += pitch;
        }
    }

    /**
     * Dequantizes and inverse transforms each chroma block
     *
     * @param blocks the chroma blocks
     * @param qf the quality level of the resultant image
     */
    private static void transformRows(final int[][] blocks, final int qf) {

        for (int i = 0; i < 4; i ++) {
            BlockTransform.dequantizeChroma(blocks[i], qf);
            BlockTransform.inverseDct(blocks[i]);
        }
    }

    /**
     * Dequantizes the DC values and the luma blocks, then inverse transforms the blocks
     *
     * @param coeffs quantized DC coefficients of the luma blocks
     * @param blocks the quantized luma blocks
     * @param qf the quality level of the resultant image
     */
    private static void transformLumaDc(final int[] coeffs, final int[][] blocks, final int qf) {
        // Order matters: the DC block is restored first, and its values replace each block's DC
        // slot before the inverse DCT.
        BlockTransform.dequantizeDc(coeffs, qf);
        BlockTransform.inverseWht(coeffs);
        for (int i = 0; i < 16; i++) {
            BlockTransform.dequantizeLuma(blocks[i], qf);
            blocks[i][0] = coeffs[i];
            BlockTransform.inverseDct(blocks[i]);
        }
    }

    /**
     * Obtains the first element of each block
     *
     * @param blocks 2D array of integers that represent the block to be encoded
     * @return the first element of each block element
     */
    private static int[] extractDc(final int[][] blocks) {
        final int[] coeffs = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            coeffs[i] = blocks[i][0];
        }
        return coeffs;
    }

    /**
     * Predicts the values of a block based on the border
     *
     * @param mbX x macroblock position
     * @param mbY y macroblock position
     * @return predicted value
     */
    private byte predictDc(final int mbX, final int mbY) {
        // Samples are stored minus 128, so 0 stands for 128, the value used when there is no
        // neighbour.
        if (mbX == 0 && mbY == 0) {
            return 0;
        }

        if (mbY == 0) {
            // (sum + 8) >> 4 divides by 16 with rounding.
            return (byte) (Prediction.sum(leftBorder[0]) + 8 >> 4);
        }
        if (mbX == 0) {
            return (byte) (Prediction.sumFrom(topBorder[0], 0) + 8 >> 4);
        }

        // With both edges there are 32 samples, so (sum + 16) >> 5; mbX and mbY are pixel
        // positions here.
        return (byte) (Prediction.sum(leftBorder[0])
                + Prediction.sumFrom(topBorder[0], mbX) + 16 >> 5);
    }

    /**
     * Creates the sixteen blocks of a luma macroblock and populates them with data
     * Adds prediction data to each block
     *
     * @param y color format of image
     * @param mbX horizontal macroblock co-ordinate
     * @param mbY vertical macroblock co-ordinate
     * @return block as an int[][]
     */
    private int[][] buildLuma(final YuvPlanes y, final int mbX, final int mbY) {
        final byte pred = predictDc(mbX, mbY);
        final int[][] blocks = new int[16][16];

        for (int i = 0; i < blocks.length; i++) {
            final int[] block = blocks[i];
            // Since i & ~3 equals (i >> 2) * 4, block 6 starts at (x + 8, y + 4).
            loadBlock(y.planes[0], y.planeWidth(0), y.planeHeight(0), mbX + ((i & 3) << 2), mbY + (i & ~3), block, pred);
            BlockTransform.forwardDct(block);
        }
        return blocks;
    }

    /**
     * Fills a block from the frame. Accepts partial blocks at frame edge.
     *
     * @param plane input array
     * @param width frame width
     * @param height frame height
     * @param mbX horizontal macroblock co-ordinate
     * @param mbY vertical macroblock co-ordinate
     * @param block output array
     * @param predictedDC DC prediction value to be used
     */
    private static void loadBlock(final byte[] plane, final int width, final int height,
                                  final int mbX, final int mbY, final int[] block, final int predictedDC) {
        // Strict < sends blocks ending exactly on the frame edge to the padded path, which then
        // reads the same samples.
        if ((mbX + 4 < width) && (mbY + 4 < height)) {
            copyBlock(plane, width, mbX, mbY, block, predictedDC);
        } else {
            loadBlockPadded(plane, width, height, mbX, mbY, block, predictedDC);
        }
    }

    /**
     * Copies a block from the plane at the given location
     *
     * @param plane input array
     * @param stride frame width
     * @param mbX coordinate x
     * @param mbY coordinate y
     * @param out output array
     * @param predictedDC DC prediction value to be used
     */
    private static void copyBlock(final byte[] plane, final int stride, final int mbX, final int mbY,
                                  final int[] out, final int predictedDC) {
        int loc = mbY * stride + mbX;
        for (int i = 0, j = 0; i < 4; loc += stride, j += 4, ++i) {
            out[j] = plane[loc] - predictedDC;
            out[j + 1] = plane[loc + 1] - predictedDC;
            out[j + 2] = plane[loc + 2] - predictedDC;
            out[j + 3] = plane[loc + 3] - predictedDC;
        }
    }

    /**
     * Fills a block from the plane, repeating the last column and row beyond the frame edge
     *
     * @param planes input array
     * @param stride frame width
     * @param height frame height
     * @param mbX coordinate x
     * @param mbY coordinate y
     * @param uncompressedBlock output array
     * @param predictedDC DC prediction value to be used
     */
    private static void loadBlockPadded(final byte[] planes, final int stride, final int height,
                                        final int mbX, final int mbY, final int[] uncompressedBlock, final int predictedDC) {
        int j = 0;
        int i;
        // Rows past the bottom repeat the last row, and columns past the right edge repeat the
        // last column.
        for (i = mbY; i < Math.min(mbY + 4, height); ++i) {
            // When the block starts at or past the right edge, min gives stride, and the --loc
            // below moves to the row's last sample, so all four columns repeat it.
            int loc = i * stride + Math.min(mbX, stride);
            int k;
            for (k = mbX; k < Math.min(mbX + 4, stride); ++k) {
                uncompressedBlock[j++] = planes[loc++] - predictedDC;
            }
            --loc;
            for (; k < mbX + 4; ++k) {
                uncompressedBlock[j++] = planes[loc] - predictedDC;
            }
        }
        for (; i < mbY + 4; ++i) {
            // Start of the last row (height - 1).
            int loc = stride * height - stride + Math.min(mbX, stride);
            int k;
            for (k = mbX; k < Math.min(mbX + 4, stride); ++k) {
                uncompressedBlock[j++] = planes[loc++] - predictedDC;
            }
            --loc;
            for (; k < mbX + 4; ++k) {
                uncompressedBlock[j++] = planes[loc] - predictedDC;
            }
        }
    }

    /**
     * Stores each 4x4 block into the 16x16 luma plane of the macroblock
     *
     * @param plane output array
     * @param predictDC DC prediction value to be used
     * @param blocks 2D array of coeffs
     */
    private static void storeBlocks16(final byte[] plane, final int predictDC, final int[][] blocks) {
        for (int i = 0; i < blocks.length; i++) {
            writeResidual(plane, predictDC, blocks[i], 4, (i & 3) << 2, i & ~3);
        }
    }

    /**
     * Combines the data from each element in blocks to a single part of output
     *
     * @param planes output array
     * @param blocks 2D array of coeffs
     * @param predictDC DC prediction value to be used
     */
    private static void storeBlocks4(final byte[] planes, final int[][] blocks, final int predictDC) {
        for (int i = 0; i < 4; i++) {
            writeResidual(planes, predictDC, blocks[i], 3, (i & 1) << 2, (i >> 1) << 2);
        }
    }

    /**
     * Returns the average of 8 bytes
     *
     * @param top array containing bytes to calculate the mean for
     * @param startIdx position of the first byte
     * @return average as a single byte
     */
    private static byte average8(final byte[] top, final int startIdx) {
        // (sum + 4) >> 3 divides by 8 with rounding.
        return (byte) (top[startIdx] + top[startIdx + 1] + top[startIdx + 2] + top[startIdx + 3]
            + top[startIdx + 4] + top[startIdx + 5] + top[startIdx + 6] + top[startIdx + 7] + 4 >> 3);
    }

    /**
     * Returns the average of 8 bytes from each of the two arrays
     *
     * @param top array containing bytes to calculate the mean for
     * @param left array containing bytes to calculate the mean for
     * @param topIdx position of the first top byte
     * @param leftIdx  position of the first left byte
     * @return average as a single byte
     */
    private static byte average16(final byte[] top, final byte[] left, final int topIdx, final int leftIdx) {
        return (byte)
              (top[topIdx] + top[topIdx + 1] + top[topIdx + 2] + top[topIdx + 3]
            + top[topIdx + 4] + top[topIdx + 5] + top[topIdx + 6]+ top[topIdx + 7]
            + left[leftIdx] + left[leftIdx + 1] + left[leftIdx + 2] + left[leftIdx + 3]
            + left[leftIdx + 4] + left[leftIdx + 5] + left[leftIdx + 6] + left[leftIdx + 7] + 8 >> 4);
    }

    /**
     * Calculates the chroma prediction
     *
     * @param ch chroma plane - 1 for U, 2 for V
     * @param mX horizontal position of the block in the chroma plane
     * @param mY vertical position of the block in the chroma plane
     * @return returns average predicted values, or 0.
     */
    private byte predictChroma(final int ch, final int mX, final int mY) {
        // mY is always a multiple of 8 here, so y is 0 and the left samples are read from the
        // start.
        final int y = mY & 7;
        if (mX != 0 && mY != 0) {
            // Reads leftBorder from y and topBorder from mX; average16 only adds its arguments, so
            // their order doesn't change the result.
            return average16(leftBorder[ch], topBorder[ch], y, mX);
        } else if (mX != 0) {
            return average8(leftBorder[ch],y);
        } else if (mY != 0) {
            return average8(topBorder[ch], mX);
        } else {
            // 0 stands for 128, as in predictDc.
            return 0;
        }
    }
}
