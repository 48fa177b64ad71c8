package org.jpedal.fonts;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.fonts.tt.TrueTypeGlyphs;
import org.jpedal.fonts.tt.conversion.GlyphData;
import org.jpedal.formimage.FontVariant;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfFileReader;
import org.jpedal.utils.LogWriter;

/**
 * A font of the document: its type key, font matrix, widths, encoding, glyphs and substitute.
 * The loaders (TrueTypeFont, Type1Font, Type3Font) read it from its dictionary in the order
 * readFontInfo, readValues, readDifferences, the font program, completeFont. The page output
 * reads its widths, matrix, substitute and id.
 */
public class PdfFont extends FontHandler {

    /** The matrix the glyph outlines are drawn under, identity but for its scale. */
    public static final float[][] GLYPH_MATRIX = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** The font matrix (a b c d e f); [0] scales glyph units to text space, [2] is the shear. */
    public double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};

    /** The file the font comes from. */
    public PdfFileReader pdfReader;

    /** The codes of each glyph name (from the encoding). */
    public Map<String, Set<Integer>> charCodes = new HashMap<>();

    /** The widest glyph advance met (Type 3 glyphs). */
    public float maxCharWidth;

    /** False once the font is found broken. */
    public boolean valid = true;

    /** True once the glyphs have been read. */
    public boolean loaded;

    /** The substitute font file, or an id for the program. */
    public String fileName;

    /** True when the program read must not be shared with other fonts. */
    public boolean uncached;

    /** Options of the program reader (none so far). */
    public Object options;

    /** The glyph table of an OpenType program, or null. */
    public Object glyphTable;

    /** True when the glyphs come from a font file on disk (a substitute). */
    public boolean fromFile;

    /** The font bounding box in glyph units. */
    public float[] bbox = {0, 0, 1000, 1000};

    /** True when the font is drawn with a substitute font file. */
    protected boolean substituted;

    private Object fontID = "";
    private String baseFont = "";
    private float lineHeight = 0.25f;
    private FontVariant fontVariant;
    private final boolean textCompatible = true;
    private final GlyphData glyphData = new GlyphData();
    private COSDictionary type0;

    /** Sets the file the font comes from. */
    public void init(final PdfFileReader reader) {
        this.pdfReader = reader;
    }

    /**
     * Loads the font from its dictionary; substituteFontFile is the font file to draw it with
     * when it is not embedded (null otherwise), isSubstituted asks for the glyphs to be read.
     * This base reads everything but glyphs.
     */
    public void loadFont(final PdfObject fontObj, final String substituteFontFile, final boolean isSubstituted) {
        initSubstitution(substituteFontFile, isSubstituted);
        final PdfObject descriptor = fontObj.getDictionary(-1044665361); // FontDescriptor
        readFontInfo(descriptor);
        readValues(fontObj);
        readDifferences(fontObj, descriptor);
        completeFont(fontObj, false);
    }

    /**
     * Notes the substitute font file (null when the font's own program is used); its name gives
     * the substitute family and style the output describes the text with.
     */
    protected void initSubstitution(final String substituteFontFile, final boolean isSubstituted) {
        fileName = substituteFontFile;
        substituted = substituteFontFile != null;
        if (substituted) {
            fontVariant = FontVariant.forFile(substituteFontFile);
        }
    }

    /** Makes the font a composite (Type 0) font whose CIDFont is read next. */
    public void setComposite(final PdfObject type0Font) {
        this.type0 = type0Font == null ? null : type0Font.getCOSObject();
    }

    /** Reads the descriptor: bounding box and name. */
    protected void readFontInfo(final PdfObject descriptor) {
        if (descriptor == null) {
            return;
        }
        final COSDictionary d = descriptor.getCOSObject();
        final COSArray box = d == null ? null : d.getCOSArray(COSName.FONT_BBOX);
        if (box != null && box.size() == 4) {
            bbox = box.toFloatArray();
        }
    }

    /**
     * Reads the font dictionary through PDFBox (codes to Unicode, encoding) and the widths: per
     * code for a simple font, per CID (W, DW) for a composite one; a Type 3 font's FontMatrix.
     */
    protected void readValues(final PdfObject fontObj) {
        final COSDictionary dict = fontObj.getCOSObject();
        if (dict != null) {
            baseFont = dict.getNameAsString(COSName.BASE_FONT, baseFont);
            final COSArray box = dict.getCOSArray(COSName.FONT_BBOX);
            if (box != null && box.size() == 4) {
                bbox = box.toFloatArray();
            }
            final COSArray matrix = dict.getCOSArray(COSName.FONT_MATRIX);
            if (matrix != null && matrix.size() == 6) {
                final float[] m = matrix.toFloatArray();
                for (int i = 0; i < 6; i++) {
                    fontMatrix[i] = m[i];
                }
            }
        }
        try {
            if (type0 != null) {
                final PDType0Font composite = new PDType0Font(type0);
                pdFont = composite;
                baseFont = composite.getBaseFont();
                encodingTable = new EncodingTable(composite.getCMap());
                readCIDWidths(dict);
            } else if (dict != null) {
                pdFont = PDFontFactory.createFont(dict);
                for (int code = 0; code < 256; code++) {
                    setWidth(code, pdFont.getDisplacement(code).getX());
                }
                setWidth(-1, pdFont.getAverageFontWidth() / 1000);
            }
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " reading font " + baseFont);
        }
    }

    private void readCIDWidths(final COSDictionary cidFont) {
        if (cidFont == null) {
            return;
        }
        setWidth(-1, cidFont.getFloat(COSName.DW, 1000) / 1000);
        final COSArray w = cidFont.getCOSArray(COSName.W);
        if (w == null) {
            return;
        }
        int i = 0;
        while (i + 1 < w.size()) {
            final COSBase first = w.getObject(i);
            final COSBase next = w.getObject(i + 1);
            if (!(first instanceof COSNumber)) {
                break;
            }
            final int start = ((COSNumber) first).intValue();
            if (next instanceof COSArray) {
                final float[] list = ((COSArray) next).toFloatArray();
                for (int j = 0; j < list.length; j++) {
                    setWidth(start + j, list[j] / 1000);
                }
                i += 2;
            } else if (i + 2 < w.size() && next instanceof COSNumber && w.getObject(i + 2) instanceof COSNumber) {
                final int end = ((COSNumber) next).intValue();
                final float width = ((COSNumber) w.getObject(i + 2)).floatValue() / 1000;
                for (int cid = start; cid <= end && cid - start < 65536; cid++) {
                    setWidth(cid, width);
                }
                i += 3;
            } else {
                break;
            }
        }
    }

    /**
     * Reads the encoding of a simple font with its Differences: the glyph name of each code and
     * the codes of each glyph name. A font without a dictionary takes WinAnsiEncoding.
     */
    protected void readDifferences(final PdfObject fontObj, final PdfObject descriptor) {
        final COSDictionary dict = fontObj.getCOSObject();
        hasEncodingEntry = dict != null && dict.containsKey(COSName.ENCODING);
        Encoding encoding = null;
        if (pdFont instanceof PDSimpleFont) {
            encoding = ((PDSimpleFont) pdFont).getEncoding();
        }
        for (int code = 0; code < 256 && encodingTable == null; code++) {
            final String name = encoding != null ? encoding.getName(code) : dict == null ? StandardEncoding.getName(2, code) : null;
            if (name != null && !".notdef".equals(name)) {
                encodingMap.put(code, name);
                charCodes.computeIfAbsent(name, k -> new HashSet<>()).add(code);
            }
        }
    }

    /**
     * Ends loading: the CIDs' glyphs of a composite font, the unit text gaps are measured in (the
     * width of a space) and the mapping state.
     */
    protected void completeFont(final PdfObject fontObj, final boolean hasProgram) {
        if (encodingTable != null) {
            mapCIDsToGlyphs(fontObj);
        }
        // the space is the code whose text is U+0020 (ToUnicode, else the glyph named space; PDFBox finds it), 32
        // only when there is none; a Type 3 font's code 32 keeps its width, PDFBox's being in the font's glyph space
        float space = encodingTable == null && fontType == 1228944679 ? getWidth(32) : -1;
        if (space <= 0 && pdFont != null) {
            space = pdFont.getSpaceWidth() * (fontType == 1228944679 ? getScale() : 0.001f);
        }
        if (space > 0) {
            lineHeight = space;
        }
        valid = true;
    }

    /**
     * The glyph of each CID: the CIDToGIDMap of a TrueType CIDFont (identity when there is none),
     * the charset of a CID-keyed CFF program, or, for a font drawn by a substitute, the
     * substitute's glyph of the CID's Unicode text.
     */
    protected void mapCIDsToGlyphs(final PdfObject cidFont) {
        final int[] values = encodingTable.values;
        final COSDictionary dict = cidFont.getCOSObject();
        final COSBase map = dict == null ? null : dict.getDictionaryObject(COSName.CID_TO_GID_MAP);
        for (int cid = 0; cid < values.length; cid++) {
            values[cid] = cid;
        }
        if (map instanceof org.apache.pdfbox.cos.COSStream) {
            try (java.io.InputStream in = ((org.apache.pdfbox.cos.COSStream) map).createInputStream()) {
                final byte[] data = in.readAllBytes();
                for (int cid = 0; cid < values.length; cid++) {
                    values[cid] = 2 * cid + 1 < data.length ? ((data[2 * cid] & 255) << 8) | (data[2 * cid + 1] & 255) : 0;
                }
            } catch (final java.io.IOException e) {
                LogWriter.writeLog(e);
            }
        }
        if (substituted && glyphSource instanceof TrueTypeGlyphs) {
            final CmapLookup cmap = ((TrueTypeGlyphs) glyphSource).getUnicodeCmap();
            final int[] indexes = encodingTable.indexes;
            for (int code = 0; code < indexes.length && cmap != null; code++) {
                final String text = getUnicode(code);
                if (text != null && !text.isEmpty()) {
                    values[indexes[code]] = cmap.getGlyphId(text.codePointAt(0));
                }
            }
        }
    }

    /** The x scale of the font matrix (glyph units to text space). */
    public float getScale() {
        return (float) fontMatrix[0];
    }

    /** Sets the x scale of the font matrix; axes 1 gives the y scale the same size (its sign kept). */
    public void setScale(final float scale, final int axes) {
        fontMatrix[0] = scale;
        if (axes == 1) {
            fontMatrix[3] = fontMatrix[3] < 0 ? -scale : scale;
        }
    }

    /**
     * The glyph id of each code 0-255 of a simple font drawn with a TrueType program: PDFBox's
     * mapping for an embedded program; for a substitute, the glyph of the code's glyph name
     * (its Unicode text in the substitute's cmap, else its name). Null for a composite font
     * (its glyphs come from {@link EncodingTable#values}). With ignoreEncoding, codes are looked
     * up in the cmap as they are.
     */
    public int[] getGlyphMap(final boolean ignoreEncoding) {
        if (encodingTable != null) {
            return null;
        }
        final int[] map = new int[256];
        try {
            if (!substituted && pdFont instanceof PDTrueTypeFont && !ignoreEncoding) {
                for (int code = 0; code < 256; code++) {
                    map[code] = ((PDTrueTypeFont) pdFont).codeToGID(code);
                }
            } else if (glyphSource instanceof TrueTypeGlyphs) {
                final TrueTypeGlyphs tt = (TrueTypeGlyphs) glyphSource;
                final CmapLookup cmap = tt.getUnicodeCmap();
                for (int code = 0; code < 256; code++) {
                    final String name = ignoreEncoding ? null : encodingMap.get(code);
                    String text = name == null ? null : GlyphList.getAdobeGlyphList().toUnicode(name);
                    if (ignoreEncoding || name == null && pdFont == null) {
                        text = String.valueOf((char) code);
                    } else if (text == null && name != null) {
                        text = getUnicode(code);
                    }
                    if (cmap != null && text != null && !text.isEmpty()) {
                        map[code] = cmap.getGlyphId(text.codePointAt(0));
                    }
                    if (map[code] == 0 && name != null) {
                        map[code] = tt.nameToGID(name);
                    }
                }
            }
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " mapping glyphs of " + baseFont);
        }
        return map;
    }

    /** The font bounding box (glyph units). */
    public Rectangle getBounds() {
        return new Rectangle((int) bbox[0], (int) bbox[1], (int) (bbox[2] - bbox[0]), (int) (bbox[3] - bbox[1]));
    }

    /** The glyph id the glyph source takes for a code: the glyph of its CID for a composite font, else the code. */
    protected int glyphIdFor(final int code) {
        if (encodingTable != null) {
            return code >= 0 && code < encodingTable.indexes.length ? encodingTable.values[encodingTable.indexes[code]] : 0;
        }
        return code;
    }

    /**
     * The Unicode text of a code; a composite font without a ToUnicode map falls back to the text
     * its TrueType program's cmap gives the code's glyph.
     */
    @Override
    public String getUnicode(final int code) {
        String text = super.getUnicode(code);
        if (text == null && encodingTable != null && glyphSource instanceof TrueTypeGlyphs) {
            text = ((TrueTypeGlyphs) glyphSource).unicodeOf(glyphIdFor(code));
        }
        return text;
    }

    /** The glyph name of a code (simple fonts), or null. */
    public String getGlyphName(final int code) {
        return encodingTable == null ? encodingMap.get(code) : null;
    }

    @Override
    public GlyphDrawable getGlyph(final int code) {
        if (glyphSource == null) {
            return null;
        }
        try {
            final String name = getGlyphName(code);
            return glyphSource.getFontFor(name, GLYPH_MATRIX, glyphIdFor(code), name, 1, name);
        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " drawing glyph " + code + " of " + baseFont);
            return null;
        }
    }

    /** True for a composite (Type 0) font, whose codes may be several bytes long. */
    public boolean isComposite() {
        return encodingTable != null;
    }

    /** The font's PostScript name (BaseFont), with any subset prefix. */
    public String getBaseFontName() {
        return baseFont;
    }

    /** Sets the font's name when it has no dictionary. */
    public void setBaseFontName(final String name) {
        this.baseFont = name;
    }

    /** The id of the font in its document. */
    public Object getFontID() {
        return fontID;
    }

    /** Sets the id of the font in its document. */
    public void setFontID(final Object fontID) {
        this.fontID = fontID;
    }

    /** The unit, in text space, that the text output measures gaps between glyphs in: a space's width. */
    public float getLineHeight() {
        return lineHeight;
    }

    /** The substitute font used for this font, or null. */
    public FontVariant getFontVariant() {
        return fontVariant;
    }

    /** False when the font's text cannot be written as real text. */
    public boolean isTextCompatible() {
        return textCompatible;
    }

    /** The glyph to Unicode mapping state. */
    public GlyphData getGlyphData() {
        return glyphData;
    }
}
