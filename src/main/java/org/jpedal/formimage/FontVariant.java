/*
 * Pairs one of a fixed set of substitute font families with one of four styles, and derives from
 * that pair a display name, a short code, the family's lookup folder, its fallback flag and its
 * units per em. forFile goes the other way, turning a font file path into the matching variant, or
 * null when no family matches.
 */
package org.jpedal.formimage;

public final class FontVariant {
    private final FontFamily family;
    private final FontStyle style;

    public FontVariant(FontFamily family, FontStyle style)
    {
        this.family = family;
        this.style = style;
    }

    /**
     * Joins the two enum constant names with a dash, e.g. LiberationSans and Bold give
     * LiberationSans-Bold; the style is appended through its toString, which for an enum is its
     * constant name.
     */
    public final String describe()
    {
        return new StringBuilder().append(this.family.toString()).append('-').append(this.style).toString();
    }

    /**
     * Concatenates the family's short code and the style's code with no separator, e.g.
     * LiberationSans with BoldItalic gives lsbi and LiberationSerif with Regular gives lfr.
     */
    public final String getCode()
    {
        return new StringBuilder().append(this.family.shortCode).append(this.style.code).toString();
    }

    public final String getLookupName()
    {
        return this.family.lookupName;
    }

    public final boolean getFallback()
    {
        return this.family.fallback;
    }

    /** The name of the substitute font, e.g. LiberationSans-Bold. */
    public final String getName()
    {
        return describe();
    }

    /** The resource folder of the family's files. */
    public final String getFolder()
    {
        return getLookupName();
    }

    /**
     * The variant a substitute font file is, by its name (family and style, e.g.
     * LiberationSans-BoldItalic.ttf); null when its family is none of these.
     */
    public static FontVariant forFile(final String path)
    {
        // Drops any directory and the last extension, then lowercases so matching ignores case,
        // e.g. fonts/LiberationSans-BoldItalic.ttf becomes liberationsans-bolditalic.
        final String name = new java.io.File(path).getName().replaceFirst("\\.[^.]*$", "").toLowerCase();
        // Splits at the first dash; with no dash the whole name is the family and the style text
        // is empty, which yields Regular.
        final int dash = name.indexOf('-');
        final String familyName = dash < 0 ? name : name.substring(0, dash);
        final String styleName = dash < 0 ? "" : name.substring(dash + 1);
        // The family part must equal a lookup name exactly, so a name such as
        // liberationsansnarrow-bold matches no family and the method returns null.
        for (final FontFamily family : FontFamily.values()) {
            if (family.lookupName.equals(familyName)) {
                final boolean bold = styleName.contains("bold");
                // Style words are found anywhere after the dash, so bolditalic sets both flags and
                // oblique counts as italic.
                final boolean italic = styleName.contains("italic") || styleName.contains("oblique");
                return new FontVariant(family, bold ? italic ? FontStyle.BoldItalic : FontStyle.Bold : italic ? FontStyle.Italic : FontStyle.Regular);
            }
        }
        return null;
    }

    public final int getUnitsPerEm()
    {
        return this.family.unitsPerEm;
    }

    /**
     * Each family carries a fallback flag, a lowercase lookup name that also serves as its
     * resource folder, its units per em, a code prefix and a symbolic flag.
     */
    public enum FontFamily {
        LiberationSerif(false, "liberationserif", 2048, "lf", false),
        LiberationSans(false, "liberationsans", 2048, "ls", false),
        NotoSansCondensed(false, "notosanscondensed", 1000, "n", false),
        NotoSansSymbols2(false, "notosanssymbols2", 1000, "s", true),
        Texgyrecursor(false, "texgyrecursor", 1000, "t", false),
        Unifont(true, "unifont", 1024, "u", true),
        Anton(true, "anton", 2048, "a", true);

        private final boolean fallback;
        private final String lookupName;
        private final int unitsPerEm;
        private final String shortCode;
        private final boolean symbolic;

        FontFamily(boolean fallback, String lookupName, int unitsPerEm, String shortCode, boolean symbolic)
        {
            this.fallback = fallback;
            this.lookupName = lookupName;
            this.unitsPerEm = unitsPerEm;
            this.shortCode = shortCode;
            this.symbolic = symbolic;
        }

        final boolean getSymbolic()
        {
            return this.symbolic;
        }
    }

    public enum FontStyle {
        Regular("r"),
        Bold("b"),
        Italic("i"),
        BoldItalic("bi");

        private final String code;

        FontStyle(String code)
        {
            this.code = code;
        }
    }
}
