/*
 * Implements java.awt PaintContext to colour each device pixel from a shading of type 1 (functions
 * over a 2-D domain, sampled into a 16×16 table), type 2 (axial) or type 3 (radial). The
 * constructor reads the domain, extend flags, bounding box, matrix and coordinates and precomputes
 * per-pixel constants. getRaster maps each pixel through deviceToUser, optionally takes a value
 * from the image given to setImage, removes the offset, maps through matrixDToU, tests the bbox
 * and picks a colour. Until setMatrix is called, deviceToUser is the identity.
 */
package com.fenrevia.shading;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;

import java.awt.PaintContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.function.PdfFunction;
import org.jpedal.i.f.PdfObject;

final class ShadingPaintContext implements PaintContext {

    /**
     * 1 uses the lookup table, 2 is axial and 3 radial; any other value paints nothing beyond the
     * fcol background.
     */
    private final int type;

    // function domain (x range, plus y range for function based shadings)
    private float domainX0;
    /**
     * The range defaults to 0 to 1 on each axis when no domain is given; a two-value domain leaves
     * the y range at 0 to 1, while a longer one must have four entries.
     */
    private float domainX1 = 1.0F;
    private float domainY0;
    private float domainY1 = 1.0F;

    // start and end points (and radii for radial shadings)
    private float x0, y0, r0, x1, y1, r1;

    /**
     * Shared by every pixel: dx, dy and dr are end minus start, lengthSq is the squared axis
     * length, and radialDenom (lengthSq - dr²) is the quadratic coefficient of the radial
     * equation.
     */
    private final float dx, dy, dr, radialDenom, domainRange, r0Sq, offsetX, offsetY, lengthSq;

    private final PdfFunction[] cc;
    private final float[] fcol;
    private final GenericColorSpace acs;
    /**
     * Opaque colours at domainX0 and domainX1, used at exact endpoints and in extended regions.
     */
    private int startColor, endColor;
    /**
     * 256 packed colours indexed (x << 4) + y; filled only for type 1.
     */
    private int[] lut;
    private final boolean extendStart, extendEnd;
    private float[][] deviceToUser = ImageTypeDetector.createIdentity();
    /**
     * Inverse of the supplied matrix multiplied by the shading's own matrix; maps pattern-space
     * points into shading coordinates.
     */
    private final float[][] matrixDToU;
    private Rectangle2D bbox;

    /**
     * Shading entries are looked up by numeric key. xy is an offset subtracted from each point
     * before matrixDToU, and a non-null fcol is a colour painted under the whole raster.
     */
    ShadingPaintContext(final int patternType, final GenericColorSpace cs, final float[] fcol, final PdfObject Shading, final float[][] Matrix, final PdfFunction[] cc, final float[] xy) {

        this.type = patternType;
        this.acs = cs;
        this.cc = cc;
        this.offsetX = xy[0];
        this.offsetY = xy[1];

        // Domain
        final float[] dom = Shading.getFloatArray(1026641277);
        if (dom != null) {

            this.domainX0 = dom[0];
            this.domainX1 = dom[1];

            if (dom.length > 2) {
                this.domainY0 = dom[2];
                this.domainY1 = dom[3];
            }
        }

        this.fcol = fcol;

        // Extend
        boolean[] extend = Shading.getBooleanArray(1144345468);
        // Without an extend entry, neither end is extended.
        if (extend == null) {
            extend = new boolean[]{false, false};
        }

        this.extendStart = extend[0];
        this.extendEnd = extend[1];

        // BBox
        final float[] b = Shading.getFloatArray(303185736);
        if (b != null) {
            final GeneralPath p = new GeneralPath();
            p.moveTo(b[0], b[1]);
            p.lineTo(b[2], b[1]);
            p.lineTo(b[2], b[3]);
            p.lineTo(b[0], b[3]);
            p.lineTo(b[0], b[1]);
            p.closePath();
            this.bbox = p.getBounds2D();
        }

        // A null Matrix counts as identity. The shading's six matrix values form a 3×3 affine
        // matrix with the translation in the bottom row.
        final float[][] mat = Matrix != null ? Matrix : ImageTypeDetector.createIdentity();
        float[][] finalMat = ImageTypeDetector.createIdentity();

        // Matrix
        final float[] d = Shading.getFloatArray(1145198201);

        if (d != null) {
            finalMat = new float[][]{
                    {d[0], d[1], 0.0F},
                    {d[2], d[3], 0.0F},
                    {d[4], d[5], 1.0F}};
        }

        this.matrixDToU = ImageTypeDetector.inverse(ImageTypeDetector.multiply(mat, finalMat));

        // Coords
        final float[] coords = Shading.getFloatArray(1061308290);

        // Coords is read for types 2 and 3: four values (start and end point) for axial, six
        // (start and end circle) for radial; type 1 leaves the geometry fields at 0.
        switch (this.type) {
            case 1:
                buildLUT();
                break;

            case 2:
                this.x0 = coords[0];
                this.y0 = coords[1];
                this.x1 = coords[2];
                this.y1 = coords[3];

                // Forcing alpha to 0xff keeps the endpoint colours opaque and never equal to the 0
                // that means an unpainted pixel.
                this.startColor = 0xff << 24 | colourAt(new float[]{this.domainX0});
                this.endColor = 0xff << 24 | colourAt(new float[]{this.domainX1});
                break;

            case 3:
                this.x0 = coords[0];
                this.y0 = coords[1];
                this.r0 = coords[2];
                this.x1 = coords[3];
                this.y1 = coords[4];
                this.r1 = coords[5];

                this.startColor = 0xff << 24 | colourAt(new float[]{this.domainX0});
                this.endColor = 0xff << 24 | colourAt(new float[]{this.domainX1});
                break;
        }

        //precalcuations for speed
        this.dx = this.x1 - this.x0;
        this.dy = this.y1 - this.y0;
        this.dr = this.r1 - this.r0;
        this.domainRange = this.domainX1 - this.domainX0;
        this.lengthSq = (this.dx * this.dx + this.dy * this.dy); //use as const bottom
        this.radialDenom = (this.lengthSq - this.dr * this.dr);

        this.r0Sq = (this.r0 * this.r0);
    }

    /**
     * Samples 16 evenly spaced points per axis, including both domain ends; entries are stored
     * x-major, so x=2, y=3 is at index 35.
     */
    private void buildLUT() {
        this.lut = new int[256];

        final float[] xy = new float[2];

        final float a = this.domainX1 - this.domainX0;
        final float b = this.domainY1 - this.domainY0;

        for (int y = 0; y <= 15; y++) {
            for (int x = 0; x <= 15; x++) {
                xy[0] = this.domainX0 + (a / 15f) * x; //moving across domain
                xy[1] = this.domainY0 + (b / 15f) * y; //vertically

                this.lut[(x << 4) + y] = colourAt(xy);
            }
        }
    }

    @Override
    final public Raster getRaster(final int x, final int y, final int w, final int h) {

        // A new ARGB image starts at all zeros, so pixels the shading skips stay transparent
        // unless fcol filled them.
        final WritableRaster raster = (new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)).getRaster();
        final int[] pixelData = ((DataBufferInt) raster.getDataBuffer()).getData();

        if (this.fcol != null) {
            BitReader.fillRaster(w, h, pixelData, this.acs, this.fcol);
        }

        int tc = 0;
        boolean alpha = false;
        final float[] deviceXYcoord = new float[2];
        final float[] xy = new float[1];

        for (int ly = 0; ly < h; ly++) {
            for (int lx = 0; lx < w; lx++) {

                alpha = false;

                //x, y ref to screen, lx, ly ref to shape to fill
                deviceXYcoord[0] = x + lx;
                deviceXYcoord[1] = y + ly;

                // The image test below uses this intermediate point, before the offset and shading
                // matrix are applied.
                ImageTypeDetector.transform(this.deviceToUser, deviceXYcoord);

                //handoff to add image
                if (this.imageColor != null) {
                    final float imx = deviceXYcoord[0];
                    final float imy = deviceXYcoord[1];

                    if (imx >= this.imageX && imx <= this.imageX + this.imageWidth && imy >= this.imageY && imy <= this.imageY + this.imageHeight) {
                        //return image color if in range
                        final int tmp = (int) (imy - this.imageY) * this.imageWidth + (int) (imx - this.imageX);
                        if (tmp < this.imageColor.length) {
                            tc = this.imageColor[tmp];
                            alpha = true;
                        }
                    }
                }

                deviceXYcoord[0] -= this.offsetX;
                deviceXYcoord[1] -= this.offsetY;

                ImageTypeDetector.transform(this.matrixDToU, deviceXYcoord);

                final float xx = deviceXYcoord[0];
                final float yy = deviceXYcoord[1];

                //check we should be rendering here
                if (this.bbox == null || this.bbox.contains(xx, yy)) {
                    final int c;

                    switch (this.type) {
                        case 2: //AXIAL

                            // projection of the point onto the axis
                            final float t0 = (this.dx * (xx - this.x0) + this.dy * (yy - this.y0)) / this.lengthSq;

                            if (t0 == 0) {
                                c = this.startColor;
                            } else if (t0 == 1.0F) {
                                c = this.endColor;
                            } else if (t0 > 0.0F && t0 < 1.0F) {
                                xy[0] = this.domainX0 + this.domainRange * t0;
                                c = colourAt(xy);
                            } else if (t0 < 0.0F && this.extendStart) {
                                c = this.startColor;
                            } else if (t0 > 1.0F && this.extendEnd) {
                                c = this.endColor;
                            } else {
                                c = 0;
                            }
                            break;

                        case 3: //RADIAL
                            // solve the quadratic for the two values of t whose circle passes through the point
                            final float px = xx - this.x0;
                            final float py = yy - this.y0;
                            final float bHalf = -px * this.dx - py * this.dy - this.r0 * this.dr;
                            final float cTerm = px * px + py * py - this.r0Sq;

                            final float root = (float) Math.sqrt(bHalf * bHalf - this.radialDenom * cTerm);

                            final float t1 = (root - bHalf) / this.radialDenom;
                            final float t2 = (-bHalf - root) / this.radialDenom;

                            // After this choice, sd is the larger root and st the smaller,
                            // whatever the sign of radialDenom. For concentric circles at the
                            // origin with r0 = 0 and r1 = 10, radialDenom is -100. The point (5,0)
                            // then gives roots -0.5 and 0.5, so sd = 0.5 selects the domain
                            // midpoint.
                            final float st, sd;
                            if (this.radialDenom < 0) {
                                st = t1;
                                sd = t2;
                            } else {
                                st = t2;
                                sd = t1;
                            }

                            // Order of tests: larger root in range, extension past the end,
                            // smaller root in range, then extension before the start.
                            if (sd >= 0 && sd <= 1) {
                                xy[0] = sd * this.domainRange + this.domainX0;
                                c = colourAt(xy);
                            } else if (this.extendEnd && sd >= 0 && this.r1 + sd * this.dr >= 0) {
                                c = this.endColor;
                            } else if (st >= 0 && st <= 1) {
                                xy[0] = st * this.domainRange + this.domainX0;
                                c = colourAt(xy);
                            } else if (this.extendStart && sd <= 0 && this.r1 + sd * this.dr >= 0) {
                                xy[0] = sd * this.domainRange + this.domainX0;
                                c = colourAt(xy);
                            } else if (this.extendStart && st <= 1 && this.r1 + st * this.dr >= 0) {
                                c = this.startColor;
                            } else {
                                c = 0;
                            }
                            break;

                        case 1:

                            if (xx < this.domainX0 || xx > this.domainX1 || yy < this.domainY0 || yy > this.domainY1) {
                                c = 0;
                            } else {

                                //get in range of 0-15
                                final float x2 = ((xx - this.domainX0) / (this.domainX1 - this.domainX0)) * 15;
                                final float y2 = ((yy - this.domainY0) / (this.domainY1 - this.domainY0)) * 15;

                                final int x1 = (int) x2;
                                final int y1 = (int) y2;

                                if (x1 >= 15 || y1 >= 15) {
                                    c = this.lut[(x1 << 4) + y1];
                                } else {
                                    c = blendColors(blendColors(this.lut[(x1 << 4) + y1],
                                            this.lut[((x1 + 1) << 4) + y1], x2 - x1),
                                            blendColors(this.lut[(x1 << 4) + (y1 + 1)], this.lut[((x1 + 1) << 4) + (y1 + 1)], x2 - x1), y2 - y1);
                                }
                            }
                            break;

                        default:
                            c = 0;

                    }

                    // A colour of 0 leaves the existing pixel, which is the fcol background or
                    // transparent.
                    if (c != 0) {
                        pixelData[(ly * w) + lx] = c;   //already ARGB

                        //and combine image with shape, using the image pixel's luminance
                        if (alpha) {
                            // Luminance weights 77, 152 and 28 sum to 257. A white image pixel
                            // gives 65535 and scales alpha 255 to 254, while a black one gives
                            // alpha 0. The shading's RGB is kept unchanged.
                            final int ia = (c >>> 24);
                            final int a = (tc >> 16 & 255) * 77 + (tc >> 8 & 255) * 152 + (tc & 255) * 28;
                            pixelData[(ly * w) + lx] = (ia * a >> 16) << 24 | (c & 0xFFFFFF);
                        }
                    }

                }
            }
        }

        return raster;
    }

    /**
     * used to combine colours for smoothing out lut
     * assumes col1, col2 are ARGB
     */
    private final static float
            FLOATMULTIPLIER = 1 / 255f;

    /**
     * Interpolates each RGB channel linearly, with a = 0 giving col1 and a = 1 giving col2. Input
     * alpha is ignored and the result is opaque; red 0 and red 255 at a = 0.5 give 127 after
     * truncation.
     */
    private static int blendColors(final int col1, final int col2, final float a) {

        // get RGB components as floats in range 0-1
        final float r1 = FLOATMULTIPLIER * ((col1 >> 16) & 255);
        final float r2 = FLOATMULTIPLIER * ((col2 >> 16) & 255);

        final float g1 = FLOATMULTIPLIER * ((col1 >> 8) & 255);
        final float g2 = FLOATMULTIPLIER * ((col2 >> 8) & 255);

        final float b1 = FLOATMULTIPLIER * ((col1) & 255);
        final float b2 = FLOATMULTIPLIER * ((col2) & 255);

        final float r3 = r1 + ((r2 - r1) * a);
        final float g3 = g1 + ((g2 - g1) * a);
        final float b3 = b1 + ((b2 - b1) * a);

        // return value as int
        return (255 << 24) + ((int) (r3 * 255) << 16) + ((int) (g3 * 255) << 8) + ((int) (b3 * 255));
    }

    /**
     * Each call overwrites the colour space's current colour, which fillRaster also sets.
     */
    private int colourAt(final float[] ax) {

        final float[] values = BitReader.evaluateFunctions(this.cc, ax);

        this.acs.setColor(values);

        return this.acs.getColor().getRGB();
    }

    private int[] imageColor;
    private int imageWidth, imageHeight;
    private float imageX, imageY;

    public final void setImage(BufferedImage img, float x, float y) {

        // The image's int pixel array is referenced, not copied, so later edits to the image show
        // through. The raster must be int-backed or the cast throws.
        this.imageColor = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        this.imageX = x;
        this.imageY = y;
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
    }

    /**
     * With a CTM, its inverse is concatenated with the pattern transform before inverting;
     * otherwise only the pattern transform is inverted.
     */
    public final void setMatrix(float[][] transformPattern, final float[][] CTM) {

        float[][] base = transformPattern;

        if (CTM != null) {
            base = ImageTypeDetector.concatenate(ImageTypeDetector.inverse(CTM), base);
        }

        this.deviceToUser = ImageTypeDetector.inverse(base);
    }

    @Override
    final public void dispose() {
    }

    @Override
    final public ColorModel getColorModel() {
        // The default 8-bit ARGB model matches the TYPE_INT_ARGB rasters that getRaster returns.
        return ColorModel.getRGBdefault();
    }

    /**
     * Colour at the centre of the x domain, e.g. 0.5 for the default range of 0 to 1.
     */
    public final int midpointColor() {

        return colourAt(new float[]{((this.domainX0 + this.domainX1) * 0.5f)});
    }

}
