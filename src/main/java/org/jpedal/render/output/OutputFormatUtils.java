package org.jpedal.render.output;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.utils.LogWriter;

/**
 * Shared numeric, name-generation, HTML-escape, and font-CSS helpers used by
 * the output renderers.
 */
public class OutputFormatUtils {

    /**
     * Float formatter - truncates to 3 decimal places and removes a zero fraction.
     * <p>
     *     E.g. 1.2345 -> 1.234,
     *     2.0 -> 2.
     * </p>
     */
    public static String formatFloat(final float n) {
        // The int cast truncates toward zero, so 1.2345 gives 1.234 and -1.2345 gives -1.234.
        // Values larger in size than about 2147483.647 saturate at the int limits.
        return trimZeroFraction(String.valueOf(((int) (n * 1000)) / (float) 1000));
    }

    /**
     * Double formatter - rounds to 2 decimal places and removes a zero fraction.
     * <p>
     *     E.g. 1.23456 -> 1.23,
     *     2.0 -> 2.
     * </p>
     */
    public static String formatDouble(final double n) {
        // Adding 0.5 with the sign of n before truncating rounds halves away from zero. E.g.
        // -1.236 -> -124.1 -> -124 -> -1.24. Values larger in size than about 21474836.47
        // saturate.
        return trimZeroFraction(String.valueOf(((int) (n * 100 + (n < 0 ? -0.5f : 0.5f))) / (double) 100));
    }

    /**
     * Signed Float formatter - rounds to 1 decimal place and removes a zero fraction.
     * <p>
     *     Halves are rounded away from zero.
     * </p>
     * <p>
     *     E.g. 1.23456 -> 1.2,
     *     -1.2345f -> -1.2,
     *     2.0 -> 2.
     * </p>
     */
    public static String formatDecimal1(final float n) {
        // Same rounding at one decimal place: -1.25 -> -13.0 -> -13 -> -1.3.
        return trimZeroFraction(String.valueOf(((int) (n * 10 + (n < 0 ? -0.5f : 0.5f))) / (double) 10));
    }

    /**
     * Removes the zero fraction part of a string representation of a number.
     *
     * @param str the string representation of the number
     * @return the transformed string representation of the number
     */
    private static String trimZeroFraction(String str) {
        // remove zero fraction
        final int i;
        if ((i = str.indexOf('.')) >= 0) {
            boolean done = true;

            final int j = str.length();
            // Only a fraction made entirely of zeros is removed, so "2.50" stays as is. A string
            // with no '.' is returned unchanged.
            for (int k = i + 1; k < j; k++) {
                if (str.charAt(k) != '0') {
                    done = false;
                    // Setting k to j ends the scan at the first non-zero digit.
                    k = j;
                }
            }

            if (done) {
                str = str.substring(0, i);
            }
        }
        return str;
    }

    public int[] sizesX;
    public int[] sizesY;
    public int[] sizesZ;

    /**
     * Convert blendmode's int value to string value
     *
     * @param blendMode integer value of the blend mode
     * @return string value of blend mode represented by the int
     */
    static String blendModeName(final int blendMode) {
        // Two different values both map to normal.
        switch (blendMode) {
            case 1111314299:
            case 1987215544:
                return "normal";
            case 1451587725:
                return "multiply";
            case 1110792305:
                return "screen";
            case 1113290622:
                return "overlay";
            case 1111181679:
                return "darken";
            case 945843829:
                return "lighten";
            case 2071170184:
                return "color-dodge";
            case 1367441811:
                return "color-burn";
            case 1786342520:
                return "hard-light";
            case 2020441219:
                return "soft-light";
            case 1802796208:
                return "difference";
            case -1955824744:
                return "exclusion";
            case 1590581:
                return "hue";
            case -2004966240:
                return "saturation";
            case 1060912981:
                return "color";
            case -2139971891:
                return "luminosity";
            default:
                // Unknown values are logged and fall back to normal, so a name is always returned.
                LogWriter.writeLog(("[WARNING] BlendMode with value " + blendMode + " not "
                        + "recognised, defaulting to normal mode."));
                return "normal";
        }
    }

    /**
     * Splits an int (ARGB color) into an array of separate ints of each color component.
     *
     * @param color the ARGB color, packed into an int
     * @return int[] containing the color components in the following order: red, green, blue, alpha
     */
    public static int[] splitArgb(final int color) {
        // Alpha uses an unsigned shift so it stays in 0-255 when the top bit is set. E.g.
        // 0x80FF0000 gives {255, 0, 0, 128}.
        return new int[]{color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24};
    }

    /**
     * Converts ARGB colour to SVG short-hand hex colour notation
     *
     * @param argb ARGB colour
     * @return SVG hex colour notation
     */
    public static String toShortHexColor(final int argb) {
        // Alpha is masked off and the value is padded to six upper-case digits. It shortens only
        // when each channel has two equal digits: 0xFF11AACC gives "#1AC", while 0xFF12AACC stays
        // "#12AACC".
        final String color = String.format(Locale.US, "#%06X", argb & 0xFFFFFF);
        final char[] chars = color.toCharArray();
        if (chars[1] == chars[2] && chars[3] == chars[4] && chars[5] == chars[6]) {
            return "#" + chars[1] + chars[3] + chars[5];
        }
        return color;
    }

    /**
     * Check if a number is within a range (min, max inclusive).
     *
     * @param x   the number to check for
     * @param min the minimum value in the range
     * @param max the maximum value in the range
     * @return true if the number is in range, false otherwise
     */
    public static boolean isInRange(final int x, final int min, final int max) {
        return x >= min && x <= max;
    }

    /**
     * Compute the x,y,width,height bounds necessary to contain the transformed bounds indicated by the
     * supplied affine transform.
     *
     * @param affineTransform the affine transform to use to get the bounds
     * @return x,y,width,height defining the bounds of the transformed area
     */
    public static float[] computeBounds(final float[][] affineTransform) {
        // Each matrix's bottom row holds a unit-square corner as (x, y, 1): p0 is (0,0), p1 (1,0),
        // p2 (0,1), p3 (1,1). The transform uses the same row layout, with translation at [2][0]
        // and [2][1].
        final float[][] p0 = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        float[][] p1 = {{1, 0, 0}, {0, 1, 0}, {1, 0, 1}};
        float[][] p2 = {{1, 0, 0}, {0, 1, 0}, {0, 1, 1}};
        float[][] p3 = {{1, 0, 0}, {0, 1, 0}, {1, 1, 1}};
        // Fast path when there is no shear and both scales are equal: the unit-square corners are
        // just scaled. Otherwise each corner is multiplied by the linear part tx. Translation is
        // added afterwards in both cases.
        if (affineTransform[0][1] == 0 && affineTransform[1][0] == 0 && affineTransform[0][0] == affineTransform[1][1]) {
            p1[2][0] = affineTransform[0][0];
            p2[2][1] = affineTransform[1][1];
            p3[2][0] = affineTransform[0][0];
            p3[2][1] = affineTransform[1][1];
        } else {
            final float[][] tx = {{affineTransform[0][0], affineTransform[0][1], 0}, {affineTransform[1][0], affineTransform[1][1], 0}, {0, 0, 1}};
            p1 = ImageTypeDetector.multiply(p1, tx);
            p2 = ImageTypeDetector.multiply(p2, tx);
            p3 = ImageTypeDetector.multiply(p3, tx);
        }
        p0[2][0] += affineTransform[2][0];
        p0[2][1] += affineTransform[2][1];
        p1[2][0] += affineTransform[2][0];
        p1[2][1] += affineTransform[2][1];
        p2[2][0] += affineTransform[2][0];
        p2[2][1] += affineTransform[2][1];
        p3[2][0] += affineTransform[2][0];
        p3[2][1] += affineTransform[2][1];

        float minX = p0[2][0];
        float maxX = p0[2][0];
        float minY = p0[2][1];
        float maxY = p0[2][1];

        //min and max x and y
        final float[][][] points = {p1, p2, p3};
        for (final float[][] point : points) {
            if (minX > point[2][0]) {
                minX = point[2][0];
            }
            if (maxX < point[2][0]) {
                maxX = point[2][0];
            }
            if (minY > point[2][1]) {
                minY = point[2][1];
            }
            if (maxY < point[2][1]) {
                maxY = point[2][1];
            }
        }
        // This is the axis-aligned box of the four transformed corners. E.g. scale 2 with
        // translation (10, 5) gives corners from (10,5) to (12,7), so {10, 5, 2, 2}. Taking min
        // and max also covers negative scales.
        return new float[]{minX, minY, maxX - minX, maxY - minY};
    }

    /**
     * Transform the given x point to take into account the page rotation.
     *
     * @param x the x value to be transformed based on page rotation
     * @param rotation the page rotation in degrees
     * @param width the page width in points
     * @return the x value to use when generating the output
     */
    private static float flipForRotationX(float x, int rotation, double width) {
        // Only 90 and 180 mirror x; every other value, including 270 and negative angles, leaves x
        // unchanged.
        switch (rotation) {
            case 90:
            case 180:
                x = (float) (width - x);
                break;
        }
        return x;
    }

    /**
     * Transform the given y point to take into account the page rotation.
     *
     * @param y the y value to be transformed based on page rotation
     * @param rotation the page rotation in degrees
     * @param height the page height in points
     * @return the y value to use when generating the output
     */
    private static float flipForRotationY(float y, int rotation, double height) {
        // Only 180 and 270 mirror y; all other rotations leave y unchanged.
        switch (rotation) {
            case 180:
            case 270:
                y = (float) (height - y);
                break;
        }
        return y;
    }

    /**
     * Rewrite a PDF destination string, adjusting its coordinates for the crop box, page rotation and scaling
     *
     * @param destination the destination to rewrite
     * @param scale       the scaling applied
     * @param cropBox     the page crop box
     * @param rotation    the page rotation in degrees
     * @return the rewritten destination
     */
    public static String rewriteDestination(final String destination, final float scale, final Rectangle2D cropBox, final int rotation) {
        // parts[0] is the destination type and the rest are its values. They must be separated by
        // single spaces, because a doubled space yields an empty part that fails to parse.
        final String[] parts = destination.split(" ");
        float n;
        for (int i = 1; i < parts.length; i++) {
            // "null" entries pass through unchanged. The third XYZ value is the zoom, so it is
            // neither shifted nor scaled, only trimmed ("1.0" becomes "1"). Any other non-numeric
            // entry makes parseFloat throw.
            if ("null".equals(parts[i]) || (i == 3 && "XYZ".equals(parts[0]))) {
                parts[i] = trimZeroFraction(parts[i]);
                continue;
            }

            n = Float.parseFloat(parts[i]);

            switch (parts[0]) {
                case "XYZ":
                    // Left
                    if (i == 1) {
                        n = flipForRotationX((float) (n - cropBox.getX()), rotation, cropBox.getWidth());
                        // Top
                    } else if (i == 2) {
                        n = flipForRotationY((float) (n - cropBox.getY()), rotation, cropBox.getHeight());
                    }
                    break;
                case "FitH":
                    // Top
                    n = flipForRotationY((float) (n - cropBox.getY()), rotation, cropBox.getHeight());
                    break;
                case "FitV":
                    // Left
                    n = flipForRotationX((float) (n - cropBox.getX()), rotation, cropBox.getWidth());
                    break;
                case "FitR":
                    switch (i) {
                        // Left & Right
                        case 1:
                        case 3:
                            n = flipForRotationX((float) (n - cropBox.getX()), rotation, cropBox.getWidth());
                            break;
                        // Top & Bottom
                        case 2:
                        case 4:
                            n = flipForRotationY((float) (n - cropBox.getY()), rotation, cropBox.getHeight());
                            break;
                    }
                    break;
                case "FitBH": {
                    // Top
                    n = flipForRotationY((float) (n - cropBox.getY()), rotation, cropBox.getHeight());
                    break;
                }
                case "FitBV": {
                    // Left
                    n = flipForRotationX((float) (n - cropBox.getX()), rotation, cropBox.getWidth());
                    break;
                }
            }

            // The shift and flip work in unscaled crop-box units. Scaling comes last, and the int
            // cast truncates toward zero. E.g. "XYZ 100 700" at scale 1.5, with the crop box at
            // the origin and no rotation, gives "XYZ 150 1050". Types not listed above are scaled
            // without any shift.
            parts[i] = String.valueOf((int) (n * scale));
            parts[i] = trimZeroFraction(parts[i]);
        }

        // Flip params if page is rotated
        if (rotation == 90 || rotation == 270) {
            switch (parts[0]) {
                case "XYZ":
                    final String top = parts[1];
                    parts[1] = parts[2];
                    parts[2] = top;
                    break;
                case "FitH":
                    parts[0] = "FitV";
                    break;
                case "FitV":
                    parts[0] = "FitH";
                    break;
                case "FitR":
                    final String left = parts[1];
                    parts[1] = parts[2];
                    parts[2] = left;
                    final String bottom = parts[3];
                    parts[3] = parts[4];
                    parts[4] = bottom;
                    break;
                case "FitBH":
                    parts[0] = "FitBV";
                    break;
                case "FitBV":
                    parts[0] = "FitBH";
                    break;
            }
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            sb.append(' ').append(parts[i]);
        }

        return sb.toString();
    }

    /**
     * Produces a base 37 string representation of the given number
     *
     * @param num the number to produce the base 37 string for
     * @return the base 37 string representation of the number
     */
    public static String toBase37(int num) {
        final char[] ALPHABET = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '-'};
        final int base37 = 37;
        final StringBuilder sb = new StringBuilder(2);
        int rem;
        // Digits come out least significant first and are reversed at the end. Zero or a negative
        // number gives an empty string. E.g. 38 = 1*37 + 1 gives "11", and '-' is digit 36.
        // Capacity 2 fits values below 1369 without growth.
        while (num > 0) {
            rem = num % base37;
            num = num / base37;
            sb.append(ALPHABET[rem]);
        }
        return sb.reverse().toString();
    }

    /**
     * Builds an SVG dx attribute from the glyph widths, or an empty string if every offset is zero.
     */
    static String dxAttribute(final List<Float> glyphWidths, final float scale) {
        String width;
        final StringBuilder dxAttr = new StringBuilder(" dx=\"0");
        boolean zeroValues = true;
        final int len = glyphWidths.size();
        // The first glyph's offset is always written as 0, and index 0 is skipped. Each scaled
        // width is rounded to one decimal, so one under 0.05 in size counts as zero.
        for (int j = 1; j < len; j++) {
            width = formatDecimal1(glyphWidths.get(j) * scale);

            // Leading zeros are dropped: "0.5" becomes ".5" and "-0.5" becomes "-.5". E.g. widths
            // [3, 0.5, -0.25] at scale 2 give dx="0,1,-.5".
            if (width.startsWith("-0")) {
                width = '-' + width.substring(2);
            } else if (width.startsWith("0.")) {
                width = width.substring(1);
            }
            dxAttr.append(',').append(width);

            if (!"0".equals(width)) {
                zeroValues = false;
            }
        }
        dxAttr.append('"');
        // Fewer than two widths, or all of them rounding to zero, yields no attribute at all.
        if (!zeroValues) {
            return dxAttr.toString();
        } else {
            return "";
        }
    }

    /**
     * Builds the CSS style for text rendering in an SVG viewer. The generated CSS contains the relevant font styling
     * for each class stored in the mapped instance and the associated names for each CSS class.
     *
     * @param com an instance of a <class>NameMapper</class> instance, storing the mappings between font styles and
     *            CSS classes
     * @return CSS string containing each class and its relevant styling
     */
    public static StringBuilder buildFontCss(final NameMapper com) {
        final StringBuilder s = new StringBuilder();
        for (final Map.Entry<NameMapper.StyleKey, String> e : com.getNames().entrySet()) {
            final NameMapper.StyleKey key = e.getKey();
            final String fontSize = key.getFontSize();
            final String fontFamily = key.getFontFamily();
            final int argb = key.getFillColor();
            final String fontWeight = key.getFontWeight();
            final String fontStyle = key.getFontStyle();
            final String stroke = key.getStrokeColor();
            final String strokeWidth = key.getStrokeWidth();
            final String className = e.getValue();

            s.append("\n.").append(className).append('{');

            s.append("\nfont-size: ").append(fontSize).append("px;");

            // Normal weight and style are left out, as they are the CSS default.
            if (!"normal".equals(fontWeight)) s.append("\nfont-weight: ").append(fontWeight).append(';');
            if (!"normal".equals(fontStyle)) s.append("\nfont-style: ").append(fontStyle).append(';');

            s.append("\nfont-family: ").append(fontFamily).append(';');

            final int[] rgba = OutputFormatUtils.splitArgb(argb);
            final String fill;
            // Alpha 0 becomes TRANSPARENT. Partial alpha gives rgba() with alpha to two places
            // (128 gives 0.5), and full alpha gives the short hex form.
            if (rgba[3] == 0) {
                fill = "TRANSPARENT";
            } else if (rgba[3] < 255) {
                fill = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " + OutputFormatUtils.formatDouble((double) (rgba[3] / 255.0F)) + ')';
            } else {
                fill = OutputFormatUtils.toShortHexColor(argb);
            }
            s.append("\nfill: ").append(fill).append(';');

            // Stroke and stroke-width are written only when non-null.
            if (stroke != null) s.append("\nstroke: ").append(stroke).append(';');
            if (strokeWidth != null) s.append("\nstroke-width: ").append(strokeWidth).append(';');

            s.append("\n}");
        }
        return s;
    }

    /**
     * Escapes HTML entities within a string
     *
     * @param toSanitize the string to sanitize
     * @param nbsp       if true then it converts spaces to non-breaking-spaces to preserve the formatting
     * @return a copy of the sanitized string
     */
    public static String escapeHtml(String toSanitize, final boolean nbsp) {
        // due to precedence this must be performed first
        toSanitize = toSanitize.replaceAll("&", "&amp;");

        // Because '&' is replaced first, the ampersands added here are not escaped again. E.g.
        // "<&" becomes "&lt;&amp;". None of these patterns are regex metacharacters, so replaceAll
        // matches them literally.
        toSanitize = toSanitize.replaceAll("<", "&lt;");
        toSanitize = toSanitize.replaceAll(">", "&gt;");

        if (nbsp) {
            // Only plain spaces are converted; tabs and newlines are kept.
            toSanitize = toSanitize.replaceAll(" ", "&nbsp;");
        }

        return toSanitize;
    }
}
