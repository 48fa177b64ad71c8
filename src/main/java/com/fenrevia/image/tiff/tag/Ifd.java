/*
 * Holds the tag values of one TIFF image file directory as public fields with defaults, and
 * toString lists them using reflection.
 */
package com.fenrevia.image.tiff.tag;

import java.lang.reflect.Field;

import org.jpedal.utils.LogWriter;

public class Ifd {


    /**
     * Lists only the fields declared by the runtime class, one "name:value" per line; inherited
     * fields are not included.
     */
    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        final Field[] fields = getClass().getDeclaredFields();

        for (final Field field : fields) {

            try {
                final String name = field.getName();
                final Object value = field.get(this);

                // Nulls are left out. Values whose toString starts with "[" are also left out,
                // which covers every array field.
                if (value != null && !(value.toString().startsWith("["))) {
                    string.append(name).append(':').append(value).append('\n');
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // A field that cannot be read is logged and left out, and the rest of the listing
                // goes on.
                LogWriter.writeLog(e);
            }

        }

        return string.toString();
    }


    public int imageWidth;
    public int imageHeight;
    public int fillOrder = 1;
    public int[] bitsPerSample = new int[]{0};
    public int compression = 1;
    public int photometric;
    public int rowsPerStrip;
    public int[] stripOffsets;
    public int[] stripByteCounts;
    public int orientation = 1;
    /**
     * The offset of the following directory; the reader stops at zero or at an offset it has
     * already seen.
     */
    public int nextIfdOffset;
    public byte[] stripData;
    public int samplesPerPixel = 1;
    public int tileWidth;
    public int tileLength;
    public int[] tileOffsets;
    public int[] tileByteCounts;
    public int planarConfiguration = 1;
    public int[] sampleFormat = new int[]{1, 1, 1};
    public byte[] iccProfile;
    public int jpegOffset;
    public int jpegLength;
    public byte[] xmpData;
    public int[] colorMapRed;
    public int[] colorMapGreen;
    public int[] colorMapBlue;
    public byte[][] jpegQTables;
    public byte[][] jpegDcTables;
    public byte[][] jpegAcTables;
    public final int[] ycbcrSubSampling = {2, 1, 1};
    public byte[] jpegTables;
    public String text;
    public int resolutionUnit;
    public int predictor = 1;
    /**
     * The reader sets this from the byte order marker, to true when the data starts with 'I'.
     */
    public boolean littleEndian;
}
