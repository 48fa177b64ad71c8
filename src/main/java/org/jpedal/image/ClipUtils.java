/*
 * Helpers for clipping and masks on a graphics state. loadImageMask reads a mask dictionary from
 * the graphics state's soft mask. isIdentityMatrix compares a six-entry matrix with the identity.
 * clipToShape builds a box from coords, passes its corners through transformPoint with the CTM,
 * intersects it with the current clip, gives the renderer the result and returns a copy of the old
 * clip.
 */
package org.jpedal.image;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.io.PdfStreamReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.i.f.PdfObject;
import org.jpedal.render.GlyphRenderer;

public final class ClipUtils {

    /**
     * load the image mask of the graphics state
     */
    public static PdfObject loadImageMask(final GraphicsState currentPdfDisplayInt, final PdfStreamReader currentPdfFile) {

        // Stays null when there is no soft mask, or when the soft mask's name constant matches the
        // value tested below; only the remaining case reads a dictionary.
        PdfObject maskObj = null;

        boolean isSHMask = false;
        if (currentPdfDisplayInt.softMask != null && currentPdfDisplayInt.softMask.getNameConstant(489767774) == 507461173) {

            isSHMask = true;
        }

        if (isSHMask) {
            // no mask is loaded for this type
        }

        // /Mask
        else if (currentPdfDisplayInt.softMask != null) {
            maskObj = currentPdfDisplayInt.softMask.getDictionary(23);
            currentPdfFile.checkResolved(maskObj);
        }

        return maskObj;
    }

    /**
     * A null matrix counts as identity. Otherwise only the first six entries are compared, so the
     * array needs at least six: {1,0,0,1,0,0} gives true and {2,0,0,2,0,0} gives false.
     */
    public static boolean isIdentityMatrix(final float[] matrix) {
        if (matrix == null) {
            return true;
        }

        for (int i = 0; i < 6; i++) {
            if (matrix[i] != identityMatrix[i]) {
                return false;
            }
        }

        return true;
    }

    private static final float[] identityMatrix = new float[]{1, 0, 0, 1, 0, 0};

    //clip to the sides of the shape and return the previous clip
    public static Area clipToShape(final Shape current_shape, final float[] coords, final GraphicsState currentPdfDisplayInt, final GlyphRenderer currentRenderer) {

        //work out bounding box
        final float x1, x2, y1, y2;
        // Each axis is ordered and widened to whole units. With coords {10.4, 5.7, 2.2, 8.1}, x
        // runs from floor(2.2)=2 to ceil(10.4)=11 and y from floor(5.7)=5 to ceil(8.1)=9.
        if (coords[0] < coords[2]) {
            x1 = (float) Math.floor(coords[0]);
            x2 = (float) Math.ceil(coords[2]);
        } else {
            x1 = (float) Math.floor(coords[2]);
            x2 = (float) Math.ceil(coords[0]);
        }

        if (coords[1] < coords[3]) {
            y1 = (float) Math.floor(coords[1]);
            y2 = (float) Math.ceil(coords[3]);
        } else {
            y1 = (float) Math.floor(coords[3]);
            y2 = (float) Math.ceil(coords[1]);
        }

        //work out shape in page
        float[] x = ImageTypeDetector.transformPoint(currentPdfDisplayInt.CTM, x1, y1);
        float[] y = ImageTypeDetector.transformPoint(currentPdfDisplayInt.CTM, x2, y1);
        float[] w = ImageTypeDetector.transformPoint(currentPdfDisplayInt.CTM, x2, y2);
        float[] h = ImageTypeDetector.transformPoint(currentPdfDisplayInt.CTM, x1, y2);

        //create shape
        final GeneralPath clip = new GeneralPath();
        clip.moveTo(x[0], x[1]);
        clip.lineTo(y[0], y[1]);
        clip.lineTo(w[0], w[1]);
        clip.lineTo(h[0], h[1]);
        clip.closePath();

        final Area previousClip;

        if (currentPdfDisplayInt.getClippingShape() == null) {
            previousClip = null;
        } else {
            // The copy is taken before updateClip, and the copy is what gets returned to the
            // caller.
            previousClip = (Area) currentPdfDisplayInt.getClippingShape().clone();
        }

        // the shape cuts the clip already set, as every clip does
        final Area newClip = new Area(clip);
        if (previousClip != null) {
            newClip.intersect(previousClip);
        }
        currentPdfDisplayInt.updateClip(newClip);

        currentRenderer.drawClip(currentPdfDisplayInt, current_shape, false);

        return previousClip;
    }
}
