package org.jpedal.fonts;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * One-time font set-up before the first document is converted: fills {@link FontMappings} with
 * the font files found in the system's font folders (by lower-case file name; folders are read in
 * name order, user folders and the folders of the property org.jpedal.fontDirs last, and a file
 * found later replaces one of the same name) and the substitutes of the standard 14 fonts and
 * their common names (first one found of each list).
 */
public final class FontInitializer {

    private static boolean initialized;

    /** Folders searched for font files; the property org.jpedal.fontDirs (path separated) adds more. */
    private static final String[] FONT_DIRS = {"/usr/share/fonts", "/usr/local/share/fonts", "/usr/share/texmf/fonts/opentype/public/tex-gyre",
            "/Library/Fonts", "/System/Library/Fonts", System.getenv("WINDIR") + "\\Fonts", System.getProperty("user.home") + "/.fonts",
            System.getProperty("user.home") + "/.local/share/fonts"};

    /** Substitute families: names (lower case, style suffix added) and the files to use, first found wins. */
    private static final String[][] FAMILIES = {
            {"helvetica,arial,arialmt,helveticaneue,liberationsans", "liberationsans,arial,dejavusans,freesans"},
            {"times,times-roman,timesnewroman,timesnewromanps,timesnewromanpsmt,liberationserif", "liberationserif,timesnewroman,dejavuserif,freeserif"},
            {"courier,couriernew,couriernewpsmt,liberationmono", "texgyrecursor,liberationmono,couriernew,dejavusansmono,freemono"},
            {"arialnarrow,helvetica-narrow,helveticanarrow", "liberationsansnarrow,notosanscondensed,liberationsans,dejavusanscondensed"},
            {"symbol,zapfdingbats,wingdings", "notosanssymbols2,dejavusans,freeserif"}};

    private static final String[][] STYLES = {{"", "regular", "roman", "book", ""}, {"-bold", "bold", "bold"}, {"-italic", "italic", "oblique"},
            {"-bolditalic", "bolditalic", "boldoblique"}};

    private FontInitializer() {
    }

    /** Reads the installed font files once; later calls do nothing. */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        for (final String dir : FONT_DIRS) {
            scan(new File(dir), 0);
        }
        final String extra = System.getProperty("org.jpedal.fontDirs");
        if (extra != null) {
            for (final String dir : extra.split(File.pathSeparator)) {
                scan(new File(dir), 0);
            }
        }
        for (final String[] family : FAMILIES) {
            for (final String[] style : STYLES) {
                final String file = find(family[1].split(","), style);
                if (file != null) {
                    for (final String name : family[0].split(",")) {
                        final String key = name + style[0];
                        FontMappings.fontSubstitutionAliasTable.putIfAbsent(key, file);
                        // the standard names also take the PostScript style names
                        FontMappings.fontSubstitutionAliasTable.putIfAbsent(key.replace("italic", "oblique"), file);
                    }
                }
            }
        }
        initialized = true;
    }

    private static String find(final String[] files, final String[] style) {
        for (final String file : files) {
            for (int i = 1; i < style.length; i++) {
                final String key = style[i].isEmpty() ? file : file + '-' + style[i];
                if (FontMappings.fontSubstitutionTable.containsKey(key)) {
                    return key;
                }
            }
            // regular files are often named without a style
            if (style[0].isEmpty() && FontMappings.fontSubstitutionTable.containsKey(file)) {
                return file;
            }
        }
        return null;
    }

    private static void scan(final File dir, final int depth) {
        final File[] files = depth > 6 ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (final File file : files) {
            final String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                scan(file, depth + 1);
            } else if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                // of two files of one name the one found last is kept (liberation2 over liberation)
                FontMappings.fontSubstitutionTable.put(name.substring(0, name.length() - 4), file.getAbsolutePath());
            }
        }
    }

    /**
     * The font file to draw a font of that name with: the file of that name, else the substitute
     * its name (lower case, any subset prefix and spaces removed, commas as hyphens) is known by,
     * else null.
     */
    public static String findFile(final String fontName) {
        initialize();
        if (fontName == null) {
            return null;
        }
        String name = fontName.toLowerCase(Locale.ROOT).replace(',', '-').replace(" ", "");
        if (name.length() > 7 && name.charAt(6) == '+') {
            name = name.substring(7);
        }
        String file = FontMappings.fontSubstitutionTable.get(name);
        if (file == null) {
            final String alias = FontMappings.fontSubstitutionAliasTable.get(name);
            file = alias == null ? null : FontMappings.fontSubstitutionTable.get(alias);
        }
        return file;
    }
}
