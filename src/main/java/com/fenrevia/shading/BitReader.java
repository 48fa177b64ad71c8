/*
 * Provides static helpers for shading code: a cubic Bézier evaluator, solid raster fills from a
 * colour space, concatenation of function outputs, and copying a shade's colour into a graphics
 * state. It also works as an instance reader that pulls unsigned bit fields from a byte array. The
 * reader keeps a cursor across calls, so fields must be read in the order they were packed. With
 * littleEndian true, fields of any width are taken most-significant-bit first through a 64-bit
 * buffer. Otherwise only whole bytes are read from the current bit position.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.function.PdfFunction;
import org.jpedal.objects.GraphicsState;
import org.jpedal.formimage.ColorSpaceTracker;
import org.jpedal.render.ShadeColor;

public class BitReader {

    private int intBuffer;
    /**
     * Count of low-order bits loaded into longBuffer but not yet returned; it is below 8 after
     * every littleEndian read completes.
     */
    private int bitsBuffered;
    /**
     * Total bits consumed in either mode; getPosition returns it so callers can compare it against
     * getLength.
     */
    private int bitPosition;
    final private int totalBits;
    private final boolean littleEndian;
    private final byte[] data;
    /**
     * Index of the next byte to shift into longBuffer; only the littleEndian path uses it.
     */
    private int bytePosition;
    private long longBuffer;

    /**
     * Bernstein form with weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3. At t = 0.5 these are 1/8,
     * 3/8, 3/8, 1/8. t = 0 gives p0's coordinates and t = 1 gives p3's.
     */
    public static Point2D cubicBezierPoint(final double t, final Point2D p0, final Point2D p1, final Point2D p2, final Point2D p3) {
        final double u = 1 - t;

        final double tt = t * t;
        final double uu = u * u;
        final double uuu = uu * u;
        final double ttt = tt * t;
        double x = uuu * p0.getX();
        x += t * 3 * uu * p1.getX();
        x += tt * 3 * u * p2.getX();
        x += ttt * p3.getX();

        double y = uuu * p0.getY();
        y += t * 3 * uu * p1.getY();
        y += tt * 3 * u * p2.getY();
        y += ttt * p3.getY();

        return new Point2D.Double(x, y);
    }

    /**
     * Writes four ints per pixel (red, green, blue, then alpha 255), so pixelData needs at least
     * w*h*4 entries, and pixel p starts at index p*4.
     */
    static void fillColor(final int w, final int h, final int[] pixelData, final GenericColorSpace acs, final float[] fc) {

        acs.setColor(fc);
        final int rgb = acs.getColor().getRGB();

        final Color rgbCol = new Color(rgb);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {

                // assume RGB
                final int p = (y * w) + x;
                pixelData[p << 2] = rgbCol.getRed();
                pixelData[(p << 2) + 1] = rgbCol.getGreen();
                pixelData[(p << 2) + 2] = rgbCol.getBlue();
                pixelData[(p << 2) + 3] = 255;      //alpha
            }
        }
    }

    /**
     * Unlike fillColor, this stores one packed ARGB int per pixel, so pixelData needs w*h entries;
     * the colour is converted once because every pixel gets the same value.
     */
    public static void fillRaster(final int w, final int h, final int[] pixelData, final GenericColorSpace acs, final float[] fcol) {
        acs.setColor(fcol);
        final int rgb = acs.getColor().getRGB();


        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixelData[(y * w) + x] = rgb;
            }
        }
    }

    /**
     * With one function, its output array is returned as is. With several, each is computed on the
     * same input and the outputs are concatenated in function order, e.g. outputs of length 1 and
     * 3 give a 4-element array. An empty functions array yields an empty result.
     */
    public static float[] evaluateFunctions(final PdfFunction[] functions, final float[] values) {

        final float[] outputs;
        final int fCount = functions.length;

        if (fCount == 1) {
            outputs = functions[0].compute(values);
        } else {

            final float[][] data = new float[fCount][];
            int total = 0;

            for (int n = 0; n < fCount; n++) {
                data[n] = functions[n].compute(values);
                total += data[n].length;
            }

            outputs = new float[total];
            int ii = 0;
            for (int n = 0; n < fCount; n++) {
                for (float j : data[n]) {
                    outputs[ii] = j;
                    ii++;
                }
            }
        }
        return outputs;
    }

    public BitReader(final byte[] data, final boolean littleEndian) {
        this.littleEndian = littleEndian;
        this.data = data;
        totalBits = data.length << 3;
    }

    /**
     * Bytes are shifted into the low end of longBuffer until at least bc bits are pending, then
     * the oldest bc of those bits are masked out. For data {0xAB}, a 4-bit read loads 0xAB, leaves
     * 4 bits pending and returns 0xA; the next 4-bit read returns 0xB without loading. Reading
     * past the array throws ArrayIndexOutOfBoundsException.
     */
    private int readBitsInt(final int bc) {
        int result = 0; //final result int

        if (littleEndian) {

            while (bitsBuffered < bc) {
                // add next byte to buffer
                final int i = data[bytePosition] & 0xff;
                bytePosition++;
                longBuffer = (longBuffer << 8) | i;
                bitsBuffered += 8;
            }
            bitsBuffered -= bc;
            bitPosition += bc;

            // return final int
            result = (int) ((longBuffer >>> bitsBuffered) & ((1L << bc) - 1));
        } else {
            // Reads bc/8 whole bytes starting at bitPosition/8, first byte highest; a width below
            // 8 reads nothing and returns 0.
            final int byteCount = bc / 8;
            for (int i = 0; i < byteCount; i++) {
                result = (result << 8) | (data[bitPosition / 8] & 0xff);//move existing bytes up again and add new byte
                bitPosition += 8;  //move pointer so ready for next read
            }
        }
        return result;
    }

    /**
     * Same steps as readBitsInt, but the result is a long, so a 32-bit littleEndian field comes
     * back non-negative.
     */
    public long readBits(final int bitCount) {
        long result = 0;

        if (littleEndian) {

            while (bitsBuffered < bitCount) {
                // add next byte to buffer
                final int i = data[bytePosition] & 0xff;
                bytePosition++;
                longBuffer = (longBuffer << 8) | i;
                bitsBuffered += 8;
            }
            bitsBuffered -= bitCount;
            bitPosition += bitCount;

            // return final value
            result = (longBuffer >>> bitsBuffered) & ((1L << bitCount) - 1);
        } else {
            final int byteCount = bitCount >> 3;
            for (int i = 0; i < byteCount; i++) {
                result = (result << 8) | (data[bitPosition / 8] & 0xff);//move existing bytes up again and add new byte
                bitPosition += 8;  //move pointer so ready for next read
            }
        }
        return result;
    }

    public int readUnsigned(final int bitCount) {
        return readBitsInt(bitCount);
    }

    /**
     * Divides by 2^n - 1 so the largest code maps to 1.0; an 8-bit value of 128 gives about 0.502,
     * and a 1-bit field gives 0 or 1. Other widths still consume their bits but return 0.
     */
    public float readNormalized(final int bitCount) {
        final int integer = readBitsInt(bitCount);

        switch (bitCount) {
            case 1:
                return integer;
            case 2:
                return integer / 3f;
            case 4:
                return integer / 15f;
            case 8:
                return integer / 255f;
            case 16:
                return integer / 65535f;
            case 24:
                return integer / 16777215f;
            case 32:
                // For a 32-bit field the int can be negative; widening with a long mask restores
                // the unsigned value before dividing.
                final float ll = integer & 0xffffffffL;
                return ll / 4294967295f;
        }
        return 0;
    }

    public int getPosition() {
        return bitPosition;
    }

    public int getLength() {
        return totalBits;
    }

    /**
     * startColor selects the non-stroke colour space, otherwise the stroke one. A pattern space
     * receives the shade's colour names; any other space gets its colour values reversed, e.g.
     * {0.1, 0.2, 0.3} becomes {0.3, 0.2, 0.1}. Both branches then report the space's ID to the
     * tracker.
     */
    public static void applyShadingValues(final boolean startColor, final GraphicsState state, final ShadeColor shade, final ColorSpaceTracker common) {

        if (startColor) {

            if (state.nonstrokeColorSpace.getID() == GenericColorSpace.PATTERN) {
                state.nonstrokeColorSpace.setColor(shade.getColorNames());
            } else {
                final float[] col = shade.getColorValues();

                // values are applied in reverse order
                final float[] reversedCol = new float[col.length];
                for (int i = 0, j = reversedCol.length - 1; i < reversedCol.length; i++, j--) {
                    reversedCol[j] = col[i];
                }

                state.nonstrokeColorSpace.setColor(reversedCol);
            }

            common.record(1, state.nonstrokeColorSpace.getID(), "x");
        } else {

            if (state.strokeColorSpace.getID() == GenericColorSpace.PATTERN) {
                state.strokeColorSpace.setColor(shade.getColorNames());
            } else {
                final float[] col = shade.getColorValues();

                // values are applied in reverse order
                final float[] reversedCol = new float[col.length];
                for (int i = 0, j = reversedCol.length - 1; i < reversedCol.length; i++, j--) {
                    reversedCol[j] = col[i];
                }

                state.strokeColorSpace.setColor(reversedCol);
            }

            common.record(1, state.strokeColorSpace.getID(), "x");
        }
    }
}
