/*
 * Fits an embedded image onto the page's pixel grid and decides whether it is visible and whether
 * its alpha channel matters. transformImage optionally rescales the target canvas against
 * maxScale, builds affine matrices from the graphics state's CTM, the page scale and the
 * 0/90/180/270 rotation, and redraws the image through AffineTransformOp, ImageScaler or a texture
 * fill. It then either clears the pixels outside the clip area and firms up the cut edge, or
 * renders the clip area as a mask and scans it against the image. The isOpenJdk8 flag fixes the
 * mask's pixel type, and both mask scanners read the mask's data buffer as that same type.
 */
package org.jpedal.render.output;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.scale.ImageScaler;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.objects.GraphicsState;
import org.jpedal.utils.LogWriter;

/**
 * Responsible for transforming embedded images in a PDF page according to the
 * current graphics state matrix. The transformation pipeline is:
 * 1. Scale the image by a 3x3 affine matrix
 * 2. Rotate by 0/90/180/270 degrees
 * 3. Flip vertically (y-axis inversion, PDF to screen coordinate space)
 * 4. Optionally clip to the current PDF clip region
 * Images are skipped if fully disjoint from the clip area, or if they
 * are fully transparent.
 */
final class ImageTransformer {

    /**
     * Read once at class load. It picks the mask type (int ARGB on OpenJDK 1.8, byte gray
     * elsewhere), so the mask writer and both scanners must take the same branch or the
     * data-buffer casts fail.
     */
    private static final boolean isOpenJdk8 = System.getProperty("java.vm.name").startsWith("OpenJDK") &&
            System.getProperty("java.version").startsWith("1.8.0");

    /**
     * Applies the scale and rotation of the given state to the raw image and returns it
     * with a flag telling whether it needs its alpha, or null if nothing of it is visible.
     */
    public static ImageResult transformImage(final float scale, final int rotation, BufferedImage image, final String imageName, final GraphicsState state,
                              int width, int height, float scaleX, float scaleY, float maxScale, final boolean clip) {

        //Step B: Scale
            float[][] scaleMatrix = {
                    {scaleX, 0, 0},
                    {0, scaleY, 0},
                    {0, 0, 1}
            };
            // With maxScale at 1 the canvas is never enlarged. Otherwise the image's on-page size
            // is measured so that a source with more pixels than its on-page area can be drawn at
            // up to maxScale times that size.
            if (maxScale != 1f) {
                // Combines CTM, page scale and the per-axis scale into the matrix that maps the
                // unit square onto the page.
                float[][] scaledGC = ImageTypeDetector.multiply(state.CTM, new float[][]{{scale, 0, 0}, {0, scale, 0}, {0, 0, 1}});
                scaledGC = ImageTypeDetector.multiply(scaledGC, scaleMatrix);

                // The bottom row of each matrix holds one corner of the unit square: (0,0), (1,0),
                // (0,1) and (1,1).
                float[][] BL =  {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
                float[][] TL = {{1, 0, 0}, {0, 1, 0}, {1, 0, 1}};
                float[][] BR = {{1, 0, 0}, {0, 1, 0}, {0, 1, 1}};
                float[][] TR = {{1, 0, 0}, {0, 1, 0}, {1, 1, 1}};
                // With no shear or rotation the corners are just the diagonal scales. Otherwise
                // they go through the matrix's 2x2 part, with translation dropped until the next
                // step.
                if (scaledGC[0][1] == 0 && scaledGC[1][0] == 0){
                    TL[2][0] = scaledGC[0][0];
                    TR[2][0] = scaledGC[0][0];
                    BR[2][1] = scaledGC[1][1];
                    TR[2][1] = scaledGC[1][1];
                }else{
                    float[][] rotationOnlyMatrix = {{scaledGC[0][0], scaledGC[0][1], 0}, {scaledGC[1][0], scaledGC[1][1], 0}, {0, 0, 1}};
                    TL = ImageTypeDetector.multiply(TL, rotationOnlyMatrix);
                    BR = ImageTypeDetector.multiply(BR, rotationOnlyMatrix);
                    TR = ImageTypeDetector.multiply(TR, rotationOnlyMatrix);
                }
                // Adds the page offset from the matrix's bottom row to all four corners.
                BL[2][0] += scaledGC[2][0]; BL[2][1] += scaledGC[2][1];
                TL[2][0] += scaledGC[2][0]; TL[2][1] += scaledGC[2][1];
                BR[2][0] += scaledGC[2][0]; BR[2][1] += scaledGC[2][1];
                TR[2][0] += scaledGC[2][0]; TR[2][1] += scaledGC[2][1];
                float[][] vertices = {{BL[2][0], BL[2][1]}, {TL[2][0], TL[2][1]}, {BR[2][0], BR[2][1]}, {TR[2][0], TR[2][1]}};
                // Width is taken from vertex 2 to vertex 3 and height from vertex 2 to vertex 0.
                // For a CTM of 200 by 100 at scale 1 these come out as 200 and 100.
                float outputImageWidth = distance(vertices[2][0], vertices[2][1], vertices[3][0], vertices[3][1]);
                float outputImageHeight = distance(vertices[2][0], vertices[2][1], vertices[0][0], vertices[0][1]);
                // Source pixels per output pixel. An 800x400 image in that 200x100 box gives 4 on
                // each axis.
                float scaleXAdjustment = image.getWidth() / outputImageWidth;
                float scaleYAdjustment = image.getHeight() / outputImageHeight;
            // Only acts when the image is denser than its output on both axes. A smaller image
            // keeps the plain scale.
            if (scaleXAdjustment > 1 && scaleYAdjustment > 1) {

                if (scaleXAdjustment > maxScale || scaleYAdjustment > maxScale) {
                    // Keeps the larger ratio at maxScale and the aspect ratio as it was. With
                    // maxScale 2, rescale is 2/4 = 0.5, so both ratios become 2.
                    final float rescale = maxScale / Math.max(scaleXAdjustment, scaleYAdjustment);
                    scaleXAdjustment *= rescale;
                    scaleYAdjustment *= rescale;
                }
                // Folds the adjustment into scaleMatrix, so every later matrix built from it draws
                // at the higher resolution. The canvas size grows to match, 200 becoming 400 in
                // the example.
                scaleMatrix = ImageTypeDetector.multiply(scaleMatrix, new float[][]{{scaleXAdjustment, 0, 0}, {0, scaleYAdjustment, 0}, {0, 0, 1}});
                scaleX *= scaleXAdjustment;
                scaleY *= scaleYAdjustment;
                width = Math.round(width * scaleXAdjustment);
                height = Math.round(height * scaleYAdjustment);
            }
            }

        // Row-by-row copy of the CTM, used to work out where the image lands on the page.
        final float[][] baseRotation = new float[][]{{state.CTM[0][0], state.CTM[0][1], state.CTM[0][2]}, {state.CTM[1][0], state.CTM[1][1], state.CTM[1][2]}, {state.CTM[2][0], state.CTM[2][1], state.CTM[2][2]}};


        float imageAngleMatrix[][];
        // Any rotation other than 90, 180 or 270 falls to the default, which only inverts y.
        switch (rotation) {
            case 90:
                imageAngleMatrix = new float[][]{
                        {0, scale, 0},
                        {scale, 0, 0},
                        {0, 0, scale}
                };
                break;
            case 180:
                imageAngleMatrix = new float[][]{
                        {-scale, 0, 0},
                        {0, scale, 0},
                        {0, 0, -scale}
                };
                break;
            case 270:
                imageAngleMatrix = new float[][]{
                        {0, -scale, 0},
                        {-scale, 0, 0},
                        {0, 0, -scale}
                };
                break;
            default:
                imageAngleMatrix = new float[][]{
                        {scale, 0, 0},
                        {0, -scale, 0},
                        {0, 0, scale}
                };
                break;
        }
        // CTM times rotation, feeding only the position and bounding-box sums below.
        float[][] rotationMatrix = ImageTypeDetector.multiply(baseRotation, imageAngleMatrix);



        float[][] angleMatrix;
        // The CTM maps a unit square, so dividing by the pixel count gives page units per image
        // pixel. For a CTM width of 200 and an 800-pixel image this is 0.25.
        final float scaleInverse = state.CTM[0][0] / image.getWidth();                    // x scale / invert y scale
        final float heightScale = state.CTM[1][1] / image.getHeight();
        // Same as the CTM but with each axis divided by the image size and the off-diagonal terms
        // negated.
        final float[][] baseRotationMatrix = new float[][]{
                {scaleInverse,  -state.CTM[0][1]/image.getWidth(), state.CTM[0][2]},
                {-state.CTM[1][0]/image.getHeight(), heightScale, state.CTM[1][2]},
                {state.CTM[2][0], state.CTM[2][1], state.CTM[2][2]}
        };

        // Rotation for the pixel transform. Its 90 and 270 entries carry the opposite signs to
        // imageAngleMatrix's.
        switch (rotation) {
            case 90:
                angleMatrix = new float[][]{
                        {0, -scale, 0},
                        {-scale, 0, 0},
                        {0, 0, -scale}
                };
                break;

            case 180:
                angleMatrix = new float[][]{
                        {-scale, 0, 0},
                        {0, scale, 0},
                        {0, 0, -scale}
                };
                break;

            case 270:
                angleMatrix = new float[][]{
                        {0, scale, 0},
                        {scale, 0, 0},
                        {0, 0, scale}
                };
                break;
            default:
                angleMatrix = new float[][]{
                        {scale, 0, 0},
                        {0, -scale, 0},
                        {0, 0, scale}
                };
                break;
        }
        // Per-pixel CTM times rotation. The y-flip and scale that follow give the matrix actually
        // used to redraw the pixels.
        float[][] tempMat = ImageTypeDetector.multiply(baseRotationMatrix, angleMatrix);

        //Step C: Y-flip
        tempMat = ImageTypeDetector.multiply(tempMat, new float[][]{{1, 0, 0}, {0, -1, 0}, {0, 0, 1}});

        //Step D: Scale
        angleMatrix = ImageTypeDetector.multiply(tempMat, scaleMatrix);
        // Rotation and scale without the CTM. It is later applied to the clip shape to bring that
        // shape into image space.
        final float[][] overlayImageMatrix = ImageTypeDetector.multiply(imageAngleMatrix, scaleMatrix);
        // The rows hold the image's two edge vectors on the page, and the bottom row its origin.
        float[][] unclippedOverlayImageMatrix = ImageTypeDetector.multiply(rotationMatrix, scaleMatrix);

        // Negative edge components move newX/newY to the bounding box's minimum corner, and
        // positive ones grow rotateUp. For an unrotated CTM of 200 by 100 at (50,60), newX is 50,
        // newY is 60 - 100 = -40, and both rotateUp values are 0.
        float rotateUpX = 0;
        float rotateUpY = 0;
        double newX = unclippedOverlayImageMatrix[2][0];
        double newY = unclippedOverlayImageMatrix[2][1];
        if (unclippedOverlayImageMatrix[0][0] < 0) {
            rotateUpX = 0 - unclippedOverlayImageMatrix[0][0];
            newX += unclippedOverlayImageMatrix[0][0];
        }
        if (unclippedOverlayImageMatrix[1][0] > 0) {
            rotateUpX += unclippedOverlayImageMatrix[1][0];
        } else {
            newX += unclippedOverlayImageMatrix[1][0];
        }
        if (unclippedOverlayImageMatrix[0][1] < 0) {
            rotateUpY = 0 - unclippedOverlayImageMatrix[0][1];
            newY += unclippedOverlayImageMatrix[0][1];
        }
        if (unclippedOverlayImageMatrix[1][1] > 0) {
            rotateUpY += unclippedOverlayImageMatrix[1][1];
        } else {
            newY += unclippedOverlayImageMatrix[1][1];
        }


        //Step E2: shift the transformed image into positive space
        angleMatrix[2][0] = rotateUpX;
        // Overwrites the translation the multiplications produced, so the redrawn image starts at
        // the canvas origin instead of its page position.
        angleMatrix[2][1] = rotateUpY;

        // A positive x scale, a y scale below 1 and an image at most one pixel high together skip
        // all redrawing and clipping. Only the transparency test below then applies.
        boolean notAVerticalLine = !(angleMatrix[0][0] > 0 && angleMatrix[1][1] < 1 && image.getHeight() <= 1);

        // Step F: Apply the calculated scale and rotation
        if (notAVerticalLine) {
            // On-page pixels per source pixel on each axis: the length of the CTM's axis vector
            // times the scales, divided by the pixel count. In the 800x400 example both are 0.25.
            float yScale = (float) Math.sqrt(state.CTM[1][0] * state.CTM[1][0] + state.CTM[1][1] * state.CTM[1][1]) * scale * scaleY / image.getHeight();
            float xScale = (float) Math.sqrt(state.CTM[0][0] * state.CTM[0][0] + state.CTM[0][1] * state.CTM[0][1]) * scale * scaleX / image.getWidth();

            try {

                //axes swapped at the image's own size, so a vertical flip is enough
                if (state.CTM[0][0] == 0 && state.CTM[1][1] == 0 && Math.abs(state.CTM[0][1] - image.getWidth()) < 1 && Math.abs(state.CTM[1][0] - image.getHeight()) < 1) {
                    final BufferedImage before = image;
                    final AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
                    // Mirroring y sends rows to negative coordinates, and translating by the
                    // height brings them back into 0 to height.
                    transform.translate(0, -before.getHeight(null));

                    final AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                    // A null destination lets the op create a suitably sized image.
                    image = op.filter(before, null);
                }else if (xScale < 0.5f || yScale < 0.5f) {  //image needs rescaling as far too large for size required

                    // Shrinks the source to its final pixel size first: 0.25 of 800x400 gives
                    // 200x100.
                    final int imageWidth = Math.round(xScale * image.getWidth());
                    final int imageHeight = Math.round(yScale * image.getHeight());

                    image = ImageScaler.scale(image, imageWidth, imageHeight);

                    // Transform the image to its appropriate position and orientation
                    AffineTransform transform = new AffineTransform(angleMatrix[0][0], angleMatrix[0][1], angleMatrix[1][0], angleMatrix[1][1], angleMatrix[2][0], angleMatrix[2][1]);
                    // angleMatrix already includes the shrink factor, so the transform is
                    // pre-scaled by its inverse (4 in the example) to avoid shrinking twice.
                    transform.scale(1 / xScale, 1 / yScale);

                    // The output canvases are int ARGB, and later steps read the pixels as an int
                    // buffer.
                    image = ImageTypeDetector.copyToArgb(image);

                    //flips
                    if ((angleMatrix[0][0] == 0 && angleMatrix[1][1] == 0) || (angleMatrix[0][1] == 0 && angleMatrix[1][0] == 0)) {
                        final AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        image = op.filter(image, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
                    } else {
                        // For any other angle the image is painted as a texture through the
                        // transform. Bilinear interpolation and antialiasing soften the slanted
                        // edges.
                        final BufferedImage finalImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        final AffineTransform transform2 = transform;
                        final BufferedImage rotatedImage = image;
                        final Graphics2D g2 = finalImage.createGraphics();
                        g2.transform(transform2);
                        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setPaint(new java.awt.TexturePaint(rotatedImage,
                                new java.awt.geom.Rectangle2D.Double(0, 0, rotatedImage.getWidth(), rotatedImage.getHeight())));
                        // The fill covers the image's own rectangle in untransformed space, so
                        // exactly one copy of the texture is drawn.
                        g2.fillRect(0, 0, rotatedImage.getWidth(), rotatedImage.getHeight());
                        image = finalImage;
                    }
                } else { //image size is good so just rotate
                    // Scale factors of at least 0.5 on both axes skip the pre-shrink and transform
                    // in one pass with the configured interpolation.
                    image = ImageTypeDetector.copyToArgb(image);
                    AffineTransform transform = new AffineTransform(angleMatrix[0][0], angleMatrix[0][1], angleMatrix[1][0], angleMatrix[1][1], angleMatrix[2][0], angleMatrix[2][1]);
                    // Draws into a width by height ARGB canvas. Any pixels left uncovered stay
                    // fully transparent.
                    image = new AffineTransformOp(transform, org.jpedal.settings.ImageSettings.interpolationType).filter(image, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
                }
            } catch (Exception e) {
                //log and continue with the image as it is
                LogWriter.writeLog("[Exception] " + e + " Attempting to scale image " + imageName);
            }

            //work out clipping box
            final Area currentClip = state.getClippingShape();

            // Apply clipping to the image if clip is true
            if (clip) {
                // Clip requested but no clip area: the image is returned as is, still flagged as
                // needing alpha.
                if (currentClip != null) {
                    // Negating the bounding-box corner moves the page-space clip so that its
                    // origin lines up with the image's top-left pixel.
                    final double x = -newX;
                    final double y = -newY;
                    final AffineTransform translation = new AffineTransform(new double[]{
                            overlayImageMatrix[0][0], overlayImageMatrix[0][1], overlayImageMatrix[1][0], overlayImageMatrix[1][1], x, y});

                    // Works on a copy, so the graphics state's clip shape is left unchanged.
                    final Area clippedShape = (Area) currentClip.clone();
                    clippedShape.transform(translation);


                    final int imageWidth = image.getWidth();
                    final int imageHeight = image.getHeight();
                    // CLIPRECT is entire area inverted
                    final Area CLIPRECT = new Area(new Rectangle(0, 0, imageWidth, imageHeight));
                    // The XOR leaves the parts of the image rectangle outside the clip. Any part
                    // of the clip beyond the rectangle lies off the image.
                    CLIPRECT.exclusiveOr(clippedShape); //overlap keep and non overlap, do not

                    final BufferedImage argb = ImageTypeDetector.copyToArgb(image);
                    // Keeps each pixel's alpha from before clearing, which applyAlphaMask compares
                    // against.
                    final int[] imageData = new int[imageWidth * imageHeight];
                    System.arraycopy(((DataBufferInt) argb.getRaster().getDataBuffer()).getData(), 0, imageData,
                            0, imageWidth * imageHeight);
                    Graphics2D g2 = argb.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Clear makes the filled pixels fully transparent. Antialiasing leaves edge
                    // pixels only partly cleared.
                    g2.setComposite(AlphaComposite.Clear);
                    g2.fill(CLIPRECT);
                    g2.dispose();
                    applyAlphaMask(argb, imageData);

                    return new ImageResult(argb, true);
                }
                return new ImageResult(image, true);
            }

            //if no clip area, no alpha mask required
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            final double x = -newX;
            final double y = -newY;
            float[][] mat2 = overlayImageMatrix;

            BufferedImage mask = null;
            if (currentClip != null) {
                final AffineTransform translation = new AffineTransform(new double[]{
                        mat2[0][0], mat2[0][1], mat2[1][0], mat2[1][1], x, y});

                final Area clippedShape = (Area) currentClip.clone();
                clippedShape.transform(translation);

                // The mask has the image's dimensions, so both scanners can pair mask and image
                // pixels by the same index.
                mask = new BufferedImage(imageWidth, imageHeight,
                        isOpenJdk8 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_BYTE_GRAY);
                final Graphics2D g2 = mask.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // on OpenJDK 1.8 the mask stays ARGB with the default composite
                if (!isOpenJdk8) {
                    // Writes the fill's coverage alpha straight into the gray byte. On OpenJDK 1.8
                    // the ARGB mask keeps coverage in its own alpha byte instead.
                    g2.setComposite(alphaExtractComposite);
                }
                g2.fill(clippedShape);
                g2.dispose();
            }

            // Null tells the caller that no visible pixel lies inside the clip. With no clip area
            // the mask stays null and the whole image is tested.
            if (isDisjointFrom(image, mask)) {
                return null;
            }

            // Alpha is needed when any pixel under the mask, or any pixel at all with no mask, is
            // less than fully opaque.
            return new ImageResult(image, hasPartialOverlap(image, mask));
        }

        // No clip: treat all pixels as visible (like doClip)
        if (isDisjointFrom(image, (BufferedImage) null)) {
            return null;
        }
        return new ImageResult(image, true);
    }

    /**
     * Returns one shared context for any colour models. It can be shared because compose keeps all
     * its working data in locals.
     */
    private static final Composite alphaExtractComposite = new Composite() {
        @Override
        public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
            return alphaExtractContext;
        }
    };

    private static final CompositeContext alphaExtractContext = new CompositeContext() {

        @Override
        public void dispose() {
        }

        @Override
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            // Works one row at a time. The source raster must hold packed int pixels and the
            // destination single bytes.
            final int width = dstIn.getWidth(), height = dstIn.getHeight();
            final int[] pixelSrc = new int[width];
            final byte[] pixelDst = new byte[width];
            for (int y = 0; y < height; y++) {
                src.getDataElements(0, y, width, 1, pixelSrc);
                for (int x = 0; x < width; x++) {
                    // The top 8 bits of an ARGB int are its alpha, so 0x80FF0000 becomes 128.
                    // dstIn is never read, so earlier mask contents are overwritten.
                    pixelDst[x] = (byte) (pixelSrc[x] >>> 24);
                }
                dstOut.setDataElements(0, y, width, 1, pixelDst);
            }
        }
    };


    /**
     * Returns true if no visible pixel of dest lies under the set pixels of source,
     * or, when source is null, if dest is fully transparent.
     * Only ARGB images are checked; any other type is never disjoint.
     */
    private static boolean isDisjointFrom(BufferedImage dest, BufferedImage source) {

        // The pixel scans cast to an int buffer, so any other image type is reported as visible.
        if (dest.getType() != BufferedImage.TYPE_INT_ARGB) {
            return false;
        }

        // Indexes the image's backing array directly and pairs it with mask pixels by the same
        // index. This relies on mask and image having equal size.
        final int[] imageData = ((DataBufferInt) dest.getRaster().getDataBuffer()).getData();

        if (source != null) {

            // Must match the mask type chosen at creation in transformImage.
            if (isOpenJdk8) {
                final int[] pixelMap = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < pixelMap.length; i++) {
                    if ((pixelMap[i] >>> 24 != 0) && (imageData[i] >>> 24 != 0)) {
                        return false;
                    }
                }
            } else {
                final byte[] imageArgb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < imageArgb.length; i++) {
                    // Java bytes are signed, so coverage is tested against zero, not with
                    // greater-than.
                    if ((imageArgb[i] != 0) && (imageData[i] >>> 24 != 0)) {
                        return false;
                    }
                }
            }

        }else {
            for (int i : imageData) {
                if (i >>> 24 != 0) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Returns true when some pixel under the mask's covered area (or any pixel when the mask is
     * null) has alpha below 255. Non-ARGB images return false.
     */
    private static boolean hasPartialOverlap(BufferedImage dest, BufferedImage source) {

        if (dest.getType() != BufferedImage.TYPE_INT_ARGB) {
            return false;
        }

        final int[] dataBufferDest = ((DataBufferInt) dest.getRaster().getDataBuffer()).getData();

        if (source != null) {

            if (isOpenJdk8) {
                final int[] dataBufferSource = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dataBufferSource.length; i++) {
                    if ((dataBufferSource[i] >>> 24 != 0)) {
                        // A single pixel at alpha 254 is enough to require the alpha channel.
                        if (dataBufferDest[i] >>> 24 != 255) {
                            return true;
                        }
                    }
                }
            } else {
                final byte[] dataBufferSource = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dataBufferSource.length; i++) {
                    if ((dataBufferSource[i] != 0)) {
                        if (dataBufferDest[i] >>> 24 != 255) {
                            return true;
                        }
                    }
                }
            }

        }else {
            for (int i : dataBufferDest) {
                if (i >>> 24 != 255) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Source holds the pixels of the image as they were before clipping.
     * Partly transparent pixels whose alpha differs from the source lie on the
     * clip edge and get their alpha doubled (up to 255).
     */
    private static void applyAlphaMask(BufferedImage image, int[] source) {
        final int[] imageArgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < imageArgb.length; i++) {
            final int pixel = imageArgb[i];
            int alpha = pixel >>> 24;
            // Fully cleared (0) and untouched opaque (255) pixels are skipped.
            if ((alpha > 0) && (alpha < 255)) {       // boundary
                int maskAlpha = source[i] >>> 24;
                // Alpha unchanged by the clear means the pixel was already translucent in the
                // source.
                if (maskAlpha == alpha) {             // inside
                    continue;
                }
                // Doubling firms up partly cleared edge pixels: 100 becomes 200, and 200 is capped
                // at 255.
                alpha = Math.min(alpha << 1, 255);
                // Shifting left then unsigned right by 8 drops the old alpha byte and keeps RGB.
                // The new alpha is then put back in the top byte.
                imageArgb[i] = pixel << 8 >>> 8 | alpha << 24;    // exterior hard boundary
            }
        }
    }

    /**
     * Euclidean distance between two points, used for the on-page edge lengths.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float deltaX = x2 - x1;
        float deltaY = y2 - y1;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }
}
