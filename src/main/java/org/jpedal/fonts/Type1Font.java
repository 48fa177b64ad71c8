/*
 * Loads the glyph outlines of a font whose embedded program is Type 1 or CFF, on top of the
 * PdfFont dictionary reading. loadFont reads the descriptor and dictionary values first, then
 * picks a loader by the class of the PDFBox font in pdFont. Each loader copies charstrings and
 * subroutines into one CharStringFont under lookup names, sets the font matrix, and sets
 * glyphSource and loaded. completeFont runs after that whether or not loading worked. For
 * CID-keyed CFF, encodingTable is rewritten to glyph ids, which is why mapCIDsToGlyphs is skipped
 * once loaded is set.
 */
package org.jpedal.fonts;

import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.jpedal.fonts.glyph.CharStringFont;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfFileReader;
import org.jpedal.utils.LogWriter;

/**
 * A font with an embedded Type 1 (FontFile) or CFF (FontFile3 Type1C / CIDFontType0C) program:
 * fontbox's parsers give the charstrings and subroutines, {@link CharStringFont} interprets them.
 * Type 1 glyphs are found by name, CFF glyphs by glyph id.
 */
public class Type1Font extends PdfFont {

    private static final int TYPE1 = 1228944677, CIDFONTTYPE0 = -1684566726;

    private CFFType1Font cffType1;

    /** A font read through reader. */
    public Type1Font(final PdfFileReader reader) {
        init(reader);
    }

    @Override
    public void loadFont(final PdfObject fontObj, final String substituteFontFile, final boolean isSubstituted) {
        // The type is fixed later if encodingTable is set by readValues; a table at that point
        // marks the font CID-keyed even when it is not composite.
        fontType = isComposite() ? CIDFONTTYPE0 : TYPE1;
        initSubstitution(substituteFontFile, isSubstituted);
        final PdfObject descriptor = fontObj.getDictionary(-1044665361); // FontDescriptor
        readFontInfo(descriptor);
        readValues(fontObj);
        if (encodingTable != null) {
            fontType = CIDFONTTYPE0;
        }
        readDifferences(fontObj, descriptor);
        // Any failure while reading the program clears valid. loaded stays false unless a loader
        // got to its end, and completeFont still runs.
        try {
            if (pdFont instanceof PDType1Font && ((PDType1Font) pdFont).isEmbedded()) {
                loadType1(((PDType1Font) pdFont).getType1Font());
            } else if (pdFont instanceof PDType1CFont) {
                loadCFF(((PDType1CFont) pdFont).getCFFType1Font());
            } else if (pdFont instanceof PDType0Font && ((PDType0Font) pdFont).getDescendantFont() instanceof PDCIDFontType0) {
                loadCFF(((PDCIDFontType0) ((PDType0Font) pdFont).getDescendantFont()).getCFFFont());
            }
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " reading the charstrings of " + getBaseFontName());
            valid = false;
        }
        completeFont(fontObj, loaded);
    }

    private void loadType1(final org.apache.fontbox.type1.Type1Font program) throws java.io.IOException {
        if (program == null) {
            return;
        }
        final CharStringFont source = new CharStringFont();
        // Glyph indexes start at 1 and follow the iteration order of the charstring map.
        // Subroutines keep their own 0-based numbers, so "subrs3" is subroutine 3.
        int index = 1;
        for (final Map.Entry<String, byte[]> e : program.getCharStringsDict().entrySet()) {
            source.addCharString(e.getKey(), e.getValue(), index++);
        }
        final List<byte[]> subrs = program.getSubrsArray();
        for (int i = 0; i < subrs.size(); i++) {
            if (subrs.get(i) != null) {
                source.addCharString("subrs" + i, subrs.get(i), i);
            }
        }
        setMatrix(program.getFontMatrix());
        glyphSource = source;
        loaded = true;
    }

    private void loadCFF(final CFFFont program) throws java.io.IOException {
        if (program == null) {
            return;
        }
        // A glyph is named by its glyph id as a string, and its index is one higher: gid 0 is
        // named "0" with index 1, matching the 1-based ids of GlyphDrawable.
        final CharStringFont source = new CharStringFont(true);
        source.enableCompact(true);
        final List<byte[]> charStrings = program.getCharStringBytes();
        for (int gid = 0; gid < charStrings.size(); gid++) {
            source.addCharString(String.valueOf(gid), charStrings.get(gid), gid + 1);
        }
        final List<byte[]> global = program.getGlobalSubrIndex();
        for (int i = 0; global != null && i < global.size(); i++) {
            source.addCharString("global" + i, global.get(i), i);
        }
        // The stored bias is added to a call's operand to find the subroutine. With 500 globals
        // the bias is 107, so operand -107 calls "global0".
        source.globalSubrBias = bias(global == null ? 0 : global.size());
        final List<Map<String, Object>> privates;
        if (program instanceof CFFCIDFont) {
            final CFFCIDFont cid = (CFFCIDFont) program;
            privates = cid.getPrivDicts();
            // Each glyph's font dictionary index decides which private dictionary's local
            // subroutines and widths its charstring uses.
            final int[] fdIndex = new int[charStrings.size()];
            for (int gid = 0; gid < fdIndex.length; gid++) {
                fdIndex[gid] = cid.getFdSelect().getFDIndex(gid);
            }
            source.setEncoding(fdIndex);
        } else {
            cffType1 = (CFFType1Font) program;
            privates = List.of(cffType1.getPrivateDict());
        }
        // Private dictionaries without a byte[][] Subrs entry add no subroutines and keep bias 0.
        source.localSubrBias = new int[privates.size()];
        final int[] nominal = new int[privates.size()], defaults = new int[privates.size()];
        for (int fd = 0; fd < privates.size(); fd++) {
            final Map<String, Object> dict = privates.get(fd);
            final Object subrs = dict.get("Subrs");
            if (subrs instanceof byte[][]) {
                final byte[][] list = (byte[][]) subrs;
                for (int i = 0; i < list.length; i++) {
                    // Names include the dictionary index ("subrs2-5" is subroutine 5 of dictionary
                    // 2), so equal numbers in different dictionaries stay apart.
                    source.addCharString("subrs" + fd + '-' + i, list[i], i);
                }
                source.localSubrBias[fd] = bias(list.length);
            }
            // Missing or non-numeric width entries become 0.
            nominal[fd] = number(dict.get("nominalWidthX"));
            defaults[fd] = number(dict.get("defaultWidthX"));
        }
        source.setWidthTables(nominal, defaults);
        setMatrix(program.getFontMatrix());
        glyphSource = source;
        loaded = true;
        // Each CID slot of encodingTable is replaced by the charset's glyph id, and any negative
        // result becomes 0.
        if (program instanceof CFFCIDFont && encodingTable != null) {
            final int[] values = encodingTable.values;
            for (int cid = 0; cid < values.length; cid++) {
                values[cid] = Math.max(0, program.getCharset().getGIDForCID(cid));
            }
        }
    }

    @Override
    protected void mapCIDsToGlyphs(final PdfObject cidFont) {
        // the CFF program's charset gave the glyphs of the CIDs when it was read
        if (!loaded) {
            // The base mapping runs only when no CFF program was loaded.
            super.mapCIDsToGlyphs(cidFont);
        }
    }

    /** The subroutine number bias of a subroutine count (Type 2 charstrings). */
    private static int bias(final int count) {
        // The thresholds are those of Type 2 charstrings: 1239 subroutines give 107, 1240 give
        // 1131, and 33900 give 32768.
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    private static int number(final Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void setMatrix(final List<Number> matrix) {
        // A matrix that is null or does not have six entries leaves fontMatrix unchanged.
        if (matrix != null && matrix.size() == 6) {
            for (int i = 0; i < 6; i++) {
                fontMatrix[i] = matrix.get(i).doubleValue();
            }
        }
    }

    @Override
    protected int glyphIdFor(final int code) {
        // For a simple CFF font without a CID table, the code is mapped to a glyph name and then
        // to a glyph id through the CFF program. A code with no name gives 0.
        if (cffType1 != null && encodingTable == null) {
            final String name = getGlyphName(code);
            return name == null ? 0 : cffType1.nameToGID(name);
        }
        return super.glyphIdFor(code);
    }

    @Override
    public String getGlyphName(final int code) {
        // Type1C fonts without a CID table take the name from PDFBox's own code-to-name mapping.
        // Type 1 fonts use the base mapping.
        if (encodingTable == null && pdFont instanceof PDType1CFont) {
            return ((PDType1CFont) pdFont).codeToName(code);
        }
        return super.getGlyphName(code);
    }
}
