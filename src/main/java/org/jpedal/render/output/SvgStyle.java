/*
 * Holds the eleven SVG paint attributes of a path as already formatted strings, any of which may
 * be null. equals and hashCode cover all eleven fields with null-safe comparisons, which lets
 * CssStyleSheet key its class map on a style and lets SvgPath compare a stored style with one
 * built from a new graphics state. Values are compared as text, so two numbers formatted
 * differently count as different styles.
 */
package org.jpedal.render.output;

import java.util.Objects;

/**
 * SVG fill and stroke style attributes.
 */
final class SvgStyle {
    private final String fill;
    private final String fillOpacity;
    private final String dashArray;
    private final String dashOffset;
    private final String strokeWidth;
    private final String miterLimit;
    private final String lineCap;
    private final String lineJoin;
    private final String stroke;
    private final String strokeOpacity;
    private final String blendMode;

    /**
     * Parameters arrive in a different order from the field declarations, with stroke third, so
     * callers must follow this parameter order, as buildStyle does.
     */
    SvgStyle(String fill, String fillOpacity, String stroke, String strokeDash, String dashOffset,
             String strokeLineCap, String strokeLineJoin, String strokeMiterLimit, String strokeOpacity,
             String strokeWidth, String blendMode) {
        this.fill = fill;
        this.fillOpacity = fillOpacity;
        this.stroke = stroke;
        this.dashArray = strokeDash;
        this.dashOffset = dashOffset;
        this.lineCap = strokeLineCap;
        this.lineJoin = strokeLineJoin;
        this.miterLimit = strokeMiterLimit;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.blendMode = blendMode;
    }

    public final String getFill() {
        return fill;
    }

    public final String getFillOpacity() {
        return fillOpacity;
    }

    public final String getStroke() {
        return stroke;
    }

    final String getDashArray() {
        return dashArray;
    }

    final String getDashOffset() {
        return dashOffset;
    }

    final String getLineCap() {
        return lineCap;
    }

    final String getLineJoin() {
        return lineJoin;
    }

    final String getMiterLimit() {
        return miterLimit;
    }

    final String getStrokeOpacity() {
        return strokeOpacity;
    }

    final String getStrokeWidth() {
        return strokeWidth;
    }

    final String getBlendMode() {
        return blendMode;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // As the class is final, the exact class check accepts the same objects an instanceof test
        // would.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SvgStyle svgStyle = (SvgStyle) o;
        return Objects.equals(fill, svgStyle.fill) && Objects.equals(fillOpacity, svgStyle.fillOpacity)
                && Objects.equals(dashArray, svgStyle.dashArray)
                && Objects.equals(dashOffset, svgStyle.dashOffset)
                && Objects.equals(strokeWidth, svgStyle.strokeWidth)
                && Objects.equals(miterLimit, svgStyle.miterLimit)
                && Objects.equals(lineCap, svgStyle.lineCap)
                && Objects.equals(lineJoin, svgStyle.lineJoin)
                && Objects.equals(stroke, svgStyle.stroke)
                && Objects.equals(strokeOpacity, svgStyle.strokeOpacity)
                && Objects.equals(blendMode, svgStyle.blendMode);
    }

    @Override
    public final int hashCode() {
        // Combines every field that equals compares, each null counting as 0, using the multiplier
        // 31, so equal styles always hash alike.
        int result = fill != null ? fill.hashCode() : 0;
        result = 31 * result + (fillOpacity != null ? fillOpacity.hashCode() : 0);
        result = 31 * result + (dashArray != null ? dashArray.hashCode() : 0);
        result = 31 * result + (dashOffset != null ? dashOffset.hashCode() : 0);
        result = 31 * result + (strokeWidth != null ? strokeWidth.hashCode() : 0);
        result = 31 * result + (miterLimit != null ? miterLimit.hashCode() : 0);
        result = 31 * result + (lineCap != null ? lineCap.hashCode() : 0);
        result = 31 * result + (lineJoin != null ? lineJoin.hashCode() : 0);
        result = 31 * result + (stroke != null ? stroke.hashCode() : 0);
        result = 31 * result + (strokeOpacity != null ? strokeOpacity.hashCode() : 0);
        result = 31 * result + (blendMode != null ? blendMode.hashCode() : 0);
        return result;
    }
}
