/*
 * Paints areas with a repeating pattern tile for Java2D. The constructor maps the corners of bbox
 * and the step vector (xSteppings, ySteppings) through the pattern matrix. That gives the tile box
 * and the repeat distance on each axis. When the box would exceed 4,000,000 pixels it shrinks the
 * matrix and records the inverse shrink in scaleMatrix. Each createContext call builds a
 * TilePaintContext, which combines the device transform with scaleMatrix, inverts it and renders
 * the tile once into an ARGB pixel array through the PatternRenderer. renderTile writes bounds,
 * offsetX, offsetY and scaleMatrix back onto this paint, and getRaster maps every device pixel
 * back into tile space, wraps it by the offsets and copies the matching tile pixel.
 */
package org.jpedal.color;

import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.Serializable;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.io.ObjectReader;
import org.jpedal.objects.PdfShape;
import org.jpedal.i.f.PdfObject;

public final class ImageTilePaint implements Serializable, PdfPaint {

    /**
     * Kept so that each TilePaintContext can re-read the pattern dictionary and render streamData
     * through renderer with reader.
     */
    private final PdfObject pdfObject;
    private final ObjectReader reader;
    private final byte[] streamData;
    private final PatternRenderer renderer;

    /**
     * Tile box in pattern space after the pattern matrix (and any memory-cap shrink); renderTile
     * replaces it with a freshly computed box of the same kind.
     */
    private Rectangle2D bounds;
        private float offsetX;  //amount we need to shift each box by
        private float offsetY;  //amount we need to shift each box by

    // inverse scale applied when the tile was shrunk to fit the memory cap
    private double[][] scaleMatrix = {
            {1, 0, 0},
            {0, 1, 0},
            {0, 0, 1},
    };


    public ImageTilePaint(final PdfObject pdfObject, final byte[] streamData, PatternRenderer renderer, ObjectReader reader) {
        this.pdfObject = pdfObject;
        this.streamData = streamData;
        this.renderer = renderer;
        this.reader = reader;

        // A missing matrix array falls back to ImageTypeDetector.createIdentity(), so later
        // transformPoint calls always have a 3x3 matrix.
        final float[][] matrix = toMatrix(pdfObject.getFloatArray(1145198201));
        final float[] bbox = pdfObject.getFloatArray(303185736);


        // Only two opposite corners are mapped, and min/abs make the box independent of flips:
        // mapped corners (10,40) and (-20,5) give x -20, y 5, width 30, height 35.
        float[] tl = ImageTypeDetector.transformPoint(matrix, bbox[0], bbox[1]);
        float[] br = ImageTypeDetector.transformPoint(matrix, bbox[2], bbox[3]);
        float boundsX = Math.min(tl[0], br[0]);
        float boundsY = Math.min(tl[1], br[1]);
        float boundsWidth = Math.abs(tl[0]-br[0]);
        float boundsHeight = Math.abs(tl[1]-br[1]);

        float xSteppings = pdfObject.getFloatNumber(591672680);
        float ySteppings = pdfObject.getFloatNumber(591672681);

        // The repeat distance per axis is the absolute gap between the mapped origin and the
        // mapped step point, so a negative or flipping matrix still yields positive offsets.
        float[] start = ImageTypeDetector.transformPoint(matrix, 0, 0);
        float[] end = ImageTypeDetector.transformPoint(matrix, xSteppings, ySteppings);

        float distX = Math.abs(start[0] - end[0]);
        float distY = Math.abs(start[1] - end[1]);

        // Rounding a sub-half-unit box gives 0, and forcing 1 keeps numelements above zero, so the
        // division in the cap branch never divides by zero.
        int width = Math.round(boundsWidth);
        if(width == 0){
            width = 1;
        }
        int height = Math.round(boundsHeight);
        if(height == 0){
            height = 1;
        }
        int numelements = width*height;
        float memCap = 4000000f;

        // The factor memCap/numelements multiplies all six matrix entries, so both axes shrink by
        // it and the area by its square: 4000x2000 = 8,000,000 gives 0.5, so the tile becomes
        // about 2000x1000 = 2,000,000.
        if(numelements > memCap){
            float scaleTransform = memCap / numelements;
            float[][] altMatrix = new float[][]{{matrix[0][0]*scaleTransform, matrix[0][1]*scaleTransform, 0},
                    {matrix[1][0]*scaleTransform, matrix[1][1]*scaleTransform, 0},
                    {matrix[2][0]*scaleTransform, matrix[2][1]*scaleTransform, 1}};
            tl = ImageTypeDetector.transformPoint(altMatrix, bbox[0], bbox[1]);
            br = ImageTypeDetector.transformPoint(altMatrix, bbox[2], bbox[3]);
            boundsX = Math.min(tl[0], br[0]);
            boundsY = Math.min(tl[1], br[1]);
            boundsWidth = Math.abs(tl[0]-br[0]);
            boundsHeight = Math.abs(tl[1]-br[1]);

            xSteppings = pdfObject.getFloatNumber(591672680);
            ySteppings = pdfObject.getFloatNumber(591672681);

            start = ImageTypeDetector.transformPoint(altMatrix, 0, 0);
            end = ImageTypeDetector.transformPoint(altMatrix, xSteppings, ySteppings);

            distX = Math.abs(start[0] - end[0]);
            distY = Math.abs(start[1] - end[1]);

            // The diagonal holds the reciprocal of the shrink, e.g. 0.5 gives 2, so
            // TilePaintContext multiplies it into the device transform and the smaller tile is
            // drawn back at full size.
            scaleMatrix = new double[][]{
                    {1 / scaleTransform, 0, 0},
                    {0, 1 / scaleTransform, 0},
                    {0, 0, 1},
            };
        }

        this.bounds = new Rectangle2D.Float(boundsX, boundsY, boundsWidth, boundsHeight);
        this.offsetX = distX;    //amount we need to shift each box by for X
        this.offsetY = distY;
    }

    /**
     * convert flat 6 float array into a 3x3 float matrix
     */
    private static float[][] toMatrix(final float[] floats) {
        // Entries 0–3 become the linear part and entries 4 and 5 the bottom translation row, the
        // row-vector layout that transformPoint and getRaster rely on.
        return floats != null ? new float[][]{
                {floats[0], floats[1], 0},
                {floats[2], floats[3], 0},
                {floats[4], floats[5], 1},
        } : ImageTypeDetector.createIdentity();
    }

    /**
     * not interested in shapes
     */
    @Override
    public void setShape(final PdfShape m) {
    }

    /**
     * Only xform is used; the colour model, device and user bounds and hints are ignored. Each
     * call builds a new context, which renders the tile again.
     */
    @Override
    public PaintContext createContext(final ColorModel colorModel, final Rectangle deviceBounds, final Rectangle2D userBounds, final AffineTransform xform, final RenderingHints hints) {
        return new TilePaintContext(xform, bounds, scaleMatrix);
    }

    /**
     * Defaulting methods
     */
    @Override
    public boolean isUniformColor() {
        // Colour varies per pixel with the tile, so no single colour can stand in for this paint.
        return false;
    }

    @Override
    public boolean isPattern() {
        return true;
    }

    @Override
    public int getRGB() {
        // There is no single colour to report, so 0 is returned.
        return 0;
    }

    @Override
    public int getTransparency() {
        // Pixels outside the tile box, or in the gap between repeats, are written as 0, which is
        // fully transparent ARGB.
        return Transparency.TRANSLUCENT;
    }

    /**
     * Ignored; tile size comes from the transform given to createContext and from the pattern
     * matrix.
     */
    @Override
    public void setScaling(final float[][] shape) {
    }


    /**
     * Renders the tile once in its constructor, then serves any number of rasters from that pixel
     * array without redrawing.
     */
    final class TilePaintContext implements PaintContext {

        /** rendered tile pixels */
        private final int[] pixels;

        /** need to pre-calc inverse matrix to adjust for scale and translation */
        private final double[][] inverse;


        /**
         * Tile box copied from the bounds passed in; getRaster wraps coordinates relative to
         * originX/originY and treats anything at or beyond tileWidth/tileHeight as gap.
         */
        private final double tileWidth;
        private final double tileHeight;
        private final double originX;
        private final double originY;

        /** tile might need scaling down because it's total dimensions were too high or too low */
        private double scaleX;
        private double scaleY;
        /**
         * Size of the pixels array, read row-major as pixels[y * pixelW + x].
         */
        private int pixelW;
        private int pixelH;

        /**
         * Create a PaintContext and render the tile.
         */
        TilePaintContext(final AffineTransform transform, final Rectangle2D bounds, double[][] ancestorsScale) {
            //xform matrix multiplied with ancestor transforms scale
            double[][] matNoTransform = ImageTypeDetector.multiply(new double[][]{
                    {transform.getScaleX(), transform.getShearX(), 0},
                    {transform.getShearY(), transform.getScaleY(), 0},
                    {transform.getTranslateX(), transform.getTranslateY(), 1},
                    }, ancestorsScale);

            //inverse of the above
            double d = matNoTransform[2][0] * matNoTransform[0][1] * matNoTransform[1][2] - matNoTransform[2][0] * matNoTransform[0][2] * matNoTransform[1][1] - matNoTransform[1][0] * matNoTransform[0][1] * matNoTransform[2][2] + matNoTransform[1][0] * matNoTransform[0][2] * matNoTransform[2][1] + matNoTransform[0][0] * matNoTransform[1][1] * matNoTransform[2][2] - matNoTransform[0][0] * matNoTransform[1][2] * matNoTransform[2][1];
            // The inverse is the adjugate divided by the determinant d. A singular transform, such
            // as a zero scale, makes d zero, so these divisions give infinite or NaN entries.
            double n00 = (matNoTransform[1][1] * matNoTransform[2][2] - matNoTransform[1][2] * matNoTransform[2][1]) / d;
            double n01 = -(matNoTransform[0][1] * matNoTransform[2][2] - matNoTransform[0][2] * matNoTransform[2][1]) / d;
            double n02 = (matNoTransform[0][1] * matNoTransform[1][2] - matNoTransform[0][2] * matNoTransform[1][1]) / d;
            double n10 = -(-matNoTransform[2][0] * matNoTransform[1][2] + matNoTransform[1][0] * matNoTransform[2][2]) / d;
            double n11 = (-matNoTransform[2][0] * matNoTransform[0][2] + matNoTransform[0][0] * matNoTransform[2][2]) / d;
            double n12 = -(-matNoTransform[1][0] * matNoTransform[0][2] + matNoTransform[0][0] * matNoTransform[1][2]) / d;
            double n20 = (-matNoTransform[2][0] * matNoTransform[1][1] + matNoTransform[1][0] * matNoTransform[2][1]) / d;
            double n21 = -(-matNoTransform[2][0] * matNoTransform[0][1] + matNoTransform[0][0] * matNoTransform[2][1]) / d;
            double n22 = (-matNoTransform[1][0] * matNoTransform[0][1] + matNoTransform[0][0] * matNoTransform[1][1]) / d;
            this.inverse = new double[3][3];
            this.inverse[0][0] = n00;
            this.inverse[0][1] = n01;
            this.inverse[0][2] = n02;
            this.inverse[1][0] = n10;
            this.inverse[1][1] = n11;
            this.inverse[1][2] = n12;
            this.inverse[2][0] = n20;
            this.inverse[2][1] = n21;
            this.inverse[2][2] = n22;

            this.originX = bounds.getMinX();
            this.originY = bounds.getMinY();
            this.tileWidth = bounds.getWidth();
            this.tileHeight = bounds.getHeight();

            // Only the diagonal gives the tile's pixels per unit, so shear and rotation do not
            // change the raster size; scale 2 on a 50-unit tile gives pixelW 100.
            this.scaleX = Math.abs(matNoTransform[0][0]);
            this.scaleY = Math.abs(matNoTransform[1][1]);

            this.pixelW = (int) (scaleX * tileWidth);
            this.pixelH = (int) (scaleY * tileHeight);

            //keep the tile raster size between 2 and 10000 pixels
            if (pixelW < 2 || pixelH < 2 || pixelW > 10000 || pixelH >10000) {
                //if the raw tile is too large, scale the paint tile down to at most 10000 pixels
                scaleX = pixelW > 10000 ? scaleX / ( pixelW / 10000f ) : scaleX;
                // E.g. pixelW 25000 divides scaleX by 2.5, so scaleX * tileWidth lands at 10000.
                scaleY = pixelH > 10000 ? scaleY / ( pixelH / 10000f ) : scaleY;
                //if the raw tile is too small, use a scale of 1
                scaleX = pixelW < 2 ? 1 : scaleX;
                scaleY = pixelH < 2 ? 1 : scaleY;
                //clamp the raster size to at most 10000, or 2 for tiny tiles
                pixelW = (int) ( tileWidth  > 2 ? Math.min(scaleX * tileWidth, 10000) : 2);
                // A box at most 2 units wide gets a fixed 2 pixels; otherwise the side is the
                // rescaled width truncated and capped, e.g. tileWidth 3 at scale 1 gives 3.
                pixelH = (int) ( tileHeight > 2 ? Math.min(scaleY * tileHeight, 10000) : 2);
            }

            // renderTile also updates offsetX and offsetY on the enclosing paint, and getRaster
            // reads them from there, so the offsets it stores are the ones used for wrapping.
            this.pixels = renderTile(pixelW, pixelH, renderer, reader, pdfObject, streamData);

        }


        /**
         * render the pattern content into a raster of the given size
         */
        private int[] renderTile(
                int raw_TILE_WIDTH, int raw_TILE_HEIGHT,
                PatternRenderer renderer,
                ObjectReader reader,
                PdfObject pdfObject,
                byte[] streamData
        ) {
            // Repeats the constructor's derivation, but here the shrunk matrix replaces matrix, so
            // the drawing matrix carries the same memory-cap shrink as bounds and scaleMatrix.
            float[][] matrix = toMatrix(pdfObject.getFloatArray(1145198201));
            final float[] bbox = pdfObject.getFloatArray(303185736);
            float[] tl = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, bbox[0], bbox[1]);
            float[] br = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, bbox[2], bbox[3]);
            float boundsX = Math.min(tl[0], br[0]);
            float boundsY = Math.min(tl[1], br[1]);
            float boundsWidth = Math.abs(tl[0]-br[0]);
            float boundsHeight = Math.abs(tl[1]-br[1]);


            float xSteppings = pdfObject.getFloatNumber(591672680);
            float ySteppings = pdfObject.getFloatNumber(591672681);

            float[] start = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, 0, 0);
            float[] end = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, xSteppings, ySteppings);

            float distX = Math.abs(start[0] - end[0]);
            float distY = Math.abs(start[1] - end[1]);

            int width = Math.round(boundsWidth);
            if(width == 0){
                width = 1;
            }
            int height = Math.round(boundsHeight);
            if(height == 0){
                height = 1;
            }
            int numelements = width*height;
            float memCap = 4000000f;

            if(numelements > memCap){
                float scaleTransform = memCap / numelements;
                matrix = new float[][]{{matrix[0][0]*scaleTransform, matrix[0][1]*scaleTransform, 0},
                        {matrix[1][0]*scaleTransform, matrix[1][1]*scaleTransform, 0},
                        {matrix[2][0]*scaleTransform, matrix[2][1]*scaleTransform, 1}};
                tl = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, bbox[0], bbox[1]);
                br = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, bbox[2], bbox[3]);
                boundsX = Math.min(tl[0], br[0]);
                boundsY = Math.min(tl[1], br[1]);
                boundsWidth = Math.abs(tl[0]-br[0]);
                boundsHeight = Math.abs(tl[1]-br[1]);

                xSteppings = pdfObject.getFloatNumber(591672680);
                ySteppings = pdfObject.getFloatNumber(591672681);

                start = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, 0, 0);
                end = com.fenrevia.image.heic.encoder.ImageTypeDetector.transformPoint(matrix, xSteppings, ySteppings);

                distX = Math.abs(start[0] - end[0]);
                distY = Math.abs(start[1] - end[1]);

                scaleMatrix = new double[][]{
                        {1 / scaleTransform, 0, 0},
                        {0, 1 / scaleTransform, 0},
                        {0, 0, 1},
                };
            }

            // A new TYPE_INT_ARGB image starts all zero, so any area the pattern does not paint
            // stays transparent.
            final BufferedImage bufImg = new BufferedImage(raw_TILE_WIDTH, raw_TILE_HEIGHT, BufferedImage.TYPE_INT_ARGB);

            // Copying the matrix and subtracting boundsX/boundsY from its translation moves the
            // tile box to start at (0,0): translation (100,50) with box origin (100,50) becomes
            // (0,0).
            float[][] renderMatrix = new float[3][3];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(matrix[i], 0, renderMatrix[i], 0, 3);
            }
            renderMatrix[2][0] = matrix[2][0] - boundsX;
            renderMatrix[2][1] = matrix[2][1] - boundsY;

            // The interpolation choice below depends on whether the created display reports an
            // image.
            PatternDisplay mcm = renderer.createDisplay(pdfObject, renderMatrix, streamData, reader);
            final Graphics2D tileGraphics = bufImg.createGraphics();
            // if tile is an image apply bicubic to reduce aliasing
            if (mcm.getImage() != null) {
                tileGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            } else {
                tileGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }

            //scale the tile to the raster size
            tileGraphics.scale(raw_TILE_WIDTH/boundsWidth, raw_TILE_HEIGHT/boundsHeight);
            // With the scale set above, a 100-unit box drawn into a 200-pixel raster is enlarged
            // by 2, so the box fills the raster exactly.
            mcm.paint(tileGraphics);
            // The display is released right after painting; only the pixel array outlives this
            // method.
            mcm.release(null, null);

            bounds = new Rectangle2D.Float(boundsX, boundsY, boundsWidth, boundsHeight);
            offsetX = distX;
            offsetY = distY;

            // getData returns the buffer's backing array, so the tile pixels are kept without a
            // copy.
            return ( (DataBufferInt) bufImg.getRaster().getDataBuffer() ).getData();
        }

        /**
         * Builds a fresh w x h ARGB image for the requested device rectangle and fills it one
         * pixel at a time, starting at device point (x, y).
         */
        @Override
        public Raster getRaster(final int x, final int y, final int w, final int h) {
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final int[] tile_dataAsInt = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

            int outputPos = 0;
            double[] mat = new double[2];

            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++, outputPos++) {

                    mat[0] = x + i;
                    mat[1] = y + j;

                    final double[][] mat1 = inverse;
                    final double[] mat2 = mat;

                    // Row-vector convention: the device point is multiplied by the inverse with
                    // the translation taken from row 2, matching how matNoTransform was laid out.
                    double x2 = mat2[0] * mat1[0][0] + mat2[1] * mat1[1][0] + mat1[2][0];
                    double y2 = mat2[0] * mat1[0][1] + mat2[1] * mat1[1][1] + mat1[2][1];
                    mat[0] = x2;
                    mat[1] = y2;

                    /*
                     * grab the tile and get remainders for x and y
                     */
                    double relX = mat[0] - originX;
                    double relY = mat[1] - originY;

                    // Java's % keeps the sign of the dividend, so negative positions are shifted
                    // up by one offset: offsetX 20 and relX -5 give -5, then 15. A zero offset
                    // gives NaN, which fails every test below and leaves the pixel transparent.
                    double rx = (relX % offsetX);
                    double ry = (relY % offsetY);

                    if (relY<0) {
                        ry = offsetY + ry;
                    }
                    if (relX<0) {
                        rx = offsetX + rx;
                    }

                    int colorARGB =0;
                    // Positions that wrap into the gap between the tile box and the next repeat
                    // stay 0: with tileWidth 15 and offsetX 20, rx 17 is transparent.
                    if(rx>=0 && ry>=0 && rx<tileWidth && ry<tileHeight){

                        // Pattern units are turned into raster pixels with the same scale used to
                        // size the raster: rx 7.5 at scaleX 2 reads column 15.
                        int tilePixelX =(int) (rx * scaleX);
                        int tilePixelY =(int) (ry * scaleY);


                        // Truncation can reach one past the raster: tileWidth 10.4 at scale 1
                        // gives pixelW 10, and rx 10.2 gives column 10, clamped to 9.
                        if (tilePixelY >= pixelH || tilePixelX >= pixelW) {
                            // clamp to the last pixel
                            tilePixelY = tilePixelY >= pixelH ? (pixelH - 1) : tilePixelY;
                            tilePixelX = tilePixelX >= pixelW ? (pixelW - 1) : tilePixelX;
                        }
                        final int pix = pixels[tilePixelY * pixelW + tilePixelX];
                        colorARGB = pix;

                    }

                    tile_dataAsInt[outputPos] = colorARGB;
                }
            }
            // The returned raster uses the same int ARGB layout that getColorModel reports.
            return img.getRaster();
        }

        /**
         * Nothing to free; the tile pixels live as long as this context is referenced.
         */
        @Override
        public void dispose() {

        }

        @Override
        public ColorModel getColorModel() {
            // The default RGB model is non-premultiplied 0xAARRGGBB, the same layout getRaster
            // writes.
            return ColorModel.getRGBdefault();
        }
    }



}
