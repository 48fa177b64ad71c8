package com.fenrevia.image.png.quantize;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Represents a generic png chunk.
 *
 */
public final class PngChunk {

    /**
     * The PNG signature.
     */
    public static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    // chunk type names as ASCII bytes
    private static final byte[] IDAT_TYPE = {73, 68, 65, 84},
            IEND_TYPE = {73, 69, 78, 68},
            IHDR_TYPE = {73, 72, 68, 82},
            PLTE_TYPE = {80, 76, 84, 69},
            TRNS_TYPE = {116, 82, 78, 83};

    /**
     * length holds the four-byte big-endian data length. It counts data only, not the type or the
     * CRC.
     */
    private final byte[] data;
    private final byte[] length;
    private final byte[] type;

    private PngChunk(byte[] length, byte[] chunkType, byte[] dataContent) {
        this.length = length;
        this.type = chunkType;
        this.data = dataContent;
    }

    /**
     * Creates an IHDR chunk. Compression, filter and interlace are always written as 0.
     *
     * @param width             The width of the image (pixels).
     * @param height            The height of the image (pixels).
     * @param bitDepth          The bit depth.
     * @param colorType         The color type.
     * @param compressionMethod The compression.
     * @param filterMethod      The filtering.
     * @param interlaceMethod   The interlacing.
     * @return the PngChunk representation.
     */
    public static PngChunk createIhdr(final int width, final int height, final byte bitDepth, final byte colorType,
                                      final byte compressionMethod, final byte filterMethod, final byte interlaceMethod) {
        // 13 bytes: width and height as four-byte big-endian ints, then five one-byte fields.
        final ByteBuffer dataBuffer = ByteBuffer.allocate(13);
        dataBuffer.putInt(width);
        dataBuffer.putInt(height);
        dataBuffer.put(bitDepth);
        dataBuffer.put(colorType);
        dataBuffer.put((byte) 0);
        dataBuffer.put((byte) 0);
        dataBuffer.put((byte) 0);

        final byte[] data = dataBuffer.array();

        // Length 13 matches the buffer size above; the buffer is full because all 13 bytes were
        // put.
        return new PngChunk(intToBytes(13), IHDR_TYPE, data);
    }

    /**
     * Convert the palette to a PngChunk.
     *
     * @param palData The PLTE data.
     * @return The PngChunk representation.
     */
    public static PngChunk createPlte(final byte[] palData) {
        // The length comes from the array, so palData must hold only the palette bytes.
        return new PngChunk(intToBytes(palData.length), PLTE_TYPE, palData);
    }

    /**
     * @param transData the transparency data
     * @return the PngChunk represenation.
     */
    public static PngChunk createTrns(final byte[] transData) {
        return new PngChunk(intToBytes(transData.length), TRNS_TYPE, transData);
    }

    /**
     * @param compInfo The zlib compressed image data.
     * @return A PngChunk representation of data.
     */
    public static PngChunk createIdat(final byte[] compInfo) {
        return new PngChunk(intToBytes(compInfo.length), IDAT_TYPE, compInfo);
    }

    /**
     * @return the PngChunk representation of an IEND chunk.
     */
    public static PngChunk createIend() {
        // IEND has no data, so its length is 0 and its CRC covers only the type bytes.
        return new PngChunk(intToBytes(0), IEND_TYPE, new byte[0]);
    }

    /**
     * Computes the CRC values for the chunk.
     *
     * @return the four CRC bytes, big-endian.
     */
    public byte[] computeCrc() {
        // The CRC covers the type and data bytes but not the length field.
        final CRC32 crc32 = new CRC32();
        crc32.update(type, 0, type.length);
        crc32.update(data, 0, data.length);
        final long crcVal = crc32.getValue();
        // CRC32 values fit in 32 bits, so bytes 0 to 3 are always zero and only the low four are
        // returned, most significant first.
        final byte[] bytes = new byte[8];

        bytes[0] = (byte) (crcVal >> 56);
        bytes[1] = (byte) (crcVal >> 48);
        bytes[2] = (byte) (crcVal >> 40);
        bytes[3] = (byte) (crcVal >> 32);
        bytes[4] = (byte) (crcVal >> 24);
        bytes[5] = (byte) (crcVal >> 16);
        bytes[6] = (byte) (crcVal >> 8);
        bytes[7] = (byte) (crcVal);

        return new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]};
    }

    /**
     * Converts an int to a byte array.
     *
     * @param value The int to be converted.
     * @return The byte array representation.
     */
    public static byte[] intToBytes(final int value) {
        // Big-endian, as PNG requires. Example: 13 becomes {0, 0, 0, 13}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public byte[] getLength() {
        return length;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
