package org.jpedal.color;

import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;
import org.jpedal.io.PdfObjectReader;

/**
 * Draws the content of a tiling pattern: the pattern's stream is decoded with its resources under
 * a matrix into a {@link PatternDisplay}. An uncoloured pattern is drawn in the colour given.
 */
public class PatternRenderer {

    private final PdfObjectReader reader;
    private final PdfPaint color;

    /** A renderer reading through reader; color paints an uncoloured pattern (null for a coloured one). */
    public PatternRenderer(final PdfObjectReader reader, final PdfPaint color) {
        this.reader = reader;
        this.color = color;
    }

    /** The pattern's content decoded with matrix as its CTM, ready to paint. */
    public PatternDisplay createDisplay(final PdfObject pattern, final float[][] matrix, final byte[] stream, final ObjectReader objectReader) {
        final PatternDisplay display = new PatternDisplay(reader.getObjectStore());
        final PdfStreamDecoder decoder = new PdfStreamDecoder(reader);
        decoder.setRenderer(display);
        final PdfObject resources = pattern.getDictionary(2004251818);
        if (resources != null) {
            decoder.readResources(resources, true);
        }
        decoder.getGraphicsState().CTM = matrix;
        if (color != null) {
            decoder.setDefaultColors(color, color);
            decoder.setColouredContent(false);
        }
        decoder.decodeStream(stream, false, false);
        return display;
    }
}
