/*
 * Turns a PDF image XObject's bytes into a BufferedImage and stores finished images for the page.
 * getImage picks the colorspace through buildColorModel, folds any soft mask, mask or mask values
 * into 4-component RGB data, then calls renderImage. renderImage may set target sizes
 * (adjustDimensions), choose a subsampling factor (computeSubsampleFactor), apply transfer
 * functions and colour transforms, and downscale (applyDownscale). storeImage sends the result to
 * processClipImage or processShapeImage, which transform it with the inherited graphicsState, save
 * it through imageWriter and register its area. setColorSpace and configure must run before
 * getImage, and imageName and useTransparency from the last getImage carry into the store methods.
 */
package org.jpedal.image;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.shading.BitReader;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.ColorSpaceNames;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.GrayColorSpace;
import org.jpedal.color.PatternColorSpace;
import org.jpedal.color.RGBColorSpace;
import org.jpedal.display.overlay.WatermarkPainter;
import org.jpedal.external.ErrorTracker;
import org.jpedal.formimage.ColorSpaceTracker;
import org.jpedal.formimage.RenderContext;
import org.jpedal.formimage.RenderState;
import org.jpedal.imaging.filter.ImageFilter;
import org.jpedal.image.jpeg.JpegImageDecoder;
import org.jpedal.imaging.ClipImageTransformer;
import org.jpedal.imaging.ImageTransformer;
import org.jpedal.display.RenderSettings;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfStreamReader;
import org.jpedal.objects.ImageHandler;
import org.jpedal.objects.PdfPageData;
import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * Decodes PDF image XObjects and converts them into BufferedImages for display.
 * Collects debug info about each image when image tracking is enabled.
 */
public class XObjectImage extends RenderContext {

    /**
     * name of image (not name of XObject)
     */
    String imageName = "";

    /**
     * Receives a failure message when saving a clip image returns true.
     */
    final ErrorTracker errorTracker;
    final PdfStreamReader streamSource;

    /**
     * Unset by the constructor; setColorSpace must supply it before getImage or renderImage, which
     * record each colorspace ID on it.
     */
    ColorSpaceTracker colorSpace;

    /**
     * Set by configure and read on the first line of getImage, so configure must be called first.
     */
    RenderState options;

    /**
     * Static, so shared by every instance; configure changes it only when its system property is
     * present.
     */
    static public boolean printTransparency;

    /**
     * Replaced by each getImage with the image object's boolean, and later read by applyDownscale,
     * processClipImage and processShapeImage, so they follow the last image decoded.
     */
    private boolean useTransparency = true;

    /**
     * Supplies page counts and page sizes for clip transforms and target dimensions.
     */
    private final PdfPageData scaler;

    private final ObjectStore imageWriter;

    private final ImageHandler imageHandler;

    /**
     * Joined as text after options' page index to key raw data saved by applyDownscale.
     */
    private final int pageIndex;

    /**
     * colorSpace and options are left unset here.
     */
    public XObjectImage(int pageIndex, PdfStreamReader streamSource, ErrorTracker errorTracker, ObjectStore imageWriter, ImageHandler imageHandler, PdfPageData scaler, String debugInfo) {

        this.pageIndex = pageIndex;
        this.streamSource = streamSource;
        this.errorTracker = errorTracker;
        this.imageWriter = imageWriter;
        this.imageHandler = imageHandler;
        this.scaler = scaler;

        this.debugInfo = debugInfo;
    }

    /**
     * Starts with the constructor's text; with tracking on, getImage puts one line per image in
     * front of it, newest first.
     */
    String debugInfo;

    /**
     * work out the colorspace of the image, set a default depth if none is given
     * and replace an all-zero 256 entry palette
     *
     * @return colorspace of the image
     */
    private GenericColorSpace buildColorModel(final PdfObject imageObj, final ImageData imageData) {

        GenericColorSpace decodedColorData;

        // The colorspace array wins when it is non-empty; otherwise the colorspace ID is used, and
        // an ID of -1 falls back to RGB.
        final PdfArray colorSpaceArray = imageObj.getArray(2087749783);
        if (colorSpaceArray.size() > 0) {
            decodedColorData = ColorSpaceFactory.createFromArray(streamSource, colorSpaceArray);
        } else {
            final int colorSpaceId = imageObj.getInt(-789460276);
            if (imageObj.getInt(-789460276) != -1) {
                decodedColorData = ColorSpaceFactory.createFromId(colorSpaceId, null, streamSource);
            } else {
                decodedColorData = new RGBColorSpace();
            }
        }

        //default depth if not set
        if (imageData.getDepth() == -1) {
            if (decodedColorData.getID() == GenericColorSpace.DEVICE_RGB && !imageObj.getBoolean(1516403337)) {
                imageData.setDepth(8);
            } else if (decodedColorData.getID() != 689115931 && decodedColorData.getID() != 319951691) {
                imageData.setDepth(1);
            } else {
                imageData.setDepth(8);
            }
        }

        final int width = imageData.getWidth();
        final int height = imageData.getHeight();
        final int depth = imageData.getDepth();

        colorSpace.record(1, decodedColorData.getID(), "x");

        final byte[] index = decodedColorData.getIndexedMap();

        if (depth == 8) {
            final byte[] objectData = imageData.getObjectData();

            // Only depth-8, DEVICE_RGB data with a palette and exactly one byte per pixel
            // (width*height equals the data length) is checked for an empty palette.
            if (index != null && decodedColorData.getID() == GenericColorSpace.DEVICE_RGB && width * height == objectData.length) {
                final PdfObject newMask = imageObj.getDictionary(489767739);
                final int[] maskArray = imageObj.getIntArray(489767739);

                if (newMask != null || maskArray != null && maskArray.length == 2 && maskArray[0] == 255 && maskArray[0] == maskArray[1]
                        && decodedColorData.getIndexedMap() != null && decodedColorData.getIndexedMap().length == 768) {

                    //check if every palette entry is zero
                    boolean isAllZero = true;
                    // Scans at most 768 bytes, which is 256 entries of 3 bytes; if they are all
                    // zero, the image is treated as grey instead of using the palette.
                    for (int i = 0; i < Math.min(768, index.length); i++) {
                        if (index[i] != 0) {
                            isAllZero = false;
                            break;
                        }
                    }

                    if (isAllZero) {
                        decodedColorData = new GrayColorSpace();
                    }
                    return decodedColorData;
                }
            }
        }

        return decodedColorData;
    }

    /**
     * convert the data of an image XObject into an image, applying any soft mask,
     * mask or mask values
     *
     * @return BufferedImage of the image
     */
    public final BufferedImage getImage(final PdfObject imageObj, final String imagesProcessedFromStream,
            final byte[] image_data, final String XObjectName) {

        // imageName is reused by the later store calls for file names and image areas.
        imageName = options.getFileName() + '-' + imagesProcessedFromStream;

        PdfObject smaskObj = imageObj.getDictionary(489767774);
        final PdfObject maskObj = imageObj.getDictionary(489767739);

        final byte[] jBIG2Globals = imageObj.getJBIG2Globals();

        ImageData imageData;
        GenericColorSpace decodedColor;

        // With JBIG2 globals, the globals become the image data, the colorspace is 4-component RGB
        // and any soft mask is dropped.
        if (jBIG2Globals != null) {
            imageData = new ImageData(imageObj, jBIG2Globals);
            decodedColor = new RGBColorSpace(true);
            imageData.setCompCount(4);
            smaskObj = null;

        } else {
            imageData = new ImageData(imageObj, image_data);
            decodedColor = buildColorModel(imageObj, imageData);

            // The component count comes from the AWT colorspace behind the decoded one.
            imageData.setCompCount(decodedColor.getColorSpace().getNumComponents());
        }

        // Null when the image has no integer mask array.
        final int[] maskValues = scaleIndexValues(imageObj, imageData);

        // Any of the three mask forms leads here. Unless a branch returns early, every path ends
        // with new mask-applied bytes read as 4-component RGB.
        if (smaskObj != null || maskObj != null || maskValues != null) {

            byte[] maskCol;
            // A soft mask takes precedence over a mask dictionary or mask values.
            if (smaskObj != null) {
                final byte[] softMask_data = streamSource.readStream(smaskObj,
                        true, true, false, false, false, smaskObj.getCacheName(streamSource.getObjectReader()));

                final ImageData imgSoft = new ImageData(smaskObj, null);

                maskCol = ImageTypeDetector.applySoftMask(imageData,
                        imgSoft, softMask_data, imageObj, smaskObj, decodedColor);

                imageObj.setDecodedStream(maskCol);
            } else {
                maskCol = decodedColor.getIndexedMap();

                // An indexed image first has its palette expanded to RGB bytes. With mask values
                // it returns at once, skipping renderImage and tracking; without them the indexes
                // become RGB pixels and the palette is cleared.
                if (maskCol != null) {
                    final byte[] decodedImageData = decodedColor.convertIndexToRGB(maskCol);
                    if (maskValues != null) {
                        return applyMaskedPalette(decodedImageData, imageData, maskValues);
                    }
                    final byte[] finalImage = ImageTypeDetector.convertIndexedData(decodedImageData, imageData.getWidth(), imageData.getHeight(), imageData.getDepth(), image_data, false, false);

                    decodedColor = new RGBColorSpace();
                    imageData.setObjectData(finalImage);
                    decodedColor.setIndex(null, 0);
                }

                // Mask values on non-indexed data also return early, without renderImage or
                // tracking.
                if (maskValues != null) {
                    return JpegImageDecoder.toBufferedImage(imageData, maskValues);
                }
                // Reached only when both smaskObj and maskValues are null, so the outer test
                // guarantees maskObj is non-null here.
                maskCol = JpegImageDecoder.buildImageBytes(imageData, decodedColor, maskObj, imageObj,
                        streamSource.readStream(maskObj, true, true, false, false, false, maskObj.getCacheName(streamSource.getObjectReader())));

                imageObj.setDecodedStream(maskCol);
                // Both mask entries are cleared on the image object once the mask bytes have been
                // built.
                imageObj.setDictionary(489767739, (PdfObject) null);
                imageObj.setIntArray(489767739, (int[]) null);
            }

            imageData = new ImageData(imageObj, maskCol);
            decodedColor = new RGBColorSpace(true);
            imageData.setCompCount(4);
        }

        // This flag is also passed to renderImage as isImageMask, which decides whether a
        // background colour is used.
        useTransparency = imageObj.getBoolean(1516403337);

        LogWriter.writeLog("Processing XObject: " + imageName + ' ' + imageObj.getReference() + " width=" +
                imageData.getWidth() + " Height=" + imageData.getHeight() + " Depth=" + imageData.getDepth() +
                " colorspace=" + decodedColor);

        //convert to image
        final BufferedImage image = renderImage(decodedColor, imageData, useTransparency, imageObj);

        if (ImageFilters.trackImages && image != null && XObjectName != null) {
            final BufferedImage data = image;
            final GenericColorSpace decodedColor1 = decodedColor;
            final String XObject_Name = XObjectName;
            final ImageData imgData = imageData;

            final int width = imgData.getWidth();
            final int height = imgData.getHeight();

            // Uses the absolute value of CTM[0][0], or of CTM[0][1] when the first is zero. For
            // width 600 and CTM[0][0] = -300, the scale is 300 and the percentage 200. If both are
            // zero the float division gives infinity and the int cast gives Integer.MAX_VALUE.
            float scale_y = graphicsState.CTM[0][0];
            if (scale_y == 0) {
                scale_y = graphicsState.CTM[0][1];
            }

            scale_y = (scale_y < 0) ? -scale_y : scale_y;

            final float percentageTally = (int) ((width / scale_y) * 100f);

            final StringBuilder line = new StringBuilder(XObject_Name);

            line.append(" w=").append(width).append(" h=").append(height).append(' ').
                    append((int) percentageTally).append(' ').
                    append(ColorSpaceNames.getName(decodedColor1.getID())).
                    append(" (").append(data.getWidth()).append(' ').
                    append(data.getHeight()).append(" type=").append(data.getType()).append(')');

            // Earlier entries follow the new line.
            if (!debugInfo.isEmpty()) {
                line.append('\n').append(debugInfo);
            }

            debugInfo = line.toString();
        }
        return image;
    }

    /**
     * scale index values
     *
     * @return array of index values
     */
    private static int[] scaleIndexValues(final PdfObject imageObj, final ImageData imageData) {

        // With no mask array the result is null; when no scaling is needed, the same array
        // instance is returned.
        final int[] i_mask = imageObj.getIntArray(489767739);

        int[] scaledVals = null;

        if (i_mask != null) {

            //defaults for 8 bit - 0 to 255
            final int maxAllowed = (int) Math.pow(2, imageData.getDepth()) - 1;

            int maxFound = 0;
            for (final int i : i_mask) {
                if (maxFound < i) {
                    maxFound = i;
                }
            }

            // Only values beyond the depth's range are rescaled. The largest value is rounded up
            // to 1, 3, 15 or 255, and values above 255 are kept as they are. With depth 4 and mask
            // {0, 200}, maxFound becomes 255, the scale is 15/255, and 200 becomes 11 after
            // truncation.
            if (maxAllowed < maxFound) {

                if (maxFound <= 1) {
                    maxFound = 1;
                } else if (maxFound < 4) {
                    maxFound = 3;
                } else if (maxFound < 16) {
                    maxFound = 15;
                } else if (maxFound < 256) {
                    maxFound = 255;
                }

                scaledVals = new int[i_mask.length];

                //straight scaling
                final float scale = maxAllowed / ((float) maxFound);

                for (int index = 0; index != scaledVals.length; index++) {
                    scaledVals[index] = (int) (i_mask[index] * scale);
                }

            } else {
                scaledVals = i_mask;
            }
        }

        return scaledVals;
    }

    /**
     * convert index values to RGB
     *
     * @return bufferedImage
     */
    private static BufferedImage applyMaskedPalette(final byte[] data, final ImageData imgData, final int[] i_mask) {

        final int depth = imgData.getDepth();
        int i = 0;

        /**
         * scan through and mask out as required
         */
        final boolean[] mask = new boolean[(1 << depth)];
        // Entries are read in pairs, and a trailing odd entry is ignored. An equal pair marks one
        // index if it is in range; otherwise the end is exclusive and clipped, so (2,5) marks 2, 3
        // and 4, while a pair with start above end marks nothing.
        for (int ii = 0; ii + 1 < i_mask.length; ii = ii + 2) {
            final int start = i_mask[ii];
            final int end = i_mask[ii + 1];
            if (start == end) {
                if (start >= 0 && start < mask.length) {
                    mask[start] = true;
                }
            } else {
                final int last = Math.min(end, mask.length);
                for (int x = Math.max(start, 0); x < last; x++) {
                    mask[x] = true;
                }
            }
        }

        /**read color values before hand*/
        final int[] rgb = new int[data.length / 3];
        for (int ii = 0; ii < rgb.length; ii++) {
            rgb[ii] = 255 << 24 | ((data[i++] & 255) << 16) | ((data[i++] & 255) << 8) | (data[i++] & 255);
        }

        // A new TYPE_INT_ARGB buffer starts at zero, so pixels skipped below stay fully
        // transparent.
        final BufferedImage image = new BufferedImage(imgData.getWidth(), imgData.getHeight(), BufferedImage.TYPE_INT_ARGB);

        final boolean is_unaligned = depth < 8;

        final BitReader in = new BitReader(imgData.getObjectData(), is_unaligned);

        final int[] buffer = ((DataBufferInt) (image).getRaster().getDataBuffer()).getData();
        int destPointer = 0, current;

        int x = 0;
        final int w = imgData.getWidth();
        final int h = imgData.getHeight();

        final int maxRowCount = w * h;

        for (int row1 = 0; row1 < maxRowCount; row1++) {

            //read next index value
            current = in.readUnsigned(depth);

            // Masked indexes and indexes past the palette's end leave their pixel transparent but
            // still advance the destination.
            if (!mask[current] && current < rgb.length) {
                buffer[destPointer++] = rgb[current];
            } else {
                destPointer++;
            }

            x++;

            //skip padding bits at the end of each row
            if (x == w) {
                // Rows start on byte boundaries. With depth 1 and width 10, the position after a
                // row is 10, 10 % 8 = 2, so 6 bits are skipped to reach 16; a row that already
                // ends on a boundary skips nothing.
                final int skipPixels = 8 - (in.getPosition() % 8);
                x = 0;
                if (skipPixels != 8) {
                    in.readUnsigned(skipPixels);
                }
            }
        }

        return image;
    }

    public final void setColorSpace(final ColorSpaceTracker colorSpace) {
        this.colorSpace = colorSpace;
    }

    /**
     * set up flag so that images are only measured and not decoded
     */
    public final void setPreviewMode(final boolean previewMode) {
        // With preview mode on, renderImage only calls scaleToFit and returns null.
        this.previewMode = previewMode;
    }

    private boolean previewMode;

    public final String getDebugInfo() {
        return debugInfo;
    }

    public final void configure(final RenderState options) {

        this.options = options;

        // When a property is absent, the earlier value stays; printTransparency also needs options
        // to be flagged.
        String str = System.getProperty("org.jpedal.printTransparency");

        if (str != null) {
            printTransparency = options.isFlagged() && "true".equalsIgnoreCase(str);
        }
        str = System.getProperty("org.jpedal.viewerLargeImageCaching");

        if (str != null) {
            largeImageCaching = "true".equalsIgnoreCase(str);
        }
    }

    private boolean largeImageCaching;

    // allow user to intercept image and perform own processing
    public int onImage(final String key, final int pg, final PdfObject XObject) {
        return 0;
    }

    public int onImageData(final int width, final int height, final byte[] data, final int bpc)
            throws Exception {
        return 0;
    }

    /** Stores an image for later painting (render flag 1024): a stencil mask as a clip image, any other as a shape image. */
    public final void storeImage(final BufferedImage image, final boolean isMask) {
        if (isMask) {
            processClipImage(image);
        } else {
            processShapeImage(image);
        }
    }

    final void processClipImage(final BufferedImage shape) {

        // The transformer is built from the current graphics state, so that state must still be
        // the one the image was drawn under.
        final int totalPages = scaler.getTotalPages(options.getPageIndex());

        final ClipImageTransformer img = new ClipImageTransformer(graphicsState, shape,
                options.isForcedForms(), 1f, totalPages);

        img.transform();

        final BufferedImage clip = img.getImage();

        BufferedImage shape_raw = clip;
        // Any pixel with alpha above 2 is replaced by the opaque nonstroke fill colour; all other
        // pixels stay zero in the new image, so the clip keeps its outline but takes the current
        // fill colour.
        if (useTransparency) {
            final int charCol = graphicsState.nonstrokeColorSpace.getColor().getRGB();

            final int[] replacementColor = {charCol >> 16 & 255, charCol >> 8 & 255, charCol & 255, 255};

            final BufferedImage transformedImage = new BufferedImage(clip.getWidth(), clip.getHeight(), clip.getType());
            final Raster inputRaster = clip.getRaster();
            final WritableRaster outputRaster = transformedImage.getRaster();

            final int[] currentPixel = new int[4];

            /**
             * work out colours to replace
             */
            final int w = clip.getWidth();
            final int h = clip.getHeight();

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {

                    inputRaster.getPixel(x, y, currentPixel);

                    /**
                     * replace any pixel that is not almost fully transparent
                     */
                    if (currentPixel[3] > 2) {
                        outputRaster.setPixel(x, y, replacementColor);
                    }
                }
            }

            shape_raw = transformedImage;
        }

        // The cross is drawn on the image before it is saved.
        WatermarkPainter.drawCross(shape_raw.createGraphics(), 0, 0, shape_raw.getWidth(), shape_raw.getHeight());

        if (imageWriter.saveStoredImage("CLIP_" + imageName, shape_raw, false)) {
            errorTracker.addPageFailureMessage("Problem saving " + shape_raw);
        }

        final BufferedImage transformedImage = img.getImage();

        // The area is registered only when a form overlay is needed; it is given the transformer's
        // offset and size.
        if (transformedImage != null && options.needsFormOverlay()) {
            final float x1 = img.getOffsetX();
            final float y1 = img.getOffsetY();
            final float x2 = img.getWidth();
            final float y2 = img.getHeight();

            imageHandler.addImageArea(imageName, options.getPageIndex(), x1, y1, x2, y2);
        }
    }

    /**
     * transform a shape image onto the page and register its area
     */
    final void processShapeImage(final BufferedImage image) {

        // The untransformed image is saved with an "R" prefix only when text is shown.
        if (options.isShowText()) {
            imageWriter.saveStoredImage("R" + imageName, image, false);
        }

        final ImageTransformer img = new ImageTransformer(graphicsState, image);

        final float x1 = img.getOffsetX();
        final float y1 = img.getOffsetY();
        final float x2 = img.getWidth();
        final float y2 = img.getHeight();

        final BufferedImage transformedImage = img.getImage();

        // If the transformer gives no image, nothing is drawn, registered or saved.
        if (transformedImage != null) {

            WatermarkPainter.drawCross(transformedImage.createGraphics(), 0, 0, transformedImage.getWidth(), transformedImage.getHeight());

            imageHandler.addImageArea(imageName, options.getPageIndex(), x1, y1, x2, y2);

            if (options.isShowForms()) {
                // The saved copy is flattened on white according to useTransparency.
                imageWriter.saveStoredImage(imageName, ImageFilters.flattenOnWhite(transformedImage, useTransparency), false);
            }
        }
    }

    /**
     * create a BufferedImage from the data based on colorspace
     */
    final BufferedImage renderImage(GenericColorSpace colorSpace,
            ImageData imageData, boolean isImageMask, PdfObject XObject) {

        this.colorSpace.record(1, colorSpace.getID(), "x");

        int sub_sampling = 1;
        byte[] backgroundColor = null;

        /**setup Color background if required*/
        if (isImageMask) {
            // Set only when isImageMask is true; a non-null background chooses
            // createImageWithBackground below and enables the pattern fill.
            backgroundColor = ImageFilters.getBackgroundRgb(this.graphicsState);
        }

        // adjustDimensions may set the targets pX and pY to 0 or -1, and either value turns off
        // the subsampling test below.
        if (options.isUseBuffer() && pageRotation != 1) {
            adjustDimensions(imageData, XObject, colorSpace);
        }

        /**
         * work out if we need to subsample image and store value
         */
        if (options.isUseBuffer() && (colorSpace.getID() != GenericColorSpace.ICC) &&
                (imageData.getMode() != 0) &&
                (imageData.getDepth() == 1 || imageData.getDepth() == 8)
                && (imageData.getpX() > 0) && (imageData.getpY() > 0)) {
            if (RenderSettings.flaggedScaling || !options.isFlagged()) {
                sub_sampling = computeSubsampleFactor(imageData, colorSpace);

                //adjust for scaling
                if (sub_sampling > 1 && scale > 1.0f) {
                    // The factor is divided by the page scale and truncated: 8 with scale 2 gives
                    // 4, and 2 with scale 3 gives 0, which then skips downscaling.
                    sub_sampling = (int) (sub_sampling / scale);
                }
            }
        }

        // Preview mode only updates the scaling factor and returns null with no image.
        if (previewMode) {
            scaleToFit(imageData, options);
        } else {
            final float[] transferFunctionLUT = imageData.getTransferFunction();

            if ((transferFunctionLUT != null) && (transferFunctionLUT.length > 0)) {
                ImageFilters.applyTransferFunction(imageData.getObjectData(), imageData.getDepth(),
                        transferFunctionLUT, colorSpace.getID(), colorSpace.getIndexedMap() != null);
            }

            /**
             * apply color transforms if required
             */
            final Object[] decode = graphicsState.getColorTransforms();
            if (decode != null) {

                ImageFilters.applyColorTransforms(imageData, decode, streamSource);
            }

            /**rescale color if required*/
            if (sub_sampling > 1) {
                colorSpace = applyDownscale(imageData, colorSpace, sub_sampling, backgroundColor);
            }

            BufferedImage image;
            if (backgroundColor != null) {
                image = ImageData.createImageWithBackground(options, graphicsState, renderer, imageData, colorSpace, backgroundColor);
            } else {
                LogWriter.writeLog(imageData.getWidth() + "W * " + imageData.getHeight() + "H" + " BPC=" + imageData.getDepth() + ' ' + colorSpace);

                image = ImageData.createImage(colorSpace, imageData);
            }

            // A null image that is not marked as ignored unlocks options.
            if (image == null && !imageData.isIgnored()) {
                options.locked = false;
            }

            // Opaque black pixels are replaced with the pattern only when a background was used
            // and the fill is a pattern.
            if ((backgroundColor != null) && graphicsState.nonstrokeColorSpace.getColor().isPattern()) {
                fillTransparentPixels(imageData, image);
            }
            return image;

        }

        return null;
    }

    /**
     * resize and flush
     */
    private GenericColorSpace applyDownscale(ImageData imgData,
            GenericColorSpace decodedColor, final int sub_sampling, final byte[] backgroundColor) {

        // With large image caching, the unfiltered data are saved before filtering; the downscaled
        // colourspace is returned either way.
        if (largeImageCaching) {

            // The defaults are 3 components at depth 8, except colorspace DEVICE_RGB, which uses
            // its base component count.
            int bpc = 3;
            int depth = 8;

            if (decodedColor.getID() == GenericColorSpace.DEVICE_RGB) {
                bpc = decodedColor.getBaseComponentCount();
            }

            byte[] data = imgData.getObjectData();

            // When useTransparency is true, the data are saved as they are, with the default depth
            // of 8.
            if (!useTransparency) {

                if (decodedColor.getIndexedMap() == null) {

                    // A non-indexed 1-bit image keeps its own depth and component count. Any other
                    // non-RGB image is converted to 8-bit, 3-component RGB, and its image data are
                    // updated to match.
                    if (imgData.getDepth() == 1) {//preserve bitmap
                        bpc = imgData.getCompCount();
                        depth = imgData.getDepth();
                    } else if (decodedColor.getID() != GenericColorSpace.DEVICE_RGB) {
                        //force RGB colorspace
                        data = decodedColor.dataToRGBByteArray(imgData.getRawData(), imgData.getWidth(), imgData.getHeight());

                        decodedColor = new RGBColorSpace();
                        imgData.setObjectData(data);
                        imgData.setDepth(8);
                        imgData.setCompCount(3);
                    }
                } else {
                    // An indexed image is expanded into 8-bit RGB pixels, and the RGB colorspace
                    // replaces the palette one.
                    final byte[] newMask = decodedColor.getIndexedMap();

                    if (newMask != null) {

                        final byte[] srgb = decodedColor.convertIndexToRGB(newMask);

                        //get the raw bitmap
                        data = ImageTypeDetector.convertIndexedData(srgb, imgData.getWidth(), imgData.getHeight(), imgData.getDepth(), data, false, false);

                        decodedColor = new RGBColorSpace();
                        imgData.setObjectData(data);
                        imgData.setDepth(8);
                        imgData.setCompCount(3);
                    }
                }
            }

            // The key joins the two page indexes as text, so 3 and 7 give "37".
            imageWriter.saveRawImageData(options.getPageIndex() + String.valueOf(pageIndex), data, imgData.getWidth(),
                    imgData.getHeight(), depth, imgData.getpX(), imgData.getpY(), backgroundColor, bpc);
        }

        return ImageFilter.filterImage(decodedColor, imgData, backgroundColor, sub_sampling);
    }

    /**
     * scale to fit bounding box
     */
    private static void scaleToFit(final ImageData imgData, final RenderState v) {

        final int width = imgData.getWidth();
        final int height = imgData.getHeight();

        float sx = 0, sy = 0;

        // Does nothing unless both targets are positive. An image 2000 by 1000 with targets 400
        // and 200 gives ratios 5 and 5, and a factor of 5; a ratio above 100 on either axis sets
        // nothing.
        if ((imgData.getpX() > 0) && (imgData.getpY() > 0)) {

            sx = width / (float) imgData.getpX();
            sy = height / (float) imgData.getpY();

            if ((sx <= 100f) && (sy <= 100)) {
                v.setScalingFactor(Math.min(sx, sy));
            }
        }
    }

    /**
     * replace opaque black pixels with the pattern fill
     */
    private void fillTransparentPixels(final ImageData imgData, final BufferedImage image) {
        final float[][] CTM = graphicsState.CTM;

        final int width = imgData.getWidth();
        final int height = imgData.getHeight();

        int x, y;
        int c;

        final AffineTransform shape_at = ImageTypeDetector.toAffineTransform(CTM);

        // The cast needs the nonstroke colorspace to be a PatternColorSpace; the caller first
        // checks that the colour is a pattern.
        final BufferedImage shape = ((PatternColorSpace) graphicsState.nonstrokeColorSpace).createPatternImage(shape_at);

        final BufferedImage shape_raw = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // If no pattern image is made, shape_raw stays all zero, so opaque black pixels become
        // fully transparent.
        if (shape != null) {
            final TexturePaint bg_texture = new TexturePaint(shape, new Rectangle(0, 0, shape.getWidth(), shape.getHeight()));

            final Graphics2D g2 = shape_raw.createGraphics();
            g2.setPaint(bg_texture);

            //Ensure fill area restricted to size of actual image
            g2.fill(new Rectangle(0, 0, width, height));

        }

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                c = image.getRGB(x, y);

                //opaque black
                if (c == -16777216) {

                    image.setRGB(x, y, shape_raw.getRGB(x, y));
                }
            }
        }
    }

    /**
     * work out if we can scale image down at load(to make as large as possible for display)
     *
     * @return subsample scaling value
     */
    private int computeSubsampleFactor(final ImageData imgData, final GenericColorSpace decodedColor) {

        // maxHeight starts from pX and maxWidth from pY. The loop below compares image width with
        // 4×pX and image height with 4×pY.
        int maxHeight = imgData.getpX();
        int maxWidth = imgData.getpY();

        if ((scale <= 1f) && !options.isFlagged()) {

            // The cap, 1000 or 4000 for colorspace DEVICE_GRAY, is written back to the image data.
            final int maxSize = decodedColor.getID() == GenericColorSpace.DEVICE_GRAY ? 4000 : 1000;

            if (maxHeight > maxSize) {
                maxHeight = maxSize;
                imgData.setpX(maxHeight);
            }

            if (maxWidth > maxSize) {
                maxWidth = maxSize;
                imgData.setpY(maxWidth);
            }
        }

        int currentWidth = imgData.getWidth();
        int currentHeight = imgData.getHeight();

        //allow up to 4x the target size
        maxWidth <<= 2;
        maxHeight <<= 2;

        int sub_sampling = 1;

        //subsample
        while ((currentWidth > maxHeight) && (currentHeight > maxWidth)) {
            currentWidth >>= 1;
            currentHeight >>= 1;

            sub_sampling <<= 1;
        }

        return sub_sampling;
    }

    /**
     * adjust dimensions or cache of image to maximise speed and quality
     *
     * @param imgData   -  data object
     * @param imageObj  - image pdf object
     * @param ColorData - colorspace object
     */
    private void adjustDimensions(final ImageData imgData, final PdfObject imageObj, final GenericColorSpace ColorData) {

        final int width = imgData.getWidth();
        final int height = imgData.getHeight();

        // Flagged scaling on images narrower than 4000 sets the targets to four times the page
        // width and height.
        if (options.isFlagged() && RenderSettings.flaggedScaling && width < 4000) {

            final int maxHeight = scaler.getPageWidth(options.getPageIndex());
            final int maxWidth = scaler.getPageHeight(options.getPageIndex());

            imgData.setpX(maxHeight << 2);
            imgData.setpY(maxWidth << 2);

        } else if ((RenderSettings.sizingMode == 2) || (RenderSettings.sizingMode == 6) || (previewMode)) {
            final float[][] CTM = new float[3][3];

            //find biggest value to scale to.
            int maxHeight, maxWidth;
            // Takes absolute CTM values; each target is the larger entry of its row, or the
            // off-diagonal one when the diagonal is zero, truncated to int.
            for (int i = 0; i < 3; i++) {
                for (int ii = 0; ii < 3; ii++) {
                    if (graphicsState.CTM[i][ii] < 0) {
                        CTM[i][ii] = -graphicsState.CTM[i][ii];
                    } else {
                        CTM[i][ii] = graphicsState.CTM[i][ii];
                    }
                }
            }

            //best value on width
            if ((CTM[0][0] == 0) || (CTM[0][0] < CTM[0][1])) {
                maxWidth = (int) CTM[0][1];
            } else {
                maxWidth = (int) CTM[0][0];
            }

            //best value on height
            if ((CTM[1][1] == 0) || (CTM[1][1] < CTM[1][0])) {
                maxHeight = (int) CTM[1][0];
            } else {
                maxHeight = (int) CTM[1][1];
            }

            imgData.setpX(maxWidth);

            imgData.setpY(maxHeight);

            //reset if too small
            if (!previewMode && (width < 500 || (height < 600 && width < 1000))) {
                imgData.setpX(0);
                imgData.setpY(0);
            }

        } else if ((RenderSettings.sizingMode == 1) || (RenderSettings.sizingMode == 5)) {
            imgData.setpX(scaler.getPageWidth(options.getPageIndex()));

            imgData.setpY(scaler.getPageHeight(options.getPageIndex()));
        }

        // The image counts as masked if its object type matches the mask key or it carries an
        // integer mask array.
        final boolean hasMask = (imageObj.getObjectType() == 489767739) ||
                (imageObj.getIntArray(489767739) != null);

        //avoid memory error
        if ((width < 4000 && height < 4000) && renderer.isMemoryLimited() && !(imgData.getDepth() == 1 && hasMask)) {
            imgData.setpX(-1);

            imgData.setpY(1);
        }

        // 1-bit images of colorspace DEVICE_GRAY under 300 high get zero targets, which also
        // disables subsampling.
        if (imgData.getDepth() == 1 && !hasMask && (ColorData.getID() == GenericColorSpace.DEVICE_GRAY)) {

            if (imgData.getHeight() < 300) {
                imgData.setpX(0);
                imgData.setpY(0);
            }
        }
    }
}
