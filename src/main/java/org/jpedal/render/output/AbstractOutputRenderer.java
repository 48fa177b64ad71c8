/*
 * Decides whether an annotation's action should be shown and works out the rectangle it covers on
 * the output page. isWidgetVisible looks up the action dictionary through getWidgetDict and
 * accepts it by the name values that dictionary carries. getBounds takes the page scale from the
 * shared renderer field and passes the annotation's mode and matrix through a
 * LinkRegion.CoordinateCalculator. createState returns a fresh RenderState on each call.
 */
package org.jpedal.render.output;

import org.jpedal.engine.display.RenderState;
import org.jpedal.engine.display.base.BaseRenderer;
import org.jpedal.engine.display.settings.RenderSettings;
import org.jpedal.i.f.PdfObject;
import org.jpedal.pdf.objects.PdfAnnotation;

public abstract class AbstractOutputRenderer extends BaseRenderer
{
    /**
     * The page output that getBounds reads its scale from; it is dereferenced without a check, so
     * it must be set before getBounds runs.
     */
    protected AbstractPageOutput renderer;

    @Override
    public final RenderState createState()
    {
        // A new object on each call, so no two callers share a state.
        return new RenderState();
    }

    protected static boolean isWidgetVisible(PdfAnnotation fontData)
    {
        PdfObject fontDescrItem = getWidgetDict(fontData);
        // With no action dictionary at all there is nothing to show.
        if (fontDescrItem == null) {
            return false;
        } else {
            // URI, GoTo, GoToR and Launch actions are shown; a Named action only for the four
            // page moves (LastPage, NextPage, PrevPage, FirstPage).
            switch (fontDescrItem.getNameValue(35)) {
                case 2433561:
                case 390014015:
                case 1059340089:
                case 1161711465:
                    return true;
                // For this name the inner switch decides; an inner value with no match falls
                // through into default and returns false.
                case 826094930:
                    switch (fontDescrItem.getNameValue(30)) {
                        case 1013086841:
                        case 1046904697:
                        case 1081306235:
                        case 1500740239:
                            return true;
                    }
                default:
                    return false;
            }
        }
    }

    static PdfObject getWidgetDict(PdfAnnotation fontData)
    {
        // The action (/A), otherwise the down action of the additional actions (/AA /D), or null.
        PdfObject fontDescriptorItem = fontData.getDictionary(17);
        if (fontDescriptorItem == null) {
            fontDescriptorItem = fontData.getDictionary(4369);
            if (fontDescriptorItem != null) {
                // Only the nested entry is returned, not the additional-actions dictionary itself,
                // and it is null when that entry is absent.
                fontDescriptorItem = fontDescriptorItem.getDictionary(20);
            }
        }
        return fontDescriptorItem;
    }

    protected final int[] getBounds(final PdfAnnotation gs, final boolean isSubpathAllowed, final int type)
    {
        // The scale comes from the shared page output, so the rectangle matches that page's
        // current zoom.
        final float scale = renderer.getScale();
        final boolean applyGraphicsState = false;
        LinkRegion.CoordinateCalculator cc = new LinkRegion.CoordinateCalculator(pageData, gs.getMode(), type);
        if (applyGraphicsState) {
            cc.applyGS(gs);
        }
        // The calculator runs the steps in this order: crop box first, then rotation at the
        // current scale, then the annotation's matrix; getRectParams reads the final rectangle.
        cc.applyCropbox();
        cc.adjustForRotation(scale);
        cc.applyCTM(gs.getMatrix(), scale);
        return cc.getRectParams();
    }

    public static RenderSettings getDefaultSettings()
    {
        return null;
    }
}
