package com.fenrevia.image.tiff2;

import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.raster.ByteArrayReader;
import com.fenrevia.image.raster.ByteArrayStreamReader;
import com.fenrevia.image.raster.ByteSource;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.tag.Ifd;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jpedal.utils.LogWriter;

/**
 * Contains the representation for a decoded Tiff file
 */
public final class TiffReader {

    /** The IFDs contained in the TIFF file */
    private final List<Ifd> ifds = new ArrayList<>();

    /** The Images contained in the TIFF */
    private final List<BufferedImage> images= new ArrayList<>();

    public List<Ifd> getIfds(){
        return ifds;
    }

    public List<BufferedImage> getImages() {
        return images;
    }

    /**
     * private constructor to prevent direct instantiation
     */
    private TiffReader(){}

    /**
     * Create a TiffReader for the given byte array
     * @param data The bytes of a TIFF file
     * @throws IOException Throw if there was a problem reading
     */
    public static TiffReader parse(final byte[] data) throws IOException {

        final TiffReader tiff = new TiffReader();

        // Too little data - this shouldn't be possible in a real case
        if(data.length < 4){
            return tiff;
        }

        final ByteSource header = new ByteArrayReader(data);

        final int marker = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int offset = 0;
        int headerSize = 4;

        // No 'MM' or 'II' byte order marker, so the data starts with an offset to the TIFF data
        if (marker != 0x4D4D && marker != 0x4949) {
            offset = header.readInt();
            if (offset == 0 && data[4] == 'E' && data[5] == 'x' && data[6] == 'i' && data[7] == 'f') {
                offset = 6;
            }
            header.skip(offset);
        } else {
            headerSize = 0;
        }

        final int start = offset + headerSize;
        final byte[] tiffData = new byte[data.length - start];
        System.arraycopy(data, start, tiffData, 0, tiffData.length);

        final int b1 = tiffData[0] & 0xff;
        final int b2 = tiffData[1] & 0xff;

        final ByteSource in;
        if (b1 == 'M' && b2 == 'M') {
            in = new ByteArrayReader(tiffData);
        } else {
            in = new ByteArrayStreamReader(tiffData);
        }

        // Read header bytes
        in.skip(2); // Ignore byte order marker
        in.readUnsignedShort(); // Read 42, this states a valid TIFF, ignore for now
        int ifdPointer = in.readInt();

        // Loop all the IFDs of the tiff that are not blank
        final Set<Integer> visitedIfds = new HashSet<>();
        while(ifdPointer != 0 && ifdPointer < in.length() && visitedIfds.add(ifdPointer)) {

            // Decode the IFD
            final Ifd ifd = TiffDecoder.getIFD(in, ifdPointer);
            ifd.littleEndian = b1 == (int) 'I';
            tiff.ifds.add(ifd);

            // Set pointer to next IFD
            ifdPointer = ifd.nextIfdOffset;

            try {
                // If the compression method is jpeg and there is jpeg data decode the image
                if(ifd.compression == 6 && ifd.jpegLength > 0) {

                    byte[] bytes = new byte[ifd.jpegLength];
                    final int current = in.position();
                    in.seek(ifd.jpegOffset);
                    in.readFully(bytes);

                    if (ifd.jpegTables != null) {
                        final int fullTablesLength = ifd.jpegTables.length;
                        final boolean endsWithEoi = fullTablesLength >= 2
                                && (ifd.jpegTables[fullTablesLength - 2] & 0xff) == 0xFF
                                && (ifd.jpegTables[fullTablesLength - 1] & 0xff) == 0xD9;
                        final int tablesLength = endsWithEoi ? fullTablesLength - 2 : fullTablesLength;
                        final byte[] jpegData = new byte[tablesLength + bytes.length - 2];
                        System.arraycopy(ifd.jpegTables, 0, jpegData, 0, tablesLength);
                        System.arraycopy(bytes, 2, jpegData, tablesLength, bytes.length - 2);
                        bytes = jpegData;
                    }

                    final BufferedImage image = new JpegDecoder().read(bytes);
                    if (image != null) {
                        tiff.images.add(image);
                    }

                    // Restore position
                    in.seek(current);
                }

            } catch (final Exception e) {
                LogWriter.writeLog("Error reading IFD data " + e);
            }
        }

        in.close();

        return tiff;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();

        for(final Ifd ifd : ifds){
            builder.append(ifd);
        }

        return  builder.toString();
    }
}
