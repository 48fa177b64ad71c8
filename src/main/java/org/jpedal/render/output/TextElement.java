/*
 * Stores a text run's drawing data and answers layout questions from its first character and its
 * bounds. measureOffsets must be called with the preceding element before getHorizontalOffset or
 * getAdjustedVerticalOffset can return anything but zero. The values it stores are signed
 * distances between the two elements' bounds and, when both elements have them, between their line
 * bounds. Colours, stroke and the shifted flag can change after construction; everything else
 * stays fixed.
 */
package org.jpedal.render.output;

import java.awt.Stroke;

/**
 * One positioned run of text with its style, bounds and glyph id. The text must be non-empty,
 * since several methods read its first character.
 */
public final class TextElement
{
    private final String text;
    private final String rawText;
    private final int depth;
    private final int renderMode;
    private int fillColor;
    private int strokeColor;
    private final TextStyle style;
    private final ImageTransform bounds;
    /**
     * May be null; measureOffsets, getAdjustedVerticalOffset and getCenterOffset all check for
     * that.
     */
    private final ImageTransform lineBounds;
    private final float lineWidth;
    private Stroke stroke;
    private final int glyphId;
    /**
     * When set, getAdjustedVerticalOffset subtracts the line width scaled by the bounds' x scale.
     */
    private boolean shifted;
    private final boolean leadingSpace;
    private final String clipId;
    /**
     * Both offsets stay zero until measureOffsets runs; verticalOffset also stays zero if either
     * element has no line bounds.
     */
    private float horizontalOffset;
    private float verticalOffset;

    public TextElement(final String text, final String rawText, final int depth,
            final int renderMode, final int fillColor, final int strokeColor, final TextStyle style,
            final ImageTransform bounds, final ImageTransform lineBounds, final float lineWidth, final Stroke stroke,
            final int glyphId, final String clipId)
    {
        super();

        this.text = text;
        this.rawText = rawText;
        this.depth = depth;
        this.renderMode = renderMode;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.style = style;
        this.bounds = bounds;
        this.lineBounds = lineBounds;
        this.lineWidth = lineWidth;
        this.stroke = stroke;
        this.glyphId = glyphId;
        this.clipId = clipId;
        // Worked out once here: a plain space or a no-break space (U+00A0) at the start counts as
        // leading space.
        final char firstChar = text.charAt(0);
        leadingSpace = firstChar == ' ' || firstChar == (char) 0x00A0;
    }

    public final int getFillColor()
    {
        return fillColor;
    }

    public final void setFillColor(final int fillColor)
    {
        this.fillColor = fillColor;
    }

    public final int getStrokeColor()
    {
        return strokeColor;
    }

    public final void setStrokeColor(final int strokeColor)
    {
        this.strokeColor = strokeColor;
    }

    public final TextStyle getStyle()
    {
        return style;
    }

    public final String getText()
    {
        return text;
    }

    public final String getRawText()
    {
        return rawText;
    }

    public final ImageTransform getBounds()
    {
        return bounds;
    }

    public final int getRenderMode()
    {
        return renderMode;
    }

    public final Stroke getStroke()
    {
        return stroke;
    }

    public final void setStroke(Stroke stroke)
    {
        this.stroke = stroke;
    }

    public final int getDepth()
    {
        return depth;
    }

    public final float getLineWidth()
    {
        return lineWidth;
    }

    public final String getClipId()
    {
        return clipId;
    }

    public final void setShifted(final boolean shifted)
    {
        this.shifted = shifted;
    }

    public final boolean isShifted()
    {
        return shifted;
    }

    /**
     * previous must be non-null, because its bounds and line bounds are read directly.
     */
    public final void measureOffsets(final TextElement previous)
    {
        horizontalOffset = ImageTransform.signedDistance(bounds, previous.bounds);
        if (lineBounds != null && previous.lineBounds != null) {
            verticalOffset = ImageTransform.signedDistance(lineBounds, previous.lineBounds);
        }
    }

    public final float getHorizontalOffset()
    {
        return horizontalOffset;
    }

    public final float getAdjustedVerticalOffset(final boolean asSuperscript)
    {
        // The vertical offset is used only when superscript is asked for and line bounds exist;
        // otherwise the horizontal offset stands in. For example, offset 12 with line width 2, x
        // scale 3 and shifted set gives 12 - 6 = 6.
        float offset = asSuperscript && lineBounds != null ? verticalOffset : horizontalOffset;
        if (shifted) {
            offset -= lineWidth * bounds.getScaleX();
        }
        return offset;
    }

    /**
     * Half the difference between the scaled heights of the bounds
     * and the line bounds, or zero without line bounds.
     */
    final float getCenterOffset()
    {
        if (lineBounds == null) {
            return 0f;
        } else {
            // For example, heights 10 and 8, each at scale 2, give (20 - 16) / 2 = 2.
            return (bounds.getHeight() * bounds.getScaleX() - lineBounds.getHeight() * lineBounds.getScaleX()) / 2;
        }
    }

    public final boolean startsWithSpace()
    {
        return leadingSpace;
    }

    /**
     * Zero-height bounds count as combining whatever the character is; otherwise the first
     * character must be a spacing or non-spacing mark.
     */
    public final boolean isCombining()
    {
        if (bounds.getHeight() == 0) {
            return true;
        } else
        switch (Character.getType(text.charAt(0))) {
            case Character.COMBINING_SPACING_MARK:
            case Character.NON_SPACING_MARK:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when the first character is right-to-left or Arabic right-to-left; digits,
     * neutrals and left-to-right letters give false.
     */
    public final boolean isStrongDirectional()
    {
        switch (Character.getDirectionality(text.charAt(0))) {
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the first character is not mirrored and is a number separator, a paragraph or
     * segment separator, whitespace or another neutral. A ',' gives true, while '(' gives false
     * because it is mirrored.
     */
    public final boolean isRightToLeft()
    {
        final char firstChar = text.charAt(0);
        if (Character.isMirrored(firstChar)) {
            return false;
        } else {
            switch (Character.getDirectionality(firstChar)) {
                case Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR:
                case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
                case Character.DIRECTIONALITY_SEGMENT_SEPARATOR:
                case Character.DIRECTIONALITY_WHITESPACE:
                case Character.DIRECTIONALITY_OTHER_NEUTRALS:
                    return true;
                default:
                    return false;
            }
        }
    }

    final int getGlyphId()
    {
        return glyphId;
    }
}
