/*
 * Turns a java.awt Shape into text path data and leaves the syntax of each segment to subclasses.
 * writeShape walks the shape's PathIterator, calls the matching segment hook for each segment, and
 * finishes with endPath or emitPath depending on isFilled. transformCoordinates maps PDF points
 * into the output frame (origin moved to the crop box's top left, page rotation, scale) and then
 * into fixed-point ints with a set number of decimal digits. formatCoordinates and formatNumber
 * print those ints compactly. The parts list starts empty and is not written in this class.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jpedal.objects.GraphicsState;

abstract class PathEncoder
{
    final List<String> parts;
    private final double originX;
    private final double originY;
    private final double width;
    private final double height;
    private final int rotation;
    final int precision;
    final float scale;
    final int mode;
    /**
     * Equal to 10 to the power of digits. It is the fixed-point factor shared by
     * transformCoordinates and formatNumber, so each int carries that many decimal places.
     */
    private final int multiplier;

    PathEncoder(final int type, final float scale, final Rectangle2D cropBox, final int rotation,
            final int precision, final int digits)
    {
        this.mode = type;
        this.scale = scale;
        // Mode 21610 ignores the page rotation; transformCoordinates also skips the origin move
        // for it.
        this.rotation = type == 21610 ? 0 : rotation;
        this.precision = precision;
        this.multiplier = powerOfTen(digits);

        originX = cropBox.getX();
        originY = cropBox.getY();
        width = cropBox.getWidth();
        height = cropBox.getHeight();

        parts = new ArrayList<String>();
    }

    /**
     * Builds 10^precision by repeated multiplication, so 3 gives 10*10*10 = 1000. Zero gives 1,
     * and a negative value gives 10 because the loop body never runs.
     */
    private static int powerOfTen(final int precision)
    {
        if (precision == 0) {
            return 1;
        } else {
            int value = 10;
            for (int i = precision; i > 1; i--) {
                value *= 10;
            }
            return value;
        }
    }

    public void writeShape(final Shape shape, final GraphicsState buffer)
    {
        // A null transform means coordinates come out as the shape holds them; all mapping happens
        // later in transformCoordinates.
        final PathIterator it = shape.getPathIterator(null);
        while (!it.isDone()) {
            // Each segment gets a fresh array of up to three points (six values), and the slots it
            // does not use stay zero.
            final double[] coords = new double[6];
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    moveTo(coords);
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(coords);
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo(coords);
                    break;
                case PathIterator.SEG_QUADTO:
                    quadTo(coords);
                    break;
                case PathIterator.SEG_CLOSE:
                    closePath();
                    break;
            }
            it.next();
        }

        // An unfilled shape ends with endPath; a filled one goes through emitPath, which also
        // receives the graphics state.
        if (!isFilled()) {
            endPath();
        } else {
            emitPath(buffer);
        }
    }

    protected abstract void endPath();

    protected abstract boolean isFilled();

    protected abstract void moveTo(final double[] coords);

    protected abstract void lineTo(final double[] coords);

    protected abstract void closePath();

    protected abstract void curveTo(final double[] coords);

    protected abstract void quadTo(final double[] coords);

    protected abstract void emitPath(final GraphicsState buffer);

    /**
     * Maps the stroke's end cap to round or square; any other cap gives butt.
     */
    static String capName(final BasicStroke stroke)
    {
        switch (stroke.getEndCap()) {
            case BasicStroke.CAP_ROUND:
                return "round";
            case BasicStroke.CAP_SQUARE:
                return "square";
            default:
                return "butt";
        }
    }

    /**
     * Maps the line join to round or bevel; any other join gives miter.
     */
    static String joinName(final BasicStroke stroke)
    {
        switch (stroke.getLineJoin()) {
            case BasicStroke.JOIN_ROUND:
                return "round";
            case BasicStroke.JOIN_BEVEL:
                return "bevel";
            default:
                return "miter";
        }
    }

    final int[] transformCoordinates(final double[] coords, final int coordsLength)
    {
        // When fewer than six values are given, only that many are used; a moveTo passes 2, for
        // example, and gets two ints back. The caller's array is never changed, because moveOrigin
        // and rotatePoint each return a new array before the scaling loop writes.
        double[] transformed = coordsLength < 6 ? Arrays.copyOf(coords, coordsLength) : coords;
        if (mode != 21610) {
            // move origin in PDF coordinates to top left
            transformed = moveOrigin(originX, originY, height, transformed);
        }
        // rotate the point about the origin
        transformed = rotatePoint(rotation, height, width, transformed);
        // apply the scale
        for (int i = 0; i < transformed.length; i++) {
            transformed[i] *= scale;
        }
        final int[] results = new int[transformed.length];
        for (int i = 0; i < transformed.length; i++) {
            // Example: 12.345 at scale 1 with 2 digits gives 1234.5, rounded half up to 1235.
            // Results are clamped to the range -2^30 to 2^30-1.
            long number = Math.round(transformed[i] * (double) multiplier);
            if (number > 1073741823L) {
                results[i] = 1073741823;
            } else if (number < -1073741824L) {
                results[i] = -1073741824;
            } else {
                results[i] = (int) number;
            }
        }
        return results;
    }

    /**
     * Shifts x by the crop box origin and flips y within the crop box height, so pairs are
     * expected (even length). With origin (10,20) and height 800, the point (110,120) becomes
     * (100,700).
     */
    private static double[] moveOrigin(final double originX, final double originY, final double height, final double[] coords)
    {
        final double[] moved = new double[coords.length];
        for (int i = 0; i < coords.length; i += 2) {
            moved[i] = coords[i] - originX;
            moved[i + 1] = height - (coords[i + 1] - originY);
        }
        return moved;
    }

    /**
     * Rotates points by 90, 180 or 270 inside the page box; any other value just copies them. At
     * 90 with height 800, the point (100,700) becomes (800-700, 100) = (100,100).
     */
    private static double[] rotatePoint(final int rotation, final double height, final double width, final double[] coords)
    {
        final int length = coords.length;
        final double[] rotated = new double[length];
        switch (rotation) {
            case 90:
                for (int i = 0; i < length; i += 2) {
                    rotated[i] = height - coords[i + 1];
                    rotated[i + 1] = coords[i];
                }
                break;
            case 180:
                for (int i = 0; i < length; i += 2) {
                    rotated[i] = width - coords[i];
                    rotated[i + 1] = height - coords[i + 1];
                }
                break;
            case 270:
                for (int i = 0; i < length; i += 2) {
                    rotated[i] = coords[i + 1];
                    rotated[i + 1] = width - coords[i];
                }
                break;
            default:
                for (int i = 0; i < length; i += 2) {
                    rotated[i] = coords[i];
                    rotated[i + 1] = coords[i + 1];
                }
                break;
        }
        return rotated;
    }

    /**
     * Joins the numbers with commas and no spaces, and reads the first element unconditionally, so
     * the array must not be empty. With 2 digits, [1235, -50] gives "12.35,-.5".
     */
    final StringBuilder formatCoordinates(final int[] ints)
    {
        final StringBuilder buf = new StringBuilder();
        buf.append(formatNumber(ints[0]));
        for (int i = 1; i < ints.length; i++) {
            buf.append(',').append(formatNumber(ints[i]));
        }
        return buf;
    }

    /**
     * Divides back by the multiplier, prints whole values without a point and other values without
     * an exponent or trailing zeros, then drops the leading zero of anything strictly between -1
     * and 1. Zero stays "0". With 2 digits, 5 gives 0.05 and then ".05".
     */
    final String formatNumber(final int value)
    {
        final double floating = (double) value / (double) multiplier;
        String text = (int) floating == floating ? String.valueOf((int) floating) : BigDecimal.valueOf(floating).stripTrailingZeros().toPlainString();
        if (value < 0 && value > -multiplier) {
            // remove zero digit before decimal point (e.g. -0.5 becomes -.5)
            text = "-" + text.substring(2);
        } else if (value > 0 && value < multiplier) {
            // Positive fractions lose their leading zero in the same way, so 0.25 becomes .25.
            text = text.substring(1);
        }
        return text;
    }

    public boolean isUnfilled()
    {
        return !isFilled();
    }
}
