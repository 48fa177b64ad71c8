/*
 * Applies a PDF current transformation matrix to a decoded image and works out where the result is
 * placed. The constructor does all the work. It scales the matrix down by the image size and snaps
 * near-one entries to one. applyTransform then resamples the image unless the matrix is
 * identity-like or scales too far. Placement offsets and size come from the raw matrix. The
 * getters only report those results.
 */
package org.jpedal.imaging;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.jpedal.objects.GraphicsState;
import org.jpedal.display.RenderSettings;
import org.jpedal.utils.LogWriter;

/**
 *
 * Takes the PDF shear matrix and uses it to create a new BufferedImage
 *
 */
public final class ImageTransformer
{
    private BufferedImage image;

    /**
     * The CTM divided by the image's pixel size, with off-diagonals negated and translation
     * copied; for a 100x50 image drawn with CTM scale 200 by 100, both diagonal entries become 2.
     */
    private final float[][] matrix;

    /**
     * The same array object as the graphics state's CTM; it is only read here.
     */
    private final float[][] sourceMatrix;

    private int offsetX;

    private int offsetY;

    private int width;

    private int height;

    /**
     *
     * @param currentGraphicsState 	- graphics state holding the PDF shear matrix
     * @param image 				- BufferedImage to be transformed
     */
    public ImageTransformer(final GraphicsState currentGraphicsState, final BufferedImage image)
    {
        this.image=image;

        final int iw=image.getWidth(),ih=image.getHeight();

        this.sourceMatrix = currentGraphicsState.CTM;

        /* puts matrix into AffineTransform format */
        this.matrix = new float[3][3];

        this.matrix[0][0] = sourceMatrix[0][0]/iw;
        this.matrix[0][1] = -(sourceMatrix[0][1]/iw);
        this.matrix[1][0] = -(sourceMatrix[1][0]/ih);
        this.matrix[1][1] = sourceMatrix[1][1]/ih;
        this.matrix[2][0] = sourceMatrix[2][0];
        this.matrix[2][1] = sourceMatrix[2][1];
        this.matrix[2][2] = 1.0f;

        /* remove artifacts in matrix */
        for (int x=0;x<3;x++) {
            for (int y=0;y<3;y++) {
                // Values strictly between 0.99 and 1 become 1, so 0.995 counts as unit scale and
                // the identity check in applyTransform can skip resampling.
                if((this.matrix[y][x] > 0.99) & (this.matrix[y][x] <1)) {
                    this.matrix[y][x] = 1.0f;
                }
            }
        }

        // Resampling needs only matrix and the image, so it runs before the offsets, which use
        // only sourceMatrix.
        applyTransform(iw,ih);

        // Without rotation or shear the offset is the translation and the size is the scale
        // magnitude; CTM scales -200 and 100 at (50,60) give 200x100, then the flip below moves
        // offsetX to -150.
        if (this.sourceMatrix[1][0]==0 && this.sourceMatrix[0][1]==0)
        {
            offsetX = (int) this.sourceMatrix[2][0];
            offsetY = (int) this.sourceMatrix[2][1];
            width  = (int) this.sourceMatrix[0][0];
            height = (int) this.sourceMatrix[1][1];
            if(width<0)
                width=-width;
            if(height<0)
                height=-height;

        }
        else
        {
            // When rotated, each size is the length of a matrix row; rows (0,100) and (-50,0) give
            // width 100 and height 50.
            width  = (int) Math.sqrt(this.sourceMatrix[0][0]*this.sourceMatrix[0][0]+this.sourceMatrix[0][1]*this.sourceMatrix[0][1]);
            height = (int) Math.sqrt(this.sourceMatrix[1][1]*this.sourceMatrix[1][1]+this.sourceMatrix[1][0]*this.sourceMatrix[1][0]);

            /**
             *  offest is increased by difference when rotated
             */
            if((this.sourceMatrix[1][0] > 0) & (this.sourceMatrix[0][1] < 0))
            {

                // Here sourceMatrix[0][1] is negative, so offsetY moves down by it; with
                // translation y 300 and [0][1] -100, offsetY is 200.
                offsetX = (int) this.sourceMatrix[2][0];
                offsetY = (int) (this.sourceMatrix[2][1]+this.sourceMatrix[0][1]);
            }
            else if((this.sourceMatrix[1][0] < 0) & (this.sourceMatrix[0][1] > 0))
            {

                offsetX = (int) (this.sourceMatrix[2][0]+this.sourceMatrix[1][0]);
                offsetY = (int) this.sourceMatrix[2][1];
            }
            else
            {
                if (this.sourceMatrix[1][0] > 0) {
                    final int rat = (this.sourceMatrix[0][1] > 0) ? 1 : (this.sourceMatrix[0][1] == 0) ? 0 : -1;
                }

                offsetX = (int) this.sourceMatrix[2][0];
                offsetY = (int) this.sourceMatrix[2][1];
            }
        }

        //flip if necessary
        if (this.sourceMatrix[1][1]<0)
            offsetY -= height;

        // A negative scale draws leftwards from the translation, so the left edge is one width
        // further left.
        if (this.sourceMatrix[0][0]<0)
            offsetX -= width;
    }

    /**
     * transforms BufferedImage using an AffineTransformOp. If any scaling factor
     * 	is larger than 5 the original BufferedImage is left untransformed
     *
     * @param imageHeight - height of BufferedImage
     * @param imageWidth - width of BufferedImage
     */
    private void applyTransform(final int imageWidth, final int imageHeight)
    {
        // Translation is ignored here, so a matrix of unit scale with no rotation skips resampling
        // and keeps the original image.
        if(matrix[0][0]!=1.0 || matrix[1][1]!=1.0 || matrix[0][1]!=0.0 || matrix[1][0]!=0.0){
            /*
             * build transform from matrix
             */
            final AffineTransform affine = ImageTypeDetector.createTransform(this.matrix);

            /*
             * work out bounding box so that correct size if calculated when transform applied
             */
            final Area area = new Area(new Rectangle(0, 0, imageWidth, imageHeight));
            // The transformed rectangle's bounds give the output size, and their minimum corner is
            // negated into af so output starts at pixel (0,0).
            area.transform(affine);

            final double tempOffsetY = area.getBounds2D().getY();
            final double tempOffsetX = area.getBounds2D().getX();

            float a,b,c,d;

            a=matrix[0][0];
            b=matrix[0][1];
            c=matrix[1][0];
            d=matrix[1][1];

            // AffineTransform takes m00, m10, m01, m11, so passing a, c, b, d puts matrix rows
            // into transform columns.
            final AffineTransform af = new AffineTransform(a,c,b,d,-tempOffsetX,-tempOffsetY);

            if(a<0)
                a=-a;
            if(b<0)
                b=-b;
            if(c<0)
                c=-c;
            if(d<0)
                d=-d;

            // Any coefficient above 5 in magnitude returns with the image untouched; a
            // 10-pixel-wide image drawn 100 units wide gives 10 and is skipped, while the
            // constructor still sets width and offsets from the CTM.
            if ((a>5)|(b>5)|(c>5)|(d>5)) {
                return;

            }

            AffineTransformOp affineTransform;
            boolean colorBand=true;

            // For images under 2 pixels in either direction, a uniform single row gets
            // AffineTransformOp with null hints, which is nearest-neighbour; otherwise it uses the
            // configured interpolation.
            if(imageWidth<2 || imageHeight<2){

                if(imageHeight==1){ //check if image is just one color

                    final Raster r=image.getRaster();
                    final int bands=r.getNumBands();

                    final int w=r.getWidth();
                    final int[] data=new int[w*bands+1];
                    r.getPixels(0,0,w,1,data);
                    for(int band=0;band<bands;band++){
                        final int bandValue=data[0];
                        for(int x=1;x<w;x++){
                            if( data[x*band]!=bandValue){
                                colorBand=false;
                                x=w;
                                band=bands;
                            }
                        }
                    }

                }

                if (colorBand){
                    affineTransform = new AffineTransformOp(af, null);

                }else
                    affineTransform = new AffineTransformOp(af, RenderSettings.imageInterpolation);
            }else {
                //flip horizontally
                if(sourceMatrix[0][0]==0 && sourceMatrix[1][1]==0 && sourceMatrix[0][1]>0 &&
                        sourceMatrix[1][0]<0){
                    af.scale(-1,1);
                    af.translate(-image.getWidth(),0);
                }

                affineTransform = new AffineTransformOp(af, RenderSettings.imageInterpolation);
            }

            // Only rotated or sheared images pass through toCompatibleImage before filtering.
            if (sourceMatrix[1][0]!=0 || sourceMatrix[0][1]!=0){

                    image= ImageTypeDetector.toCompatibleImage(image);

                }

            /*
         * transform the image
		 */

            final AffineTransformOp currentOp = affineTransform;

            final Area invertedArea = area;
            // Height is rounded up from 0.3 past a whole pixel (49.4 gives 50) while width is
            // truncated; both are kept at least 1 so BufferedImage construction cannot fail on
            // zero.
            int H = (int) (invertedArea.getBounds2D().getHeight()+0.7);
            if (H <= 0)
                H = 1;

            int W = (int) (invertedArea.getBounds2D().getWidth());

            if (W <= 0)
                W = 1;


            // Type 2 is TYPE_INT_ARGB, so areas outside the rotated source stay transparent.
            final BufferedImage destination = new BufferedImage(W, H,
                    2);


            boolean setBack=false;
            // Single-row images are never filtered and keep their original pixels; width-1 images
            // with more rows are.
            if (imageHeight>1) {

                try {
                    currentOp.filter(image, destination);
                    image = destination;


                } catch (final Exception e) {
                    LogWriter.writeLog("Exception: "+e.getMessage());
                    setBack=true;
                }
                // When the configured filter fails, nearest-neighbour is retried into a
                // destination the op creates itself; if that also fails, the image is left as it
                // was.
                if(setBack){
                try {
                    image = new AffineTransformOp(af, null).filter(image, null);
                } catch (final Exception e2) {
                    LogWriter.writeLog("Exception: "+e2.getMessage());
                }
            }
            }
        }

    }

    /**
     *
     * @return Calculated offset Y value
     */
    public final int getOffsetY()
    {
        return this.offsetY;
    }

    /**
     *
     * @return BufferedImage
     */
    public final BufferedImage getImage()
    {
        // The resampled image, or the original when resampling was skipped or both attempts
        // failed.
        return image;
    }

    /**
     *
     * @return Transformed image width
     */
    public final int getWidth()
    {
        // Taken from the CTM, not from the pixel width of getImage.
        return width;
    }

    /**
     *
     * @return Transformed image height
     */
    public final int getHeight()
    {
        return height;
    }

    /**
     *
     * @return Calculated offset X value
     */
    public final int getOffsetX()
    {
        return offsetX;
    }
}
