package org.jpedal.formimage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfFileReader;
import org.jpedal.utils.LogWriter;

/**
 * Works out the scale a page is drawn at so that its images keep their own resolution: the page
 * is decoded without drawing and each image's pixels are set against the page units it covers.
 */
public class ScaleCalculator extends PdfStreamDecoder {

    private float maxRatio;

    /** A calculator reading objects through reader. */
    public ScaleCalculator(final PdfFileReader reader) {
        super(reader);
    }

    /** The largest ratio of image pixels to page units on the page (1 when it has no images). */
    public float calculateScale(final PdfObject page) {
        maxRatio = 0;
        final COSDictionary dict = page.getCOSObject();
        if (dict != null) {
            try (InputStream in = new PDPage(dict).getContents()) {
                decodeStream(in.readAllBytes(), true, false);
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        }
        return maxRatio > 0 ? maxRatio : 1;
    }

    @Override
    protected void drawImage(final PdfObject image, final String name) {
        final float[][] ctm = getGraphicsState().CTM;
        final double placedWidth = Math.hypot(ctm[0][0], ctm[0][1]);
        final double placedHeight = Math.hypot(ctm[1][0], ctm[1][1]);
        final int width = image.getInt(959726687), height = image.getInt(959926393); // Width, Height
        if (placedWidth > 0 && placedHeight > 0 && width > 0 && height > 0) {
            maxRatio = (float) Math.max(maxRatio, Math.max(width / placedWidth, height / placedHeight));
        }
    }
}
