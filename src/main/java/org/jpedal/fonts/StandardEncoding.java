package org.jpedal.fonts;

/**
 * The standard fonts' names: short names of the standard 14 fonts (as form field resources give
 * them) expanded to their full names.
 */
public final class StandardEncoding {

    private static final String[][] SHORT_NAMES = {{"Helv", "Helvetica"}, {"HeBo", "Helvetica-Bold"}, {"HeOb", "Helvetica-Oblique"},
            {"HeBO", "Helvetica-BoldOblique"}, {"Cour", "Courier"}, {"CoBo", "Courier-Bold"}, {"CoOb", "Courier-Oblique"},
            {"CoBO", "Courier-BoldOblique"}, {"TiRo", "Times-Roman"}, {"TiBo", "Times-Bold"}, {"TiIt", "Times-Italic"},
            {"TiBI", "Times-BoldItalic"}, {"Symb", "Symbol"}, {"ZaDb", "ZapfDingbats"}};

    private StandardEncoding() {
    }

    /** The full name of a short standard font name (exact, else in any case); other names unchanged. */
    public static String expandName(final String name) {
        for (final String[] pair : SHORT_NAMES) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        for (final String[] pair : SHORT_NAMES) {
            if (pair[0].equalsIgnoreCase(name)) {
                return pair[1];
            }
        }
        return name;
    }
}
