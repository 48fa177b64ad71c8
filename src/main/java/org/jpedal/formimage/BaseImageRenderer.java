/*
 * Renders one PDF page to a BufferedImage and then draws its form fields and annotations over it.
 * render reads the page object, has the subclass build a GlyphRenderer and sets up a stream
 * decoder around it. When the scale is still the automatic value it runs a second decoder to work
 * one out, then caps it and rounds it up. From the settled scale and the page rotation it sets the
 * transform, width and height fields that createImage reads. After that the forms for the page are
 * decoded and drawn into the same decoder.
 */
package org.jpedal.formimage;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import org.jpedal.exception.PdfException;
import org.jpedal.external.DecoderConfigurator;
import org.jpedal.engine.display.settings.RenderSettings;
import org.jpedal.formimage.transform.PageTransforms;
import org.jpedal.objects.pdf.FormObject;
import org.jpedal.objects.pdf.PageObject;
import org.jpedal.i.f.PdfObject;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.render.RendererSetup;

/**
 * Abstract base class for rendering PDF pages to images.
 * Subclasses create the renderer and the image; forms and annotations are drawn onto the page.
 */
public abstract class BaseImageRenderer {

    /**
     * Static, so it is shared by every renderer: when true, render leaves a scale between 0 and 1
     * as it is instead of raising it to 1.
     */
    public static Boolean keepSmallScale = Boolean.FALSE;
    /**
     * Global cap on an automatically calculated scale, used only when the instance has no
     * fixedScale; null, zero or a negative value means no cap.
     */
    public static Integer maxScale;

    /**
     * Cap taken from the settings at construction; when non-null it overrides the static maxScale.
     */
    private final Integer fixedScale;
    private final Boolean ignoreScaleLimit;

    protected GlyphRenderer renderer;
    /**
     * Set by the constructor and rewritten by render: -2 asks render to calculate a scale, and a
     * leftover -1 is turned into 1.
     */
    protected float scale;
    /**
     * Filled in by render just before createImage is called: width and height are the image size
     * in pixels, swapped for a 90 or 270 degree page.
     */
    protected int scaledWidth, width, height;
    protected int rotation;

    protected double pageWidth;
    protected double pageHeight;
    protected double offsetX;
    protected double offsetY;

    private final RenderSettings settings;
    protected boolean rotated;

    protected AffineTransform transform;

    /**
     * Stores the requested scale as is, so -2 stays pending until render resolves it; settings
     * must be non-null because both limits are read from it here.
     */
    protected BaseImageRenderer(final float scale, final RenderSettings settings) {
        this.scale = scale;

        //set values
        ignoreScaleLimit = settings.getIgnoreScaleLimit();
        fixedScale = settings.getFixedScale();

        this.settings = settings;
    }

    /**
     * Decodes the page identified by {@code pageNumber} together with its forms
     * and returns the image made by {@link #createImage}.
     *
     * @throws PdfException on rendering error
     */
    public final BufferedImage render(final RenderEngine engine, final org.jpedal.objects.ResourceReader drawCurrent, final DecoderConfigurator drawCurrent2, final int alpha,
                                      final org.jpedal.objects.PdfPageData pageData, final org.jpedal.forms.render.FormRenderer dualRenderer,
                                      final float scale, final org.jpedal.io.PdfFileReader currentFile, final int pageNumber, final boolean isLegacy, final String fileName)
            throws PdfException {

        final org.jpedal.io.ObjectStore objectStore = currentFile.getObjectStore();

        // The page is built from fileName and read through currentFile before anything else,
        // because its dictionary supplies the resources both decoders read.
        final PdfObject add = new PageObject(fileName);

        currentFile.prepareObject(add);

        currentFile.readObject(add);

        add.setPageNumber(pageNumber);

        final PdfObject Resources = add.getDictionary(2004251818);

        /**
         * create the renderer
         */
        renderer = createRenderer(pageNumber, objectStore, isLegacy);
        // The settings are applied to the renderer before any decoder is given it, so both the
        // main decoder and the size calculator draw with the same configuration.
        RendererSetup.apply(renderer, settings);

        PdfStreamDecoder current =
                org.jpedal.forms.render.FormRenderer.createDecoder(currentFile, null, true);
        current.setRenderFlags(true, true, alpha, 1, false);

        drawCurrent2.configure(current);

        current.setObjectValue(-8, objectStore);
        current.setScale(scale);
        current.setObjectValue(-18, pageData);
        current.setObjectValue(-10, pageNumber);
        current.setRenderer(renderer);

        drawCurrent2.configure(current);

        drawCurrent.readPageResources(current, true, Resources, pageNumber, currentFile);

        /**
         * If scale still set to automatically pick a value, must calculate size needed
         */
        if (this.scale == -2) {

            this.scale = -1F;

            current.setScale(this.scale); //autoscale

            /**
             * calculate the scale with a second decoder
             */
            final ScaleCalculator sizeCalc = new ScaleCalculator(currentFile);
            sizeCalc.setRenderFlags(true, true, alpha, 0, false);
            sizeCalc.setObjectValue(-8, objectStore);
            sizeCalc.setScale(this.scale);
            sizeCalc.setObjectValue(-18, pageData);
            sizeCalc.setObjectValue(-10, pageNumber);
            sizeCalc.setRenderer(renderer);

            drawCurrent.readPageResources(sizeCalc, true, Resources, pageNumber, currentFile);

            drawCurrent2.configure(sizeCalc);

            // The calculator decodes the page against its own copy of the resources and returns a
            // scale; for example 3.5 with a fixedScale of 2 is cut to 2 below.
            this.scale = sizeCalc.calculateScale(add);

            //use either default maximum or override
            int maxScale = 0;
            // The instance fixedScale is checked first, so a global maxScale applies only when
            // fixedScale is null.
            if (fixedScale != null) {
                maxScale = fixedScale;
            } else if (BaseImageRenderer.maxScale != null) {
                maxScale = BaseImageRenderer.maxScale;
            }

            //adjust for any fixed scale
            if (maxScale > 0 && this.scale > maxScale) {
                this.scale = maxScale;
            }

            sizeCalc.setScale(this.scale);

            // Both decoders are updated so the main decoder draws at the capped scale rather than
            // the -1 it was given above.
            current.setScale(this.scale);
        }

        //force scale up larger than 100%
        if (!BaseImageRenderer.keepSmallScale && !ignoreScaleLimit && this.scale < 1.0F && this.scale > 0) {
            this.scale = 1.0F;
        }

        if (this.scale == -1) {
            this.scale = 1;
        }

        // The caller's scale argument and the settled field are multiplied, so an argument of 1
        // with a field of 2 gives a viewport scale of 2.
        transform = PageTransforms.createViewportTransform(scale * this.scale, pageNumber, pageData);

        // Unlike width and height, this uses only the scale argument and not the settled field.
        this.scaledWidth = (int) ((scale) * pageData.getFullWidth(pageNumber));

        this.rotation = pageData.getRotation(pageNumber);

        /**
         * pick up any page rotation at this point and if 90 or 270 swap
         * width and height.
         */
        this.pageWidth = scale * pageData.getVisibleWidth(pageNumber);
        this.pageHeight = scale * pageData.getVisibleHeight(pageNumber);

        this.offsetX = scale * pageData.getVisibleX(pageNumber);
        this.offsetY = scale * pageData.getVisibleY(pageNumber);

        // For example, a 612 by 792 visible area at argument 1 and field 2 with rotation 90 gives
        // width 1584 and height 1224, with rotated set to true.
        if (this.rotation == 90 || this.rotation == 270) {
            this.height = (int) (this.pageWidth * this.scale);
            this.width = (int) (this.pageHeight * this.scale);
            this.rotated = true;
        } else {
            this.width = (int) (this.pageWidth * this.scale);
            this.height = (int) (this.pageHeight * this.scale);
        }

        // Called only after scale, transform, width, height and rotation are final, so an override
        // can rely on all of them.
        BufferedImage image_main = createImage(isLegacy, current, scale, add);

        final boolean accelerate = dualRenderer.getFormData().isAccelerated();

        engine.attachDecoder(current, false);

        /**
         * do forms and annotations
         */
        if (dualRenderer.hasForms(pageNumber) && !dualRenderer.isSuspended()) {

            engine.prepareForms();

            // Accelerated form data is decoded on every call; otherwise the page is decoded only
            // the first time.
            if (accelerate || !dualRenderer.getFormData().isPageDecoded(pageNumber)) {
                dualRenderer.decodeForms(pageNumber, current);
            }



            if (!accelerate) {

                // The returned array is indexed by page number, and null entries in a page's list
                // are skipped rather than drawn.
                final List[] allForms = dualRenderer.getFormData().getFormsByPage(true);

                final Iterator fo = allForms[pageNumber].iterator();

                while (fo.hasNext()) {
                    final FormObject form = (FormObject) fo.next();
                    if (form != null) {
                        org.jpedal.forms.render.FormRenderer.getFormImageRenderer().renderForm(current, form, false, (PdfObject) dualRenderer.getRenderArgs()[0]);
                    }
                }
            }
        }

        // The decode status is cleared after the forms are drawn, so a later page starts with an
        // empty status.
        current.decodeStatus.clear();

        return image_main;
    }

    /**
     * get current scaling factor
     */
    public final float getScale() {
        return this.scale;
    }

    /**
     * Creates the renderer for the page; subclasses override.
     */
    protected GlyphRenderer createRenderer(final int pageNumber, final org.jpedal.io.ObjectStore objectStore, final boolean isLegacy) {
        // render calls this first, so every concrete subclass has to override it or render fails
        // before anything is drawn.
        throw new UnsupportedOperationException(this + " Code should never be called ");
    }

    /**
     * Creates the page image once the scaling is final; subclasses override.
     */
    protected BufferedImage createImage(final boolean isLegacy, final PdfStreamDecoder current, final float scale, final PdfObject add) {
        // render calls this once the scale is settled; a subclass that does not override it makes
        // every render call throw.
        throw new UnsupportedOperationException(this + " Code should never be called ");
    }
}
