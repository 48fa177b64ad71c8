/*
 * Turns one Java2D shape into the text of an SVG path element and links it to a shared CSS class
 * for its paint. The constructor records line width, winding rule and blend mode from the graphics
 * state, then hands the shape to the inherited writeShape. The overridden moveTo, lineTo, quadTo,
 * curveTo and closePath each append command strings to the inherited parts list, picking the
 * shorter of the absolute or relative forms and merging redundant commands, while lastX and lastY
 * follow the current point in transformed integer coordinates. toSvgPath joins the parts and asks
 * the CssStyleSheet for a class name; matchesPath tells whether another shape could reuse this
 * element's attributes.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.jpedal.objects.GraphicsState;

/**
 * SvgPath represents a single vector shape written as an SVG path element.
 */
public final class SvgPath extends PathEncoder {
    /**
     * Horizontal tags a v or V command and Vertical an h or H command; lineTo uses the tag to
     * merge consecutive steps along one axis.
     */
    enum PathCommand {
        Horizontal,
        Vertical,
        Move,
        Line,
        BezierCurve
    }

    private final int windingRule;

    /** Blend mode taken from the graphics state */
    private final int fillColor;
    /** Indicates working position */
    private int lastX, lastY, startX, startY;
    /**
     * Signed offset of the last h/v command, kept so a following step on the same axis in the same
     * direction can be folded into it.
     */
    private int lastOffset;
    /**
     * Set once any line or curve is written and reported by isFilled; moves and closes alone leave
     * it false.
     */
    private boolean modified;
    /** Line width taken from the graphics state */
    private final float lineWidth;

    private final CssStyleSheet styleTable;

    /**
     * Null until emitPath builds it, which it skips in modes 110 and 21610; matchesPath treats
     * null as matching any state.
     */
    private SvgStyle style;
    private PathCommand lastCommand;
    private String className;
    /**
     * Only when true does getClassName return the stored name.
     */
    private boolean classNameSet;

    public SvgPath(int rawMode, final float scaling, final Shape s, final GraphicsState currentGraphicsState,
                   final Rectangle2D boundsOnPage, int pageHeight, int pageWidth, final CssStyleSheet styleTable, int rotation) {
        super(rawMode, scaling, boundsOnPage, pageHeight, pageWidth, rotation);

        lineWidth = currentGraphicsState.getLineWidth();
        windingRule = s.getPathIterator(null).getWindingRule();
        fillColor = currentGraphicsState.getBlendMode();
        this.styleTable = styleTable;

        // Runs last because lineTo reads lineWidth, so the fields must be set before any path
        // command is produced.
        this.writeShape(s, currentGraphicsState);
    }

    public final void setClassName(String className, boolean useFixNumbering) {
        this.className = className;
        this.classNameSet = useFixNumbering;
    }

    public final String getClassName() {
        return classNameSet ? className : null;
    }

    public final String getFillColor() {
        // Returns the name of the blend mode held in the field, or null for the value 1111314299,
        // the same value for which buildStyle leaves the blend mode unset.
        return fillColor == 1111314299 ? null : OutputFormatUtils.blendModeName(fillColor);
    }
    
    public final boolean matchesPath(final Shape shape, final GraphicsState currentState,
                                     final String currentClassName, final boolean rawMode) {
        // When class names are in force, through this path's flag or raw mode, a missing name on
        // either side or two different names rule out a match.
        if(classNameSet || rawMode) {
            if(currentClassName == null || className == null) {
                return false;
            } else if (!currentClassName.equals(className)) {
                return false;
            }
        }

        if (windingRule != shape.getPathIterator(null).getWindingRule() ||
                fillColor != currentState.getBlendMode()) {
            return false;
        }

        final int pdfLineType = currentState.getFillType();
        // Fill types 2 and 3 are the ones buildStyle gives a fill colour, and such states never
        // match here.
        if (pdfLineType == 2 || pdfLineType == 3) {
            return false;
        }

        if (style == null) {
            return true;
        }

        // Builds a style from the new state at this path's scale and compares it field by field
        // with the stored one.
        return style.equals(buildStyle(currentState, scale));
    }

    @Override
    protected final void endPath() {
        // Resets the current point to the origin so the next subpath's relative offsets start from
        // 0,0; startX, startY and modified are kept.
        parts.clear();
        lastX = 0;
        lastY = 0;
        lastCommand = null;
    }

    /**
     * Every pair is taken relative to the same current point, as SVG relative commands expect for
     * control points too: with lastX 10 and lastY 20, {15, 20, 30, 5} becomes {5, 0, 20, -15}.
     */
    private int[] toRelative(final int[] coordinates) {
        final int[] relative = new int[coordinates.length];
        for (int i = 0; i < coordinates.length; i += 2) {
            relative[i] = coordinates[i] - lastX;
            relative[i + 1] = coordinates[i + 1] - lastY;
        }
        return relative;
    }

    /**
     * Creates a lineTo instruction in whichever of the absolute and relative forms is shorter.
     */
    @Override
    protected final void lineTo(final double[] value) {
        final int[] coordinates = transformCoordinates(value, 2);
        final int[] relative = toRelative(coordinates);

        // A zero-length line is dropped, except straight after a move when the line width is at
        // least 1; there it is kept, since otherwise the move would stay the last command and
        // toSvgPath would remove it.
        if (!(lastCommand == PathCommand.Move && lineWidth >= 1.0F)) {
            if (lastX == coordinates[0] && lastY == coordinates[1]) {
                return;
            }
        }

        if (relative[0] == 0) {
            final int y = coordinates[1];
            int relY = relative[1];
            // A vertical step continuing one in the same direction replaces it: a previous offset
            // of 5 and a new one of 3 give a single command with offset 8, written as v8 or as V
            // with the absolute y.
            if (lastCommand == PathCommand.Horizontal && (lastOffset < 0) == (relY < 0)) {
                parts.remove(parts.size() - 1);
                relY += lastOffset;
            }
            final String y0 = formatNumber(y);
            final String y1 = formatNumber(relY);
            if (y1.length() < y0.length()) {
                parts.add("v" + y1);
            } else {
                parts.add("V" + y0);
            }
            lastCommand = PathCommand.Horizontal;
            lastOffset = relY;

        } else if (relative[1] == 0) {
            final int x = coordinates[0];
            int relX = relative[0];
            // Horizontal steps fold the same way: offsets of -4 then -2 become one command with
            // offset -6.
            if (lastCommand == PathCommand.Vertical && (lastOffset < 0) == (relX < 0)) {
                parts.remove(parts.size() - 1);
                relX += lastOffset;
            }
            final String x0 = formatNumber(x);
            final String x1 = formatNumber(relX);
            if (x1.length() < x0.length()) {
                parts.add("h" + x1);
            } else {
                parts.add("H" + x0);
            }
            lastCommand = PathCommand.Vertical;
            lastOffset = relX;

        } else {
            final StringBuilder c0 = formatCoordinates(coordinates);
            final StringBuilder c1 = formatCoordinates(relative);

            // The relative form is used only when strictly shorter.
            if (c1.length() < c0.length()) {
                parts.add("l" + c1.toString());
            } else {
                parts.add("L" + c0.toString());
            }
            lastCommand = PathCommand.Line;
        }

        lastX = coordinates[0];
        lastY = coordinates[1];
        modified = true;
    }

    @Override
    protected final void quadTo( final double[] values) {
        // Repeats the control point so curveTo can transform six values, then writes the result
        // back as one quadratic.
        curveTo(new double[]{values[0], values[1], values[0], values[1], values[2], values[3]}, true);
    }

    @Override
    protected final void curveTo( final double[] values) {
        curveTo(values, false);
    }

    private void curveTo( final double[] values, final boolean quadratic) {
        final int[] coordinates = transformCoordinates(values, 6);
        final int[] relative = toRelative(coordinates);

        // Both control points sit on the current point, so the curve is written as a straight line
        // to its end, or as nothing if the end is the current point too.
        if (relative[0] == 0 && relative[1] == 0 &&
                relative[2] == 0 && relative[3] == 0) {
            if (relative[4] != 0 || relative[5] != 0) {
                this.lineTo( new double[] {values[4], values[5]});
            }
            return;
        }

        // A quadratic, passed on as a cubic whose two control points are its one, is written with
        // that single control point, which drops two numbers from the output.
        if (quadratic) {
            // Indices 2 to 5 hold the repeated control point and the end point, the four numbers a
            // Q command takes.
            final int[] p0 = Arrays.copyOfRange(coordinates, 2, 6);
            final int[] p1 = Arrays.copyOfRange(relative, 2, 6);

            final StringBuilder q0 = formatCoordinates(p0);
            final StringBuilder q1 = formatCoordinates(p1);

            if (q1.length() < q0.length()) {
                parts.add("q" + q1.toString());
            } else {
                parts.add("Q" + q0.toString());
            }
        } else {
            final StringBuilder c0 = formatCoordinates(coordinates);
            final StringBuilder c1 = formatCoordinates(relative);
            if (c1.length() < c0.length()) {
                parts.add("c" + c1.toString());
            } else {
                parts.add("C" + c0.toString());
            }
        }
        lastX = coordinates[4];
        lastY = coordinates[5];
        this.modified = true;
        this.lastCommand = PathCommand.BezierCurve;
    }

    /**
     * Creates move to SVG instruction with the shortest format.
     */
    @Override
    protected final void moveTo(final double[] value) {
        final int[] coordinates = transformCoordinates(value, 2);
        final int[] relative = toRelative(coordinates);

        final StringBuilder absolute = formatCoordinates(coordinates);
        final StringBuilder move = formatCoordinates(relative);

        boolean replaceLast = false;
        // A move right after a move draws nothing, so the earlier one is replaced; the absolute
        // form is then required because the relative values were measured from the removed point.
        if (this.lastCommand == PathCommand.Move) {
            parts.remove(parts.size() - 1);
            replaceLast = true;
        }
        if (replaceLast || move.length() >= absolute.length()) {
            parts.add("M" + absolute.toString());
        } else {
            parts.add("m" + move.toString());
        }
        lastX = coordinates[0];
        lastY = coordinates[1];
        // Remembered so closePath can return the current point to the subpath start.
        this.startX = lastX;
        this.startY = lastY;
        lastCommand = PathCommand.Move;
    }

    @Override
    protected final void closePath() {
        // Closing right after a move draws nothing, so no Z is written; otherwise the current
        // point returns to the subpath start, as Z does in SVG, and lastCommand is cleared so no
        // later command merges across the close.
        if(lastCommand != PathCommand.Move) {
            parts.add("Z");
            lastX = this.startX;
            lastY = this.startY;
            lastCommand = null;
        }
    }

    @Override
    protected final void emitPath(final GraphicsState currentState) {
        // Modes 110 and 21610 write no class attribute in toSvgPath, so no style is built for
        // them.
        if (mode != 110 && mode != 21610) {
            final SvgStyle style = buildStyle(currentState, scale);
            this.style = style;
        }
    }

    /**
     * Fill types 2 and 3 produce a fill colour and opacity, and other types fill none; types 1 and
     * 3 produce every stroke property; blend mode is left null for the value 1111314299.
     */
    private static SvgStyle buildStyle(GraphicsState currentGraphicsState, float scale) {
        String fill = null;
        String fillOpacity = null;
        String stroke = null;
        String strokeDash = null;
        String dashOffset = null;
        String strokeLineCap = null;
        String strokeLineJoin = null;
        String strokeMiterLimit = null;
        String strokeOpacity = null;
        String strokeWidth = null;
        String blendMode = null;

        final int lineType = currentGraphicsState.getFillType();
        if (lineType == 2 || lineType == 3) {
            fill = OutputFormatUtils.toShortHexColor(currentGraphicsState.nonstrokeColorSpace.getColor().getRGB());
            fillOpacity = OutputFormatUtils.formatDouble(currentGraphicsState.getAlpha(2));
        } else {
            fill = "none";
        }

        if (lineType == 1 || lineType == 3) {
            final BasicStroke strokeShape = (BasicStroke) currentGraphicsState.getStroke();
            strokeDash = dashArrayToString(strokeShape.getDashArray(), scale);
            dashOffset = OutputFormatUtils.formatDecimal1(strokeShape.getDashPhase() * scale);
            strokeWidth = strokeWidthToString(currentGraphicsState, scale);
            strokeMiterLimit = OutputFormatUtils.formatFloat(strokeShape.getMiterLimit());
            strokeLineCap = capName(strokeShape);
            strokeLineJoin = joinName(strokeShape);

            stroke = OutputFormatUtils.toShortHexColor(currentGraphicsState.strokeColorSpace.getColor().getRGB());
            strokeOpacity = OutputFormatUtils.formatDouble(currentGraphicsState.getAlpha(1));
        }

        final int blend = currentGraphicsState.getBlendMode();
        if (blend != 1111314299) {
            blendMode = OutputFormatUtils.blendModeName(blend);
        }

        return new SvgStyle(fill, fillOpacity, stroke, strokeDash, dashOffset, strokeLineCap,
                strokeLineJoin, strokeMiterLimit, strokeOpacity, strokeWidth, blendMode);
    }

    private static String dashArrayToString(final float[] dashArray, final float scale) {
        if (dashArray == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        for (final float f : dashArray) {
            // Adding 0.99 before truncation rounds each scaled length up unless its fraction is at
            // most 0.01: 2.5 at scale 1.5 gives 3.75, then 4.74, then 4, while 2.0 at scale 1.5
            // gives 3.
            final int dash = (int) (f * scale + 0.99);
            buf.append(dash).append(',');
        }
        return buf.substring(0, buf.length() - 1);
    }

    private static String strokeWidthToString(final GraphicsState currentGraphicsState,
                                              final float scale) {
        float lineWidth = currentGraphicsState.getOutputLineWidth();
        // A minimum of 0.1 keeps zero-width lines visible: width 0 at scale 2 becomes 0.2.
        lineWidth = Math.max(lineWidth, 0.1F);
        lineWidth *= scale;
        return OutputFormatUtils.formatFloat(lineWidth);
    }

    @Override
    public final boolean isFilled() {
        return modified;
    }

    public final String toSvgPath() {

        // Remove move operations that are not followed by visible segment
        if (lastCommand == PathCommand.Move) {
            parts.remove(parts.size() - 1);
            // Clearing lastCommand stops a second call from removing another part.
            lastCommand = null;
        }

        final int size = parts.size();
        final StringBuilder sb = new StringBuilder(size * 15);
        if (windingRule == PathIterator.WIND_EVEN_ODD) {
            sb.append("fill-rule=\"evenodd\" ");
        }
        sb.append("d=\"");
        for (final String item : parts) {
            sb.append(item);
        }
        sb.append('"');

        // some output modes close the element without a style class or leave it open
        if (mode == 110) {
            sb.append("/>");
        } else if (mode != 21610) {
            // The class name is requested here, so names are assigned in the order elements are
            // written.
            sb.append(" class=\"").append(styleTable.classNameFor(style, precision)).append("\"/>");
        }
        return sb.toString();
    }
}
