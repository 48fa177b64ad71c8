package org.jpedal.fonts;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacExpertEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

/**
 * The standard encodings and fonts: the glyph names of the codes of each standard encoding (by
 * the index the name keys give them: 0 MacRoman, 1 Standard, 2 WinAnsi, 3 MacExpert, 4 Symbol,
 * 5 ZapfDingbats; PDFBox holds the tables), and the short names of the standard 14 fonts (as
 * form field resources give them) expanded to their full names.
 */
public final class StandardEncoding {

    /** The glyph names of codes 0-255 by encoding index, once {@link #initialize()} has run. */
    public static String[][] table;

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

    /** Reads the glyph names of the standard encodings. */
    public static synchronized void initialize() {
        if (table != null) {
            return;
        }
        final Encoding[] encodings = {MacRomanEncoding.INSTANCE, org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding.INSTANCE,
                WinAnsiEncoding.INSTANCE, MacExpertEncoding.INSTANCE, SymbolEncoding.INSTANCE, ZapfDingbatsEncoding.INSTANCE};
        final String[][] names = new String[encodings.length][256];
        for (int e = 0; e < encodings.length; e++) {
            for (int code = 0; code < 256; code++) {
                final String name = encodings[e].getName(code);
                names[e][code] = ".notdef".equals(name) ? null : name;
            }
        }
        table = names;
    }

    /** The glyph names of an encoding by code (null entries for unused codes), or null for an unknown index. */
    public static String[] get(final int encoding) {
        initialize();
        return encoding >= 0 && encoding < table.length ? table[encoding] : null;
    }

    /** The glyph name of a code in an encoding, or null. */
    public static String getName(final int encoding, final int code) {
        final String[] names = get(encoding);
        return names == null || code < 0 || code > 255 ? null : names[code];
    }
}
