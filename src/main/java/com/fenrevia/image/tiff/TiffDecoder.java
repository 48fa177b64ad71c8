package com.fenrevia.image.tiff;

import com.fenrevia.image.ImageIoDecoder;
import com.fenrevia.image.raster.ByteSource;
import com.fenrevia.image.tiff.tag.Ifd;
import com.fenrevia.image.tiff.tag.TiffTag;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decodes single and multi-page TIFF files through the javax.imageio TIFF reader, and reads
 * image file directories for {@link com.fenrevia.image.tiff2.TiffReader}.
 */
public class TiffDecoder extends ImageIoDecoder {

    /** The whole file given to {@link #read(RandomAccessFile)}. */
    private byte[] data;

    public TiffDecoder() {
        super("tiff");
    }

    /**
     * Loads a TIFF file; its pages are then read with {@link #getPageCount()} and {@link #read(int)}.
     */
    public void read(final RandomAccessFile file) throws IOException {
        data = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(data);
    }

    /**
     * @return the number of pages of the file loaded by {@link #read(RandomAccessFile)}
     */
    public int getPageCount() throws Exception {
        return getImageCount(data);
    }

    /**
     * @param page page number, from 1 to {@link #getPageCount()}
     * @return the page of the file loaded by {@link #read(RandomAccessFile)}
     */
    public BufferedImage read(final int page) throws Exception {
        return readImageAt(page - 1, data);
    }

    /**
     * Reads the image file directory at an offset; the source's byte order is the file's.
     *
     * @param in the TIFF data
     * @param offset position of the directory in the data
     * @return the directory, with {@link Ifd#nextIfdOffset} pointing at the next one (0 for none)
     */
    public static Ifd getIFD(final ByteSource in, final int offset) throws IOException {
        final Ifd ifd = new Ifd();
        in.seek(offset);
        final int entries = in.readUnsignedShort();
        for (int i = 0; i < entries; i++) {
            final int tag = in.readUnsignedShort();
            final int type = in.readUnsignedShort();
            final int count = in.readInt();
            final int field = in.position();
            final int size = typeSize(type);
            if (size > 0 && count > 0 && (long) size * count <= in.length()) {
                if ((long) size * count > 4) {
                    in.seek(in.readInt());
                }
                readEntry(ifd, TiffTag.fromId(tag), in, type, count);
            }
            in.seek(field + 4);
        }
        ifd.nextIfdOffset = in.readInt();
        return ifd;
    }

    private static void readEntry(final Ifd ifd, final TiffTag tag, final ByteSource in, final int type, final int count) throws IOException {
        switch (tag) {
            case JPEGTables:
            case XMP:
            case ICC:
                final byte[] bytes = new byte[count];
                in.readFully(bytes);
                if (tag == TiffTag.JPEGTables) {
                    ifd.jpegTables = bytes;
                } else if (tag == TiffTag.XMP) {
                    ifd.xmpData = bytes;
                } else {
                    ifd.iccProfile = bytes;
                }
                return;
            default:
                break;
        }
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readValue(in, type);
        }
        switch (tag) {
            case ImageWidth: ifd.imageWidth = values[0]; break;
            case ImageHeight: ifd.imageHeight = values[0]; break;
            case BitsPerSample: ifd.bitsPerSample = values; break;
            case Compression: ifd.compression = values[0]; break;
            case PhotometricInterpolation: ifd.photometric = values[0]; break;
            case FillOrder: ifd.fillOrder = values[0]; break;
            case StripOffsets: ifd.stripOffsets = values; break;
            case Orientation: ifd.orientation = values[0]; break;
            case SamplesPerPixel: ifd.samplesPerPixel = values[0]; break;
            case RowsPerStrip: ifd.rowsPerStrip = values[0]; break;
            case StripByteCounts: ifd.stripByteCounts = values; break;
            case PlanarConfiguration: ifd.planarConfiguration = values[0]; break;
            case ResolutionUnit: ifd.resolutionUnit = values[0]; break;
            case Predictor: ifd.predictor = values[0]; break;
            case TileWidth: ifd.tileWidth = values[0]; break;
            case TileLength: ifd.tileLength = values[0]; break;
            case TIleOffsets: ifd.tileOffsets = values; break;
            case TIleByteCounts: ifd.tileByteCounts = values; break;
            case SampleFormat: ifd.sampleFormat = values; break;
            case JPEGInterchangeFormat: ifd.jpegOffset = values[0]; break;
            case JPEGInterchangeFormatLength: ifd.jpegLength = values[0]; break;
            case ColorMap:
                final int n = count / 3;
                ifd.colorMapRed = java.util.Arrays.copyOfRange(values, 0, n);
                ifd.colorMapGreen = java.util.Arrays.copyOfRange(values, n, 2 * n);
                ifd.colorMapBlue = java.util.Arrays.copyOfRange(values, 2 * n, 3 * n);
                break;
            default:
                break;
        }
    }

    /** Bytes of one value of a TIFF field type, 0 for an unknown type. */
    private static int typeSize(final int type) {
        switch (type) {
            case 1: case 2: case 6: case 7: return 1;
            case 3: case 8: return 2;
            case 4: case 9: case 11: return 4;
            case 5: case 10: case 12: return 8;
            default: return 0;
        }
    }

    /** Reads one value as an int; a rational gives its numerator over its denominator. */
    private static int readValue(final ByteSource in, final int type) throws IOException {
        switch (type) {
            case 1: case 2: case 7: return in.readUnsignedByte();
            case 6: return (byte) in.readUnsignedByte();
            case 3: return in.readUnsignedShort();
            case 8: return (short) in.readUnsignedShort();
            case 5: case 10:
                final int num = in.readInt();
                final int den = in.readInt();
                return den == 0 ? 0 : num / den;
            case 12: in.skip(8); return 0;
            default: return in.readInt();
        }
    }
}
