package org.jpedal.render.output;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Assigns short names to distinct combinations of font style values.
 */
public class NameMapper {
    private int nextId = 1;
    /**
     * A LinkedHashMap, so getNames iterates in the order names were created.
     */
    private final HashMap<NameMapper.StyleKey, String> ids = new LinkedHashMap<>();
    private final boolean compact;

    /**
     * Construct an item with the given settings.
     * @param compact whether to leave out the numeric suffix of generated names
     */
    public NameMapper(final boolean compact) {
        this.compact= compact;
    }

    /**
     * Get a summary of all mappings.
     * @return a map of keys to short names
     */
    public final Map<StyleKey, String> getNames() {
        return Collections.unmodifiableMap(ids);
    }

    /**
     * Class to uniquely identify styles for name merging.
     */
    public final class StyleKey {
        private final String fontSize;
        private final String fontFamily;
        private final int fillColor;
        private final String fontWeight;
        private final String fontStyle;
        private final String strokeColor;
        private final String strokeWidth;

        public StyleKey(final String fontSize, final String fontFamily, final int fillColor, final String fontWeight,
                        final String fontStyle, final String strokeColor, final String strokeWidth) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.fillColor = fillColor;
            this.fontWeight = fontWeight;
            this.fontStyle = fontStyle;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }

        public final String getFontSize() {
            return fontSize;
        }

        public final String getFontFamily() {
            return fontFamily;
        }

        public final int getFillColor() {
            return fillColor;
        }

        public final String getFontWeight() {
            return fontWeight;
        }

        public final String getFontStyle() {
            return fontStyle;
        }

        public final String getStrokeColor() {
            return strokeColor;
        }

        public final String getStrokeWidth() {
            return strokeWidth;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            // getClass() equality also requires keys from the same NameMapper class, so no
            // subclass instance is ever equal.
            if (o == null || getClass() != o.getClass()) return false;
            final StyleKey styleKey = (StyleKey) o;
            // fontSize and fontFamily must be non-null, or equals and hashCode throw
            // NullPointerException. The other fields may be null.
            return fillColor == styleKey.fillColor &&
                    Objects.equals(strokeColor, styleKey.strokeColor) &&
                    Objects.equals(strokeWidth, styleKey.strokeWidth) &&
                    fontSize.equals(styleKey.fontSize) &&
                    fontFamily.equals(styleKey.fontFamily) &&
                    Objects.equals(fontWeight, styleKey.fontWeight) &&
                    Objects.equals(fontStyle, styleKey.fontStyle);
        }

        @Override
        public final int hashCode() {
            int result = fontSize.hashCode();
            result = 31 * result + fontFamily.hashCode();
            result = 31 * result + fillColor;
            result = 31 * result + (fontWeight != null ? fontWeight.hashCode() : 0);
            result = 31 * result + (fontStyle != null ? fontStyle.hashCode() : 0);
            result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
            result = 31 * result + (strokeWidth != null ? strokeWidth.hashCode() : 0);
            return result;
        }
    }
    /** Search the map of name mappings for a combination of arguments, returning the current mapping for them. If one
     * does not yet exist, create a new one and return it.
     * @param fontSize font size in px
     * @param fontFamily CSS font family
     * @param fillColor ARGB fill colour
     * @param fontWeight CSS font weight, may be null
     * @param fontStyle CSS font style, may be null
     * @param strokeColor stroke colour, may be null
     * @param strokeWidth stroke width, may be null
     * @param page page number appended after '_' to new names unless compact
     * @return the short name for the given combination of arguments
     */
    public final String getOrCreateName(final String fontSize, final String fontFamily, final int fillColor, final String fontWeight, final String fontStyle, final String strokeColor, final String strokeWidth, final int page) {
        final StyleKey sk = new StyleKey(fontSize, fontFamily,
                fillColor, fontWeight, fontStyle, strokeColor, strokeWidth);

        String out = ids.get(sk);
        if (out == null) {
            /* Name does not exist yet: 's' followed by the next id in base 36,
             * plus the suffix unless compact.
             */
            final String suffix = compact ? "" : '_' + String.valueOf(page);
            out = 's' + Integer.toString(nextId, 36) + suffix;
            ids.put(sk, out);
            nextId++;
        }
        return out;
    }
}
