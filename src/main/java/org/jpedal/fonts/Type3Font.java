/*
 * Builds Type3 glyphs by running each character procedure stream from the font dictionary through
 * a stream decoder and storing the result in a glyph cache. loadFont reads font info, values and
 * differences, completes the font, then sets up one decoder with the font's resources and feeds it
 * each named procedure. parseCharProc renders a procedure into a GlyphContext under a CTM scale of
 * 1 or 10. It wraps the result in a ScaledGlyph carrying the decoded offsets and the inverse
 * scale, and assigns it to the char codes mapped to that glyph name.
 */
package org.jpedal.fonts;

import java.util.Set;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.fonts.glyph.GlyphCache;
import org.jpedal.fonts.glyph.OffsetPair;
import org.jpedal.fonts.glyph.ScaledGlyph;
import org.jpedal.i.f.KeyPairIterator;
import org.jpedal.i.f.PdfObject;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.utils.LogWriter;

/**
 * Decodes Type3 Fonts
 */
public final class Type3Font extends PdfFont {
    /**
     * Default graphics state whose nonstroke colour supplies both default colours for every glyph.
     */
    private final org.jpedal.objects.GraphicsState transform = new org.jpedal.objects.GraphicsState();

    /**
     * Object store handed to the decoder and to each GlyphContext.
     */
    private final org.jpedal.io.ObjectStore dataSource;

    public Type3Font(final org.jpedal.io.PdfFileReader currentPdfFile, final org.jpedal.io.ObjectStore cacheFilePhysical) {

        glyphSource = new GlyphCache();

        dataSource = cacheFilePhysical;

        init(currentPdfFile);
    }

    /**
     * read details of embedded or non-embedded Type3 font
     */
    @Override
    public final void loadFont(final PdfObject fontObj, final String substituteFontFile,
            final boolean isSubstituted) {

        fontType = 1228944679;

        initSubstitution(substituteFontFile, isSubstituted);

        final PdfObject descendantFont = fontObj.getDictionary(-1044665361);

        // Font info is read from the font object itself, while differences also receive the
        // descendant dictionary.
        readFontInfo(fontObj);

        //read values
        readValues(fontObj);
        
		readDifferences(fontObj,descendantFont);

        completeFont(fontObj, false);

        //read embedded CharProcs
        final org.jpedal.io.ObjectStore pdfUnicodeCIDFileChannel = dataSource;

        final PdfObject charProcs = fontObj.getDictionary(2054190454);

        if (charProcs != null) {
            PdfStreamDecoder t3Parser;
            //setup Parser
            t3Parser = new PdfStreamDecoder(pdfReader);
            // One decoder is configured here and reused for every procedure, so state such as
            // resources carries across glyphs.
            t3Parser.setParameters(false, true, 7, 0, false);
            t3Parser.setStore(-8, pdfUnicodeCIDFileChannel);

            final PdfObject Resources = fontObj.getDictionary(2004251818);
            if (Resources != null) {
                // Resources are read once, before any procedure, so every glyph stream can use
                // them.
                t3Parser.readResources(Resources, false);
            }

            final KeyPairIterator cp = charProcs.getKeyIterator();

            //read the char keys in
            while (cp.hasNext()) {

                // The key is the glyph name used to look up char codes in parseCharProc.
                final String charString = cp.getKey();

                final byte[] steam = cp.getValueBytes();

                //workaround for some char are undefined/unused even if listed in Dictionary
                if (steam != null &&
                    this.valid &&
                        !".notdef".equals(charString) && !".".equals(charString)) {
                    this.parseCharProc(steam, pdfUnicodeCIDFileChannel, charString, t3Parser,fontObj);
                }
                cp.next();
            }

            // loaded is set only when the dictionary has char procedures.
            this.loaded = true;
        }

        if (isSubstituted)
            setScale(getScale(), 1);
    }

    /**
     * Decodes one procedure stream into a glyph; any exception is logged, so the caller's loop
     * continues with the next name.
     */
    private void parseCharProc(final byte[] steam, org.jpedal.io.ObjectStore pdfUnicodeCIDFileChannel, final String charString, final PdfStreamDecoder t3Parser, PdfObject obj) {
        //put Type3 into stream
        final PdfObject commands =
                ImageTypeDetector.createObject(new org.jpedal.objects.pdf.ReferenceObject("1 0 R"), pdfReader.getObjectReader(), steam, 2054190454);

        final org.jpedal.render.GlyphContext cmd2 = new org.jpedal.render.GlyphContext(0, false, 20, pdfUnicodeCIDFileChannel);
        cmd2.setGlyphName(charString);

        try {
            t3Parser.setRenderer(cmd2);

			final org.jpedal.objects.GraphicsState at = transform;
			t3Parser.setDefaultColors(at.nonstrokeColorSpace.getColor(), at.nonstrokeColorSpace.getColor());

            //render at 10x when the matrix has unit x and y scaling
            int size = 1;
            final double[] matrix=obj.getDoubleArray(-2105119560);
            // Example: a matrix starting [1,0,0,1] or [1,0,0,-1] gives size 10, while
            // [0.001,0,0,0.001] keeps size 1.
            if (matrix != null && matrix[0]==1 && (matrix[3]==1 || matrix[3]==-1)) {
                size = 10;
            }

            final org.jpedal.objects.GraphicsState defaultScaling = new org.jpedal.objects.GraphicsState(0, 0);
            // CTM scales x and y by size, which setScale later divides back out.
            defaultScaling.CTM =new float[][]{{size, 0, 0}, {0, size, 0}, {0, 0, 1}};

            //render the data
            final OffsetPair offset = t3Parser.decode(commands, defaultScaling);
            // Colouring is read from the decoder after decode, once this glyph's stream has run.
            cmd2.setColoured(t3Parser.isGlyphColoured());
            int w = offset.offsetX;
            int h = offset.offsetY;

            //flip if vertical word
            if (w == 0 && h != 0) {
                // Example: offsets (0,500) become w=500 and h=0.
                w = offset.offsetY;
                h = offset.offsetX;
            }

            // The final flag is true only when no entry in decodeStatus is false.
            final ScaledGlyph glyphData = new ScaledGlyph(cmd2, w, h, !t3Parser.decodeStatus.containsValue(false));

            //scale down 10* factor
            glyphData.setScale(1f / size);

            //set who it applies to
			final Set codes = this.charCodes.get(charString);

            // The running maximum uses the decoder's offsetX, taken before any vertical swap.
            maxCharWidth = Math.max(this.maxCharWidth, offset.offsetX);

            // The same ScaledGlyph is shared by every code mapped to this glyph name.
            glyphSource.assignCodes(codes,glyphData);

        } catch (final Exception e) {
            LogWriter.writeLog("Exception " + e + " is Type3 font code");
        }
    }
}
