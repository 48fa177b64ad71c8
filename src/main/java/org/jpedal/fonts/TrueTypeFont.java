/*
 * Loads TrueType font data into a glyph source, either from a stream embedded in the font
 * dictionary or from a font file on disk. Parsed glyph sources are shared through a map keyed by
 * file name, glyph source key and data length. loadFont reads the dictionary, chooses the embedded
 * stream or the file when substituted, and passes either bytes or a FontFileReader to
 * parseFontData. parseFontData calls loadFontData and then attaches the glyph map. The fromCache
 * flag set in loadFont decides whether loadFontData reuses a stored source or parses and stores
 * one.
 */
package org.jpedal.fonts;

import java.awt.Rectangle;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.fonts.glyph.FontSource;
import org.jpedal.fonts.reader.FontFileReader;
import org.jpedal.fonts.tt.TrueTypeGlyphs;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.LogWriter;

public class TrueTypeFont extends PdfFont {

    /**
     * Shared glyph sources; the no-argument constructor creates its own map, while the other
     * constructor uses the caller's map so several fonts can share parsed data.
     */
    private final Map<String, FontSource> fontCache;

    /**
     * Set in loadFont before parsing; when true, loadFontData takes its glyph source from the map
     * instead of parsing.
     */
    private boolean fromCache;

    public TrueTypeFont() {

        this.fontCache = new HashMap<String, FontSource>();
        // The cast selects the init overload taking a PdfFileReader, passing no reader.
        init((org.jpedal.io.PdfFileReader) null);
    }

    /**
     * Centralise the logic for sharing TrueType fonts where possible
     */
    private void loadFontData(byte[] fontData, FontFileReader fontFile) {
        //see if we can share the data with another font
        if (fromCache) {
            // Key example: fileName "a.ttf", glyph source key "k" and 1000 bytes give "a.ttf_k
            // 1000".
            glyphSource = fontCache.get(fileName + '_' + glyphSource.key + ' ' + fontData.length);
            fontType = glyphSource.getType();
        }else {
            // The source is stored before parseFont fills it, so the map holds the same object
            // that gets parsed; nothing is stored when uncached or when only a FontFileReader is
            // given.
            if (!uncached && fontData != null){
                fontCache.put(fileName + '_' + glyphSource.key + ' ' + fontData.length, glyphSource);
            }
            fontType = glyphSource.parseFont(options, fontData,fontFile);
            // Only for this font type is the glyph table copied out of the parsed source.
            if (fontType == 1133081971){
                glyphTable = glyphSource.getGlyphTable();
            }
        }

    }

    /**
     * Unlike parseFontData, this method does not catch parse exceptions, so they reach the caller.
     */
    final void loadFromName(String name) {
        byte[] fontData = org.jpedal.fonts.loader.FontLoader.getBytes(name);
        loadFontData(fontData, null);
        // The glyph map is set after loadFontData so it lands on the source actually in use, which
        // may have come from the map.
        glyphSource.setGlyphMap(getGlyphMap(false));
        loaded = true;

    }

    /**
     * setup TrueType font parsing with common object
     */
    public TrueTypeFont(org.jpedal.io.PdfFileReader currentPdfFile, String fontID, Map<String, FontSource> fontCache) {
        glyphSource = new TrueTypeGlyphs();
        this.fontCache = fontCache;

        init(currentPdfFile);

        // fileName is assigned only after init has run, holding the font ID.
        this.fileName = fontID;
    }

    /**
     * read details of embedded TrueType font in this PDF
     */
    @Override
    public void loadFont(final PdfObject fontObj, final String substituteFontFile,
                         final boolean isSubstituted) {

        // Initial type; loadFontData may replace it with the value returned by the parser.
        fontType = 1217103210;

        initSubstitution(substituteFontFile, isSubstituted);

        //get pointer to Reference
        PdfObject descendantFont = fontObj.getDictionary(-1044665361);
        readFontInfo(descendantFont);

        //read values
        readValues(fontObj);
        
        readDifferences(fontObj,descendantFont);

        if (isSubstituted) {

            // The embedded stream is used only when substitution supplied no file name.
            if (descendantFont != null && fileName==null) {

                //look for latest truetype font file
                byte[] fontData = null;
                // Three dictionary keys are tried in order, and the first non-null one supplies
                // the stream.
                PdfObject fontRef = descendantFont.getDictionary(2021292334);
                if (fontRef==null)
                    fontRef = descendantFont.getDictionary(746093177);

                if(fontRef==null)
                    fontRef=descendantFont.getDictionary(2021292335);

                //get the data if we got a font ref
                if (fontRef != null)
                    fontData = pdfReader.readStream(fontRef, true, true, false, false, false,fontRef.getCacheName(pdfReader.getObjectReader()));

                if (fontData != null) {
                    // On success this sets loaded, so the file branch below is skipped.
                    parseFontData(fontData,null);
                }
            }

            //load font from fontfile (we could add check here if already loaded)
            if (!loaded && fileName != null) {
                // The presence test uses fileName and key without the length suffix that
                // loadFontData adds.
                fromCache = !uncached && this.fontCache.containsKey(fileName + '_' + glyphSource.key);
                FontFileReader fontFile = null;
                int size = 0;

                if (!fromCache) {
                    final File fontTTF = new File(fileName);
                    // Size is read only for uncached files; a cached font keeps size 0 and so
                    // never takes the streaming branch.
                    size = (int) fontTTF.length();
                }

                //files above the size limit are read through a FontFileReader instead of into memory
                if (FontFileReader.sizeLimit >= 0 && size > FontFileReader.sizeLimit) {
                    if (!fromCache) {
                        fontFile = new FontFileReader(fileName);
                    }
                    parseFontData(null,fontFile);
                }else {
                    if (fromCache)
                        parseFontData((byte[])null,(FontFileReader)null);
                    else
                        parseFontData(org.jpedal.fonts.loader.FontLoader.getBytes(fileName),null);
                }

                // Marks file-loaded fonts so getBounds defers to the superclass.
                this.fromFile = true;
            }
        }

        completeFont(fontObj,true);

        if (isSubstituted) {
            // Substituted fonts take their x scale from the parsed glyph source.
            setScale(glyphSource.scale, 1);
        }
    }

    /**
     * Any exception is logged and leaves loaded false instead of propagating.
     */
    final void parseFontData(byte[] fontData, FontFileReader fontFile) {
        try {
            loadFontData(fontData,fontFile);
            loaded = true;

            glyphSource.setCacheable( true);
            glyphSource.setGlyphMap(getGlyphMap(false));
        } catch (Exception e) {
            loaded = false;
            LogWriter.writeLog("Exception " + e + " processing TrueType font");
        }

    }

    /**
     * returns font bounding box
     *
     * @return Rectangle
     */
    @Override
    public final Rectangle getBounds() {
        if (!loaded || (fromFile)) {
            return super.getBounds();
        } else {
            // Converts corner coordinates to origin plus size, e.g. bbox {10,-200,1010,800} gives
            // Rectangle(10,-200,1000,1000).
            return new Rectangle((int) bbox[0], (int) bbox[1],
                    (int) (bbox[2] - bbox[0]), (int) (bbox[3] - bbox[1]));
        }
    }
}
