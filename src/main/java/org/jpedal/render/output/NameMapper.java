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
        private final String baseFont;
        private final String subset;
        private final int flags;
        private final String encoding;
        private final String toUnicode;
        private final String widths;
        private final String fontStyle;

        public StyleKey(final String baseFont, final String subset, final int flags, final String encoding,
                        final String toUnicode, final String widths, final String fontStyle) {
            this.baseFont = baseFont;
            this.subset = subset;
            this.flags = flags;
            this.encoding = encoding;
            this.toUnicode = toUnicode;
            this.widths = widths;
            this.fontStyle = fontStyle;
        }

        public final String getBaseFont() {
            return baseFont;
        }

        public final String getSubset() {
            return subset;
        }

        public final int getFlags() {
            return flags;
        }

        public final String getEncoding() {
            return encoding;
        }

        public final String getToUnicode() {
            return toUnicode;
        }

        public final String getWidths() {
            return widths;
        }

        public final String getFontStyle() {
            return fontStyle;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            // getClass() equality also requires keys from the same NameMapper class, so no
            // subclass instance is ever equal.
            if (o == null || getClass() != o.getClass()) return false;
            final StyleKey styleKey = (StyleKey) o;
            // baseFont and subset must be non-null, or equals and hashCode throw
            // NullPointerException. The other fields may be null.
            return flags == styleKey.flags &&
                    Objects.equals(widths, styleKey.widths) &&
                    Objects.equals(fontStyle, styleKey.fontStyle) &&
                    baseFont.equals(styleKey.baseFont) &&
                    subset.equals(styleKey.subset) &&
                    Objects.equals(encoding, styleKey.encoding) &&
                    Objects.equals(toUnicode, styleKey.toUnicode);
        }

        @Override
        public final int hashCode() {
            int result = baseFont.hashCode();
            result = 31 * result + subset.hashCode();
            result = 31 * result + flags;
            result = 31 * result + (encoding != null ? encoding.hashCode() : 0);
            result = 31 * result + (toUnicode != null ? toUnicode.hashCode() : 0);
            result = 31 * result + (widths != null ? widths.hashCode() : 0);
            result = 31 * result + (fontStyle != null ? fontStyle.hashCode() : 0);
            return result;
        }
    }
    /** Search the map of name mappings for a combination of arguments, returning the current mapping for them. If one
     * does not yet exist, create a new one and return it.
     * @param baseFont base font value
     * @param subset subset value
     * @param flags flags value
     * @param encoding encoding value, may be null
     * @param toUnicode toUnicode value, may be null
     * @param widths widths value, may be null
     * @param fontStyle font style value, may be null
     * @param obfuscation number appended after '_' to new names unless compact
     * @return the short name for the given combination of arguments
     */
    public final String getOrCreateName(final String baseFont, final String subset, final int flags, final String encoding, final String toUnicode, final String widths, final String fontStyle, final int obfuscation) {
        final StyleKey sk = new StyleKey(baseFont, subset,
                flags, encoding, toUnicode, widths, fontStyle);

        String out = ids.get(sk);
        if (out == null) {
            /* Name does not exist yet: 's' followed by the next id in base 36,
             * plus the suffix unless compact.
             */
            final String obf = compact ? "" : '_' + String.valueOf(obfuscation);
            out = 's' + Integer.toString(nextId, 36) + obf;
            ids.put(sk, out);
            nextId++;
        }
        return out;
    }
}
