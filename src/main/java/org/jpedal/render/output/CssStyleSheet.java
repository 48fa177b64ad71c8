/*
 * Assigns each distinct SvgStyle a short CSS class name and renders the collected styles as CSS
 * rules. classNameFor is called as paths are written, so names are handed out in first-use order.
 * toCss is called afterwards and walks the same map in that order, emitting one rule per style and
 * leaving out properties that hold their SVG default value.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a collection that is used for managing CSS classes and maps equal styles to the previous entry
 * on the table.
 */
public final class CssStyleSheet {
    /**
     * A LinkedHashMap keeps insertion order, so toCss writes rules in the order their names were
     * created; lookups rely on SvgStyle's value-based equals and hashCode.
     */
    private final HashMap<SvgStyle, String> classNames = new LinkedHashMap<>();
    private final boolean compact;

    public CssStyleSheet(final boolean compactOutput) {
        compact = compactOutput;
    }

    final String classNameFor(final SvgStyle style, final int precision) {
        final String num = compact ? "" : '_' + String.valueOf(precision);
        // The mapping function runs before the new entry is added, so size() counts only earlier
        // styles and names are sequential in base 36: the 37th distinct style gets g10, or g10_2
        // at precision 2 when not compact. A style already present keeps its first name, even if a
        // later call passes another precision.
        return classNames.computeIfAbsent(style, k -> 'g' + Integer.toString(classNames.size(), 36) + num);
    }

    public static StringBuilder toCss(final CssStyleSheet css) {
        final StringBuilder buf = new StringBuilder();
        for (final Map.Entry<SvgStyle, String> s : css.classNames.entrySet()) {

            final SvgStyle style = s.getKey();
            final String fill = style.getFill();
            final String fillOpacity = style.getFillOpacity();
            final String stroke = style.getStroke();
            final String strokeDash = style.getDashArray();
            final String dashOffset = style.getDashOffset();
            final String strokeLineCap = style.getLineCap();
            final String strokeLineJoin = style.getLineJoin();
            final String strokeMiterLimit = style.getMiterLimit();
            final String strokeOpacity = style.getStrokeOpacity();
            final String strokeWidth = style.getStrokeWidth();
            final String blendMode = style.getBlendMode();

            final String className = s.getValue();

            // A style that is only a black fill with no opacity, stroke or blend mode gets no
            // rule, because SVG draws it that way by default; its class attribute then names a
            // class with no rule.
            if ("#000000".equals(fill) && fillOpacity == null && stroke == null && blendMode == null) {
                continue;
            }

            buf.append("\n.").append(className).append('{');

            // Fill is written whenever it is not black, including the value none.
            if (!"#000000".equals(fill)) {
                buf.append("\nfill: ").append(fill).append(';');
            }

            if (fillOpacity != null && !"1".equals(fillOpacity)) {
                buf.append("\nfill-opacity: ").append(fillOpacity).append(';');
            }

            // Stroke width is always written with a stroke; the other stroke properties are
            // written only when they differ from their SVG defaults.
            if (stroke != null) {
                buf.append("\nstroke: ").append(stroke).append(';');
                buf.append("\nstroke-width: ").append(strokeWidth).append(';');
                if (!"butt".equals(strokeLineCap)) {
                    buf.append("\nstroke-linecap: ").append(strokeLineCap).append(';');
                }
                if (!"miter".equals(strokeLineJoin)) {
                    buf.append("\nstroke-linejoin: ").append(strokeLineJoin).append(';');
                }
                // The miter limit only affects miter joins, so it is written only for that join
                // and only when it is not the default of 4.
                if (!"4".equals(strokeMiterLimit) && "miter".equals(strokeLineJoin)) {
                    buf.append("\nstroke-miterlimit: ").append(strokeMiterLimit).append(';');
                }
                if (!"1".equals(strokeOpacity)) {
                    buf.append("\nstroke-opacity: ").append(strokeOpacity).append(';');
                }
                if (strokeDash != null) {
                    buf.append("\nstroke-dasharray: ").append(strokeDash).append(';');
                }
                if (!"0".equals(dashOffset)) {
                    buf.append("\nstroke-dashoffset: ").append(dashOffset).append(';');
                }
            }

            if (blendMode != null) {
                buf.append("\nmix-blend-mode: ").append(blendMode).append(';');
            }

            buf.append("\n}");
        }
        return buf;
    }
}
