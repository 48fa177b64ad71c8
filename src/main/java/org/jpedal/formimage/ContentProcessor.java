/*
 * Maps packed operator codes to operator names, loads fonts through a shared ObjectCache, and
 * draws form XObjects for a PdfStreamDecoder. loadFont first checks the cache under a key that may
 * include the fill colour. On a miss it decodes the font object from inline bytes or a reference,
 * or falls back to a substitute name when no data exists, and then builds the font with
 * FontFactory. processForm pushes the graphics state, reads the form stream and passes it to
 * renderForm. renderForm applies the form matrix, resources and bounding-box clip, draws the
 * content as a masked image, as a clip or directly, and then restores CTM, TRM, colours, alpha,
 * cache and stack depth. All of this changes fields on the decoder in place, so the push in
 * processForm must come before renderForm, which records the stack depth after that push.
 */
package org.jpedal.formimage;

import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontMappings;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardEncoding;
import org.jpedal.image.ClipUtils;
import org.jpedal.image.ImageFilters;
import org.jpedal.image.jpeg.JpegImageDecoder;
import org.jpedal.io.ObjectDecoder;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.StreamBuffer;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * Helpers for content-stream operator names, font loading and form XObjects.
 */
public class ContentProcessor {

    /** Current read position in the input. */
    public int position;

    /** Raw content-stream input buffer. */
    public final StreamBuffer input;

    /**
     * Each key packs the operator's ASCII bytes with the first character in the highest byte. 'B'
     * alone is 66 and gives "B". 'B','*' gives 66*256+42=16938 and returns "B*". 'B','D','C' gives
     * 66*65536+68*256+67=4342851 and returns "BDC". The key for 'T','*' returns the name "Tstar"
     * rather than the two raw characters.
     */
    static String operatorForCode(int codeKey) {
        switch( codeKey ) {
            case 34:
                return "\"";
            case 39:
                return "'";
            case 66:
                return "B";
            case 70:
                return "F";
            case 71:
                return "G";
            case 74:
                return "J";
            case 75:
                return "K";
            case 77:
                return "M";
            case 81:
                return "Q";
            case 83:
                return "S";
            case 87:
                return "W";
            case 98:
                return "b";
            case 99:
                return "c";
            case 100:
                return "d";
            case 102:
                return "f";
            case 103:
                return "g";
            case 104:
                return "h";
            case 105:
                return "i";
            case 106:
                return "j";
            case 107:
                return "k";
            case 108:
                return "l";
            case 109:
                return "m";
            case 110:
                return "n";
            case 113:
                return "q";
            case 115:
                return "s";
            case 118:
                return "v";
            case 119:
                return "w";
            case 121:
                return "y";
            case 16938:
                return "B*";
            case 16969:
                return "BI";
            case 16980:
                return "BT";
            case 16984:
                return "BX";
            case 17235:
                return "CS";
            case 17488:
                return "DP";
            case 17519:
                return "Do";
            case 17748:
                return "ET";
            case 17752:
                return "EX";
            case 17962:
                return "F*";
            case 18756:
                return "ID";
            case 19792:
                return "MP";
            case 21063:
                return "RG";
            case 21315:
                return "SC";
            case 21546:
                return "Tstar";
            case 21572:
                return "TD";
            case 21578:
                return "TJ";
            case 21580:
                return "TL";
            case 21603:
                return "Tc";
            case 21604:
                return "Td";
            case 21606:
                return "Tf";
            case 21610:
                return "Tj";
            case 21613:
                return "Tm";
            case 21618:
                return "Tr";
            case 21619:
                return "Ts";
            case 21623:
                return "Tw";
            case 21626:
                return "Tz";
            case 22314:
                return "W*";
            case 25130:
                return "b*";
            case 25453:
                return "cm";
            case 25459:
                return "cs";
            case 25648:
                return "d0";
            case 25649:
                return "d1";
            case 26154:
                return "f*";
            case 26483:
                return "gs";
            case 29285:
                return "re";
            case 29287:
                return "rg";
            case 29289:
                return "ri";
            case 29539:
                return "sc";
            case 29544:
                return "sh";
            case 4342851:
                return "BDC";
            case 4345155:
                return "BMC";
            case 4541763:
                return "EMC";
            case 5456718:
                return "SCN";
            case 7562094:
                return "scn";
            default:
                // Unmatched codes give an empty string, not null, so callers must test for "" to
                // detect an unknown operator.
                return "";
        }
    }

    /**
     * Creates a new ContentProcessor wrapping the given content-stream input.
     *
     * @param input the content-stream input buffer to parse tokens from
     */
    public ContentProcessor(final StreamBuffer input) {
        // The position field is not set here, so it keeps its default of 0 until a caller moves
        // it.
        this.input = input;
    }

    /**
     * The result comes from the resolvedFonts cache if present, otherwise from a newly decoded
     * object or a substitute; null is returned if createFont throws a PdfException.
     */
    public static PdfFont loadFont(final GraphicsState gs, final PdfStreamDecoder formRenderer, String fontStr,
            final FontFactory fontFactory, final ObjectCache store) {

        final PdfObjectReader pdfObjectReader = formRenderer.reader;
        final RenderState currentGS = formRenderer.pageState;

        String altKey = fontStr;
        //fonts flagged with a "t-" entry are cached per fill colour
        if (gs != null && store.resolvedFonts.get("t-" + fontStr) != null) {

            // Fonts marked with a "t-" entry get a colour-qualified key, so each fill colour gets
            // its own cache slot; a getRGB value of -16777216 for "F1" gives "F1:-16777216".
            altKey = fontStr + ':' + gs.nonstrokeColorSpace.getColor().getRGB();
        }

        // A hit here skips every step below and returns the cached font directly.
        PdfFont newFont = store.resolvedFonts.get(altKey);
        boolean newLookupFont = false;

        if (newFont == null) { // not already loaded

            // Load Font PDFObject
            PdfObject PdfFontObj = null;

            // Raw data is looked up by the font name as given, never by the colour-qualified key.
            final byte[] fontData = store.unresolvedFonts.get(fontStr);

            if (fontData == null) { //no font data so drop the entry

                // With no data the pending entry is dropped, and the substitution path further
                // down still builds a font.
                store.pendingFonts.remove(fontStr);

            } else { // if not have object

                // Data that does not start with '<' is treated as a reference, and its text serves
                // as an id into fontKeysById.
                final boolean isRef = fontData[0] != '<';

                if (isRef) { // check for mapping

                    final String id = new String(fontData);
                    String key = store.fontKeysById.get(id);

                    // This flag is true only when the id was mapped on an earlier call. A first
                    // load of a reference records the mapping below but does not store the font in
                    // resolvedFonts, so only a later call caches it. Inline data never sets this
                    // flag.
                    newLookupFont = key != null;

                    newFont = store.resolvedFonts.get(key);

                    // A cached font of type 1228944679 is discarded here, so it is rebuilt rather
                    // than reused.
                    if (newFont != null && newFont.getFontType() == 1228944679) {
                        newFont = null;
                    }
                }

                if (newFont == null) { // not loaded so create

                    final FontObject fontObj = new FontObject(new String(fontData));
                    if (fontData[0] == '<') {
                        // Status 2 marks inline data and status 1 marks a reference before the raw
                        // bytes are attached for decoding.
                        fontObj.setStatus(2);
                    } else {
                        fontObj.setStatus(1);
                    }
                    fontObj.setUnresolvedData(fontData, 373243460);

                    final ObjectDecoder objectDecoder = new ObjectDecoder(pdfObjectReader.getObjectReader());
                    objectDecoder.readObject(fontObj);

                    PdfFontObj = fontObj;

                    if (isRef) {
                        // Only references are mapped; the id text points at altKey so later calls
                        // can find the font key.
                        store.fontKeysById.put(new String(fontData), altKey);
                    }
                }
            }

            if (newFont == null) { // not already loaded

                // Inside this block PdfFontObj is still null only when the font data was missing,
                // so a placeholder object and a substitute name are used.
                if (PdfFontObj == null) { // not in embedded

                    PdfFontObj = new FontObject("0 0 R");

                    // Commas become hyphens before expansion and the result is lowercased, so
                    // "Helvetica,Bold" is looked up as a hyphenated lowercase name.
                    String stdFont = StandardEncoding.expandName(fontStr.replace(",", "-")).toLowerCase();
                    // map to Arial as 'catch all' if the font is not known
                    if (FontMappings.fontSubstitutionTable.get(stdFont) == null
                            && FontMappings.fontSubstitutionAliasTable != null
                            && FontMappings.fontSubstitutionAliasTable.get(stdFont) == null) {
                        // The Arial fallback applies only when the alias table exists and neither
                        // table knows the name. A name containing both "bold" and "italic" becomes
                        // Arial-Bold because bold is tested first.
                        if (stdFont.toLowerCase().contains("bold")) {
                            stdFont = "Arial-Bold";
                        } else if (stdFont.toLowerCase().contains("italic")) {
                            stdFont = "Arial-Italic";
                        } else {
                            stdFont = "Arial";
                        }
                    }
                    // After this constant is set on the placeholder, fontStr is replaced with the
                    // expanded substitute name, so createFont receives that name instead of the
                    // page's font name.
                    PdfFontObj.setConstant(1147962727, 1217103210);

                    // use the standard font name from here on
                    fontStr = StandardEncoding.expandName(stdFont);
                }

                // The font object must be resolved before createFont reads its entries.
                pdfObjectReader.resolveObject(PdfFontObj);

                try {
                    // Transparent mode is only used when a renderer exists and reports
                    // transparency.
                    final boolean transparent = formRenderer.renderer != null && formRenderer.renderer.isTransparent();

                    newFont = fontFactory.createFont(PdfFontObj, fontStr, formRenderer.objectStore,
                            currentGS.isUseBuffer(), formRenderer.errorTracker, transparent);

                    if (transparent) {
                        ImageTypeDetector.registerFont(newFont, formRenderer.renderer, PdfFontObj, pdfObjectReader);
                    }
                } catch (final PdfException e) {

                    // On failure newFont stays null, and the cache write below is skipped because
                    // it requires a non-null font.
                    LogWriter.writeLog("Exception: " + e.getMessage());
                }
            }

            // Save the newly mapped/created font to virtual map
            if (newLookupFont) { // check if need mapping and if so add to mappings

                // Fonts are cached only while the page state is not marked rendered. A
                // type-1228944679 font also gets an empty "t-" marker, which makes later calls use
                // the colour-qualified key at the top of this method.
                if (newFont != null && !formRenderer.pageState.isRendered()) { // mapping for later

                    store.resolvedFonts.put(altKey, newFont);

                    if (newFont.getFontType() == 1228944679) {
                        store.resolvedFonts.put("t-" + fontStr, new PdfFont());
                    }
                }
            }
        }
        return newFont;
    }

    /**
     * The form name is taken from operand 0. An Error during reading or drawing is logged, unlocks
     * the page state and records a page failure. The previous form name and the pushed graphics
     * state are restored in every case.
     */
    static void processForm(PdfStreamDecoder formRenderer, final PdfObject PdfObject, CommandParser currentOperation) {
        String prevFormName = formRenderer.formName;

        final String formName = currentOperation.getOperandAsString(0, true);

        // This push is balanced by the pop at the end. renderForm records the stack depth after
        // it.
        formRenderer.stateStack.push(formRenderer.graphicsState, formRenderer.renderer);

        byte[] data;

        try {
            //track all images ref from page
            if (ImageFilters.trackImages) {

                if (formRenderer.trackedImages == null) {
                    // New names are put in front, so nested forms read newest first, e.g. "Fm2
                    // Form\nFm1 Form".
                    formRenderer.trackedImages = formName + " Form";
                } else {
                    formRenderer.trackedImages = formName + " Form\n" + formRenderer.trackedImages;
                }
            }

            // The form name has already been read from the operands before this reset.
            currentOperation.reset();

            data = formRenderer.reader.readStream(PdfObject, true, true, false, false, false,
                    PdfObject.getCacheName(formRenderer.reader.getObjectReader()));

            // A null stream draws nothing, but the state pushed above is still popped.
            if (data != null) {
                renderForm(formRenderer, PdfObject, formName, data);
            }

        } catch (final Error e) {

            LogWriter.writeLog("Exception: " + e.getMessage());

            // Clearing the lock lets later page processing continue after the failure.
            formRenderer.pageState.locked = false;
            formRenderer.errorTracker.addPageFailureMessage("Error " + e + " in DO");
        }

        formRenderer.formName = prevFormName;

        // The popped state replaces the decoder's graphics state and discards any changes the form
        // made.
        formRenderer.graphicsState = formRenderer.stateStack.pop(formRenderer.renderer);
    }

    private static void renderForm(PdfStreamDecoder formRenderer, final PdfObject PdfObject, String formName, final byte[] data) {
        // The debug indent grows by three spaces per nesting level and is restored as the last
        // step.
        final String oldDebugIndent = PdfStreamDecoder.indent;
        PdfStreamDecoder.indent = PdfStreamDecoder.indent + "   ";

        final float[] Matrix = PdfObject.getFloatArray(1145198201);
        final float[] matrix;
        final boolean identity;

        // A missing array or an identity matrix both count as identity. In that case the all-zero
        // fallback matrix is never multiplied, because the CTM changes only when the array exists
        // and is not identity.
        if (Matrix == null || ClipUtils.isIdentityMatrix(Matrix)) {
            identity = true;
        } else {
            identity = false;
        }

        if (Matrix == null) {
            matrix = new float[6];
        } else {
            matrix = Matrix;
        }

        // The depth recorded here is used by resetToDepth at the end to drop any states the form
        // content pushed and left unpopped.
        final int depth = formRenderer.stateStack.getDepth();

        // A row-by-row copy is taken so the restore at the end is not affected by in-place edits
        // to the CTM rows during decoding.
        final float[][] savedCTM = new float[3][3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(formRenderer.graphicsState.CTM[i], 0, savedCTM[i], 0, 3);
        }
        float[][] orignalCTM = formRenderer.graphicsState.CTM;

        float[][] originalTRM = formRenderer.graphicsState.TRM;
        if ((Matrix != null) && (!identity)) {

            // The six values [a b c d e f] become a 3x3 matrix with the translation in the bottom
            // row. For [2 0 0 2 10 20] the form's content is scaled by 2 and shifted by (10,20)
            // before the current CTM applies.
            final float[][] formMatrix = new float[][]{ { matrix[0], matrix[1], 0 }, { matrix[2], matrix[3], 0 }, { matrix[4], matrix[5], 1 } };

            // change state to allow for Matrix
            formRenderer.graphicsState.CTM = ImageTypeDetector.multiply(formMatrix, orignalCTM);
            // The line width stays in user space units: the new CTM scales it when it is drawn.
        }

        // adjust level
        formRenderer.formLevel++;

        // Names chain with underscores: at level 1 the name is "Fm1", and a child at level 2 gives
        // "Fm1_Fm2". From level 20 on the name no longer grows.
        if (formRenderer.formLevel == 1) {
            formRenderer.formName = formName;
        } else if (formRenderer.formLevel < 20) {
            formRenderer.formName = formRenderer.formName + '_' + formName;
        }

        // Both colours are saved as RGB ints so resetColors can restore them after the form.
        final int stroke = formRenderer.graphicsState.strokeColorSpace.getColor().getRGB();
        final int non_stroke = formRenderer.graphicsState.nonstrokeColorSpace.getColor().getRGB();

        final float opacity = formRenderer.graphicsState.getAlpha(1);
        final float nonstroke_opacity = formRenderer.graphicsState.getAlpha(2);
        final float soft_stroke_opacity = formRenderer.graphicsState.getAlphaMax(2);

        // The index-1 alpha is raised to its maximum while the form is drawn, and the saved value
        // is restored at the end.
        formRenderer.graphicsState.setAlpha(1, formRenderer.graphicsState.getAlphaMax(1));

        //clamp fill alpha to its maximum on the first form levels
        if (formRenderer.formLevel < 3) {
            // On levels 1 and 2 only, the index-2 alpha is lowered to its maximum when that is
            // smaller: alpha 0.8 with a maximum of 0.5 becomes 0.5.
            if (soft_stroke_opacity < nonstroke_opacity) {
                formRenderer.graphicsState.setAlpha(2, soft_stroke_opacity);
            }
        }

        //keep a copy of the cache to restore afterwards
        final ObjectCache fmResources = formRenderer.objectCache.copy();
        // The copy is kept so the resources read below can be undone by restore at the end.
        formRenderer.objectCache.reset(fmResources);

        formRenderer.objectCache.groupObj = PdfObject.getDictionary(1111442775);

        formRenderer.reader.resolveObject(formRenderer.objectCache.groupObj);

        /**
         * now read Resources ready for use
         */
        final PdfObject res = PdfObject.getDictionary(2004251818);
        if (res != null) {
            // The form's own resources are loaded so names used inside its stream resolve against
            // them.
            formRenderer.readResources(res, false);
        }

        /**
         * create clip and set if legal value
         */
        float[] bBox = PdfObject.getFloatArray(303185736);

        // The clip applies only when the array exists and bBox[1] < bBox[3]: [0 0 100 50] clips,
        // while [0 50 100 0] does not.
        final boolean clipped = bBox != null && bBox[1] < bBox[3];
        Area new_clip = null;
        if (clipped) {
            new_clip = ClipUtils.clipToShape(null, bBox, formRenderer.graphicsState, formRenderer.renderer);
        }

        /**
         * read the actual data
         */
        dataBlock:
        if (data.length > 0) {

            //for transparency, must create object mask and clean up
            final PdfObject maskObj = ClipUtils.loadImageMask(formRenderer.graphicsState, formRenderer.reader);

            // The blend mode and render options are read before any drawing changes the state.
            final int blendMode = formRenderer.graphicsState.getBlendMode();

            final int globalOpt = formRenderer.pageState.getRenderOptions();

            //render the form into a stored image when flag 1024 is set
            if ((globalOpt & 1024) == 1024) {
                // Entries 1, 2 and 3 of this array are passed as x1, x2 and y1. With formName
                // "Fm1" at level 1 the image is saved under both "RFm1" and "RRFm1".
                bBox = PdfObject.getFloatArray(303185736);
                final int x1 = (int) bBox[1];
                final int x2 = (int) bBox[2];
                final int y1 = (int) bBox[3];
                final BufferedImage tempImg =
                        JpegImageDecoder.renderMask(PdfObject, x1, x2, y1, formRenderer.reader, formRenderer.formLevel,
                                formRenderer.scale);
                String label = "R" + formRenderer.formName;

                //save for later as may want to paint more than once
                formRenderer.imageStore.addImageInfo(label, formRenderer.pageState.getPageIndex(), formRenderer.graphicsState.CTM[2][0], formRenderer.graphicsState.CTM[2][1], x2, y1);

                formRenderer.objectStore.saveStoredImage("R" + label, tempImg, false);
                formRenderer.objectStore.saveStoredImage(label, tempImg, false);
            }

            // Renderer value 46 decides whether non-normal content is drawn as a clip rather than
            // as a masked image.
            final boolean clipInstead = formRenderer.renderer.getBooleanValue(46);

            //mask image if mask present
            if ((!formRenderer.pageState.isSkipBorders()) && ((maskObj != null) || (blendMode != 1111314299 && !clipInstead))) {

                // This path is taken when borders are not skipped and either a mask exists or the
                // blend mode differs from 1111314299 without clip mode. The rectangle is
                // transformed by the matrix array when one is present.
                float[] rect = PdfObject.getFloatArray(303185736);
                final float[] newRect = PdfObject.getFloatArray(1145198201);

                if (newRect != null) {
                    rect = ImageTypeDetector.transformRectangle(rect, newRect);
                }

                // Corners are normalised so the width and height stay non-negative even for
                // reversed rectangles.
                final float minX = Math.min(rect[0], rect[2]);
                final float maxX = Math.max(rect[0], rect[2]);
                final float minY = Math.min(rect[1], rect[3]);
                final float maxY = Math.max(rect[1], rect[3]);

                final float width = maxX - minX;
                final float height = maxY - minY;

                //very small forms are drawn directly instead of as a masked image
                final boolean isSmall = width < 2 || height < 2;

                // A form 1.5 units wide counts as small and falls through to normal decoding
                // instead of being painted as a masked image.
                if (!isSmall) {
                    final boolean isInverted = maskObj != null || blendMode != 1111314299 || formRenderer.graphicsState.getAlphaMax(
                            2) == 1;
                    JpegImageDecoder.paintMaskedImage(PdfObject, formName, maskObj, formRenderer.graphicsState,
                            formRenderer.renderer, formRenderer.reader, formRenderer.pageState, formRenderer.formLevel,
                            formRenderer.scale, isInverted, blendMode);
                    // imageCount is incremented only when a masked image has been painted.
                    formRenderer.imageCount++;

                    // In transparent mode the stream is decoded again with fill type 4 and
                    // processingBlend set, so its shapes are available for blending. The fill type
                    // is restored afterwards.
                    if (formRenderer.transparent) {
                        //process main data so we get shapes for blend
                        final int currentColor = formRenderer.graphicsState.getFillType();
                        formRenderer.graphicsState.setFillType(4);
                        formRenderer.processingBlend = true;
                        formRenderer.decodeStream(data, false, true);
                        formRenderer.processingBlend = false;
                        formRenderer.graphicsState.setFillType(currentColor);
                    }

                    // Leaving the block skips normal decoding, but the clip, level and state
                    // restores below still run.
                    break dataBlock;
                }

            }

            // These values are saved so clip mode can force full opacity and then put the
            // originals back.
            final int savedBlendMode = formRenderer.graphicsState.getBlendMode();
            final float fillOpac = formRenderer.graphicsState.getAlphaMax(
                    2);
            final float strokeOpac = formRenderer.graphicsState.getAlphaMax(
                    1);
            final float fillAlpha = formRenderer.graphicsState.getAlpha(
                    2);
            final float strokeAlpha = formRenderer.graphicsState.getAlpha(
                    1);

            // In clip mode the content becomes a clip drawn at full opacity with blend mode
            // 1111314299. Every forced value is reset after decoding and before endClip.
            if (clipInstead) {
                formRenderer.renderer.startClip(formRenderer.graphicsState);

                formRenderer.graphicsState.setAlpha(2, 1);
                formRenderer.graphicsState.setAlpha(1, 1);

                formRenderer.graphicsState.setAlphaMax(2, 1);
                formRenderer.graphicsState.setAlphaMax(1, 1);

                formRenderer.graphicsState.setBlendMode(1111314299);
            }

            formRenderer.decodeStream(data, false, false);

            if (clipInstead) {
                //set back again
                formRenderer.graphicsState.setAlphaMax(2, fillOpac);
                formRenderer.graphicsState.setAlphaMax(1, strokeOpac);

                formRenderer.graphicsState.setAlpha(2, fillAlpha);
                formRenderer.graphicsState.setAlpha(1, strokeAlpha);

                //restore saved value
                formRenderer.graphicsState.setBlendMode(savedBlendMode);

                //remove clip
                formRenderer.renderer.endClip(formRenderer.graphicsState);
            }

            // The renderer's alphas are updated from the graphics state's maxima, using the blend
            // mode saved before decoding.
            formRenderer.renderer.updateAlpha(1,
                    formRenderer.graphicsState.getAlphaMax(1), savedBlendMode);
            formRenderer.renderer.updateAlpha(2,
                    formRenderer.graphicsState.getAlphaMax(2), savedBlendMode);
        }

        //restore clip
        if (clipped) {
            // The form's bounding-box clip is re-applied after the nested content may have changed
            // the clip.
            formRenderer.graphicsState.updateClip(new_clip);

            formRenderer.renderer.drawClip(formRenderer.graphicsState, new_clip, false);
        }

        //restore levels
        formRenderer.formLevel--;

        // This drops any states left pushed by the form, which keeps the stack balanced for the
        // pop in processForm.
        formRenderer.stateStack.resetToDepth(depth, formRenderer.renderer);

        //throw away changes
        formRenderer.graphicsState.CTM = savedCTM;
        // The CTM gets the saved copy, while the TRM gets back its original array reference.
        formRenderer.graphicsState.TRM = originalTRM;
        formRenderer.graphicsState.resetColors(stroke, non_stroke);

        // Resources and the group object are returned to their state before this form.
        formRenderer.objectCache.restore(fmResources);

        // restore alpha values
        formRenderer.graphicsState.setAlpha(1, opacity);
        // Both alphas return to the values read before the form changed them.
        formRenderer.graphicsState.setAlpha(2, nonstroke_opacity);
        PdfStreamDecoder.indent = oldDebugIndent;
    }
}
