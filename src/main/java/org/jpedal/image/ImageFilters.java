/*
 * Static helpers for decoding image data. The two public flags are read once from system
 * properties when the class loads. The other helpers work on raw samples, mostly changing the byte
 * array passed in rather than copying it: they apply per-component functions or decode lookup
 * tables, check whether channel blocks match, and flatten masks onto white. A permission check on
 * the file's security handler completes the set.
 */
package org.jpedal.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.function.PdfFunction;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.security.SecurityHandler;
import org.jpedal.objects.GraphicsState;
import org.jpedal.i.f.PdfObject;

public final class ImageFilters {

    public static boolean trackImages;

    /**
     * Defaults to true. The static block below can only change it when the matching system
     * property is set.
     */
    public static boolean rejectSuperimposedImages = true;

    static {

        String flag;
        // Each property value is lower-cased and tested for containing "true", so "TRUE" enables
        // the flag and any value without that text sets it to false.
        if ((flag = System.getProperty("org.jpedal.rejectsuperimposedimages")) != null) {

            rejectSuperimposedImages = flag.toLowerCase().contains("true");
        }

        if ((flag = System.getProperty("org.jpedal.trackImages")) != null) {

            trackImages = flag.toLowerCase().contains("true");
        }
    }

    /**
     * The colour's packed ARGB int is split by shifts, and each byte cast keeps the low 8 bits;
     * 0xFF336699 gives 0x33, 0x66, 0x99. The fourth byte stays 0.
     */
    static byte[] getBackgroundRgb(final GraphicsState gs) {

        final byte[] background = new byte[4];
        final int backgroundColor = gs.nonstrokeColorSpace.getColor().getRGB();
        background[0] = (byte) (backgroundColor >> 16);
        background[1] = (byte) (backgroundColor >> 8);
        background[2] = (byte) backgroundColor;

        return background;
    }

    /**
     * Splits the array into chanCount blocks of equal length and compares bytes of the first block
     * with the same offsets in each later block, returning false at the first mismatch. For length
     * 6 and chanCount 3, it compares byte 0 with bytes 2 and 4. A chanCount of zero throws
     * ArithmeticException from the modulo.
     */
    static boolean isUniformChannel(final byte[] pixels, final int chanCount) {

        if (pixels.length % chanCount != 0) {
            return false;
        }

        final int channelLength = pixels.length / chanCount;

        for (int i = 0, n = pixels.length / chanCount - 1; i < n; i++) {
            for (int j = channelLength; j < pixels.length - 1; j += channelLength) {
                if (pixels[i] != pixels[i + j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Drawing onto an opaque TYPE_INT_RGB canvas pre-filled with white turns transparent mask
     * areas white. A non-mask image is returned as the same object.
     */
    static BufferedImage flattenOnWhite(BufferedImage iObj, final boolean isMask) {

        if (isMask) {
            int w = iObj.getWidth();
            int h = iObj.getHeight();

            final BufferedImage maskObj = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            final Graphics2D img2D = maskObj.createGraphics();
            img2D.setColor(Color.white);
            img2D.fillRect(0, 0, w, h);
            img2D.drawImage(iObj, 0, 0, null);
            img2D.dispose();

            iObj = maskObj;
        }

        return iObj;
    }

    /**
     * Expects decodeArray[1] to hold one byte[] object reference per component. Each reference is
     * read through isData and turned into a function, and sample ss of every interleaved pixel
     * goes through function ss. Any exception is printed to System.out and swallowed, so the
     * pixels may be left partly transformed.
     */
    static void applyColorTransforms(final ImageData rc, final Object[] decodeArray, final PdfObjectReader isData) {

        try {

            PdfFunction[] profile = null;
            int count = 0;

            byte[][] colorSpaces;
            if ((colorSpaces = (byte[][]) decodeArray[1]) != null) {
                count = colorSpaces.length;
                profile = new PdfFunction[count];
            }

            for (int n = 0; n < count; n++) {

                if (colorSpaces[n] != null) {

                    // Uses the platform default charset to turn the reference bytes into a key.
                    final String kidkey = new String(colorSpaces[n]);

                    PdfObject kidobj = new PdfObject(kidkey);

                    // entries starting with "/Ide" get no function
                    if (colorSpaces[n] != null && colorSpaces[n].length > 4 && colorSpaces[n][0] == '/' && colorSpaces[n][1] == 'I' && colorSpaces[n][2] == 'd' && colorSpaces[n][3] == 'e') {

                        kidobj = null;
                    } else {

                        isData.readObject(kidobj);
                    }

                    if (kidobj != null) {
                        profile[n] = ImageTypeDetector.getFunction(kidobj, isData);
                    }
                }
            }

            // A profile array exists only when decodeArray[1] was non-null; a null entry leaves
            // that band unchanged.
            if (profile != null) {

                //work out how many bands we have
                final int width = rc.getWidth();
                final int height = rc.getHeight();
                final byte[] pixels = rc.getPixels();

                final int bands = rc.getComponentCount();

                float[] out;

                int ptr = 0;

                for (int ii = 0; ii < height; ii++) {
                    for (int i = 0; i < width; i++) {
                        for (int ss = 0; ss < bands; ss++) {
                            final int pixel = pixels[ptr] & 255;

                            // Scales the byte to 0..1 for the function, and the result is scaled
                            // back and truncated: 128 becomes about 0.502, and an output of 0.25
                            // gives 63.
                            final float[] in = {pixel / 255f};

                            if (profile[ss] != null) {

                                out = profile[ss].compute(in);

                                pixels[ptr] = (byte) (out[0] * 255);
                            }

                            ptr++;
                        }
                    }
                }
            }
        } catch (final Exception e) {

            e.printStackTrace(System.out);
        }
    }

    /**
     * Treats lookup as (min, max) pairs per component and changes pixels in place through exactly
     * one branch. lookupLevels is 2^bits - 1: 255 for 8 bits, 1 for 1 bit.
     */
    public static void applyTransferFunction(byte[] pixels, final int bitsPerComponent, final float[] lookup, final int colorSpaceId, final boolean isAlphaChannel) {

        /* tests to reverse bytes - reverse if FF to 00 and/or j level is 1 or 0 and i increases or decreases */
        final int lookupLevels = (int) Math.pow(2f, bitsPerComponent) - 1;
        // Keeps the truncated largest entry, so an entry of 1.5 counts as 1.
        int maxNumber = 0;

        for (final float val : lookup) {

            if (maxNumber < val) {
                maxNumber = (int) val;
            }
        }

        /* check if the table has the same mapping as the default or reversed values if in pairs */
        boolean goodInvert = true;
        boolean goodDefault = true;

        // The loop stops at the first pair that is not (0, levels), so goodInvert reflects only
        // the last pair checked. For bits 1 and lookup [1, 0], goodDefault becomes false and
        // goodInvert true.
        for (int l = 0, lend = lookup.length; l < lend && goodDefault; l += 2) {

            goodDefault = lookup[l] == 0 && lookup[l + 1] == lookupLevels;

            goodInvert = lookup[l + 1] == 0 && lookup[l] == lookupLevels;
        }

        // An identity mapping needs no change.
        if (goodDefault) {

        } else if (goodInvert) {

            // leave every fourth (alpha) byte untouched for this image type
            final boolean rgbaLeaveAlphaChannel = bitsPerComponent == 8 && colorSpaceId == GenericColorSpace.DEVICE_RGB && !isAlphaChannel;
            invertBytes(pixels, rgbaLeaveAlphaChannel);

        } else if (bitsPerComponent == 1 && lookup[0] > lookup[1]) {

            final boolean leaveAlpha = false;
            invertBytes(pixels, leaveAlpha);

        } else if (bitsPerComponent == 8 && maxNumber == 1 && colorSpaceId == GenericColorSpace.DEVICE_CMYK) {

            int[] lookupScaled = new int[lookup.length];

            //round value and scale to 255
            for (int jj = 0; jj < lookup.length; jj++) {
                lookupScaled[jj] = (int) (lookup[jj] * 255f);
            }

            int ii = 0;

            for (int jj = 0; jj < pixels.length; jj++) {

                int c = pixels[jj] & 255;

                // Integer division truncates. With the pair scaled to (0, 127), c = 200 gives 200
                // * 127 / 255 = 99.
                c = (c * (lookupScaled[ii + 1] - lookupScaled[ii])) / 255 + lookupScaled[ii];

                ii += 2;

                if (ii == lookup.length) {
                    ii = 0;
                }

                pixels[jj] = (byte) c;
            }

        } else if (bitsPerComponent == 8 && maxNumber > 1) {

            /* clamp each component to its range in the lookup table */

            boolean leaveAlpha = colorSpaceId == GenericColorSpace.DEVICE_RGB;
            int offset = 0;
            for (int b = 0; b < pixels.length; b++) {
                if (leaveAlpha && (b & 3) == 3) {

                } else {
                    int c = pixels[b] & 255;

                    if (c < lookup[offset]) {

                        c = (int) lookup[offset];
                    } else if (c > lookup[offset + 1]) {

                        c = (int) lookup[offset + 1];
                    }

                    offset += 2;
                    if (offset == lookup.length) {
                        offset = 0;
                    }

                    pixels[b] = (byte) c;
                }
            }

        } else {

            // Linear remap with the result clamped to 0..255. For bits 8 and lookup [1, 0] in a
            // non-CMYK space, localMap is [255, 0] and c = 100 gives 100 * (0 - 255) / 255 + 255 =
            // 155.
            boolean leaveAlpha = colorSpaceId == GenericColorSpace.DEVICE_RGB;

            final int lookupLength = lookup.length;

            /* lookup table for 255 values */
            final int[] localMap = new int[lookup.length];
            for (int jj = 0; jj < lookup.length; jj++) {
                localMap[jj] = (int) (lookup[jj] * 255f);
            }

            int y = 0, a;

            int lastEntry = 0, nextEntry = 1;
            for (int b = 0; b < pixels.length; b++) {

                if (leaveAlpha && (b & 3) == 3) {

                } else {
                    int colorComponent = pixels[b] & 255;

                    a = (colorComponent * (localMap[nextEntry] - localMap[lastEntry])) / 255 + localMap[y];

                    if (a > 255) {
                        a = 255;
                    }

                    if (a < 0) {
                        a = 0;
                    }

                    // y, lastEntry and nextEntry advance together and wrap to the first pair after
                    // the last one.
                    y += 2;

                    if (y == lookupLength) {
                        y = 0;
                        lastEntry = 0;
                        nextEntry = 1;
                    } else {
                        lastEntry += 2;
                        nextEntry += 2;
                    }

                    pixels[b] = (byte) a;
                }
            }
        }
    }

    /**
     * Method to inverts bytes, except in case of an alpha channel where we do not want to alter this information
     */
    private static void invertBytes(final byte[] pixels,
            final boolean rgbaLeaveAlphaChannel) {

        // XOR with 255 equals 255 minus the unsigned value, so 0x20 becomes 0xDF.
        for (int b = 0, bLen = pixels.length; b < bLen; b++) {

            if (rgbaLeaveAlphaChannel && (b & 3) == 3) {

            } else {
                pixels[b] ^= 255;
            }
        }
    }

    /**
     * @return false if the file's security settings deny permission 103
     */
    static boolean isImageAllowed(PdfObjectReader isData) {

        // Returns true when the file has no security handler; otherwise it returns the handler's
        // answer for permission 103.
        final PdfFileReader currentPdfFile = isData.getFileReader();
        final SecurityHandler Strict = currentPdfFile.getSecurityHandler();
        if (Strict != null) {

            final boolean allowExtraction = Strict.hasPermission(103);
            if (!allowExtraction) {
                return false;
            }
        }

        return true;
    }
}
