/*
 * Builds the PdfFont for a font dictionary in three steps: pick a loader class by subtype and by
 * which program stream the descriptor holds, load it (finding a substitute font file when there is
 * no program), then give it an id. A Type 0 font is read through its first descendant CIDFont,
 * with the Type 0 dictionary attached so the loader builds the composite encoding. Runtime
 * failures while loading reach the caller as a PdfException after being reported to the tracker.
 * The TrueTypeFont objects this factory makes all share one cache map.
 */
package org.jpedal.fonts;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.glyph.FontSource;
import org.jpedal.formimage.FontFactory;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfFileReader;

/**
 * Makes the font of a font dictionary for Tf: Type 3 fonts as {@link Type3Font}; TrueType
 * programs (FontFile2, OpenType FontFile3) as {@link TrueTypeFont}; Type 1 and CFF programs
 * (FontFile, FontFile3) as {@link Type1Font}; fonts without a program as a TrueTypeFont drawn
 * with the substitute font file {@link FontInitializer#findFile} gives for their name (by their
 * descriptor's flags when the name is unknown: fixed pitch, serif, bold, italic).
 */
public class PdfFontFactory implements FontFactory {

    private static final int TYPE3 = 1228944679, TYPE0 = org.jpedal.i.f.PdfObject.key("Type0");

    private final PdfFileReader reader;
    /**
     * Handed to every TrueTypeFont this factory creates, so those fonts share one map for the
     * factory's lifetime.
     */
    private final Map<String, FontSource> fontCache = new HashMap<>();

    /** A factory for the fonts of the file reader reads. */
    public PdfFontFactory(final PdfFileReader reader) {
        this.reader = reader;
    }

    @Override
    public PdfFont createFont(final PdfObject fontObject, final String fontName, final ObjectStore store, final boolean useBuffer,
                              final ErrorTracker tracker, final boolean transparent) throws PdfException {
        final COSDictionary dict = fontObject.getCOSObject();
        final int subtype = fontObject.getNameConstant(1147962727); // Subtype
        final PdfFont font;
        try {
            if (subtype == TYPE3) {
                font = new Type3Font(reader, store);
                font.loadFont(fontObject, null, false);
            } else if (subtype == TYPE0) {
                final COSArray descendants = dict == null ? null : dict.getCOSArray(COSName.DESCENDANT_FONTS);
                if (descendants == null || !(descendants.getObject(0) instanceof COSDictionary)) {
                    throw new PdfException("Type0 font " + fontName + " has no CIDFont");
                }
                final PdfObject cidFont = new PdfObject(null, descendants.get(0));
                font = create(cidFont, descriptor((COSDictionary) descendants.getObject(0)), fontName);
                // This must run before load, because readValues builds the PDType0Font and
                // EncodingTable only when the Type 0 dictionary is set; otherwise the CIDFont
                // would be read as a simple font.
                font.setComposite(fontObject);
                load(font, cidFont, fontName, descriptor((COSDictionary) descendants.getObject(0)), tracker);
            } else {
                font = create(fontObject, descriptor(dict), fontName);
                load(font, fontObject, fontName, descriptor(dict), tracker);
            }
        } catch (final RuntimeException e) {
            if (tracker != null) {
                tracker.addPageFailureMessage("Font " + fontName + " could not be read: " + e);
            }
            throw new PdfException("Font " + fontName + " could not be read: " + e);
        }
        final String ref = fontObject.getReference();
        // With no dictionary, the requested name serves as the base font, and the "substitute:"
        // prefix keeps this id apart from object references.
        if (dict == null) {
            font.setBaseFontName(fontName);
            font.setFontID("substitute:" + fontName);
        } else {
            font.setFontID(ref != null ? ref : font.getBaseFontName());
        }
        return font;
    }

    private static COSDictionary descriptor(final COSDictionary font) {
        return font == null ? null : font.getCOSDictionary(COSName.FONT_DESC);
    }

    /** The loader of a font: by the program its descriptor holds. */
    private PdfFont create(final PdfObject font, final COSDictionary descriptor, final String fontName) {
        final String id = font.getReference() == null ? fontName : font.getReference();
        // FontFile always means Type 1, and FontFile3 means CFF unless its Subtype is OpenType.
        // Everything else gets a TrueTypeFont, including FontFile2, OpenType and fonts with no
        // program at all, which are drawn from a substitute file.
        if (descriptor != null && descriptor.getDictionaryObject(COSName.FONT_FILE) instanceof COSStream) {
            return new Type1Font(reader);
        }
        if (descriptor != null && descriptor.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream) {
            final COSName sub = ((COSStream) descriptor.getDictionaryObject(COSName.FONT_FILE3)).getCOSName(COSName.SUBTYPE);
            if (!COSName.OPEN_TYPE.equals(sub)) {
                return new Type1Font(reader);
            }
        }
        return new TrueTypeFont(reader, id, fontCache);
    }

    private static void load(final PdfFont font, final PdfObject fontObject, final String fontName, final COSDictionary descriptor,
                             final ErrorTracker tracker) {
        final boolean embedded = descriptor != null && (descriptor.getDictionaryObject(COSName.FONT_FILE) instanceof COSStream
                || descriptor.getDictionaryObject(COSName.FONT_FILE2) instanceof COSStream
                || descriptor.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream);
        String substitute = null;
        if (!embedded) {
            final COSDictionary dict = fontObject.getCOSObject();
            final String name = dict == null ? fontName : dict.getNameAsString(COSName.BASE_FONT, fontName);
            // findFile lower-cases the name and turns commas into hyphens, so "Arial,Bold" becomes
            // "arial-bold", an alias filled in from the helvetica family. Only when this lookup
            // fails is a standard name made up from the flags.
            substitute = FontInitializer.findFile(name);
            if (substitute == null) {
                substitute = FontInitializer.findFile(byFlags(name, descriptor));
            }
        }
        // The last argument is always true, so the loader reads glyphs whether they come from the
        // embedded program or from the substitute.
        font.loadFont(fontObject, substitute, true);
        // A font whose embedded program yielded no glyphs is still returned; the failure is only
        // reported.
        if (embedded && !font.loaded && tracker != null) {
            tracker.addPageFailureMessage("Font " + fontName + " could not be read: its font program is unreadable");
        }
    }

    /** The standard font a font without program is drawn like: by its descriptor's flags and its name's style. */
    static String byFlags(final String name, final COSDictionary descriptor) {
        // These are the descriptor flag bits FixedPitch (1), Serif (2), Italic (1 << 6) and
        // ForceBold (1 << 18).
        final int flags = descriptor == null ? 0 : descriptor.getInt(COSName.FLAGS, 0);
        final String lower = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        final boolean bold = lower.contains("bold") || lower.contains("black") || lower.contains("heavy") || (flags & (1 << 18)) != 0
                || descriptor != null && descriptor.getFloat(COSName.FONT_WEIGHT, 400) >= 600;
        final boolean italic = lower.contains("italic") || lower.contains("oblique") || (flags & (1 << 6)) != 0;
        // Monospace is checked before serif, and "serif" counts only without "sans". For example,
        // "FooSerif-BoldItalic" with no descriptor gives "times-bolditalic", while "FooSansSerif"
        // gives "helvetica".
        final String family = (flags & 1) != 0 || lower.contains("courier") || lower.contains("mono") ? "courier"
                : (flags & 2) != 0 || lower.contains("times") || lower.contains("serif") && !lower.contains("sans") ? "times" : "helvetica";
        return family + (bold ? italic ? "-bolditalic" : "-bold" : italic ? "-italic" : "");
    }
}
