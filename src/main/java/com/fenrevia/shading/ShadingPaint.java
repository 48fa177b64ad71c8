/*
 * Builds the AWT paint for a PDF shading and decides, when Java2D asks for a context, how its
 * pixels get coloured. The constructor reads the ShadingType and the functions once. It then
 * decodes a type 6 Coons mesh into CoonsPatch objects, or asks PDFBox for a paint for the other
 * mesh types; axial, radial and function-based shadings are left to a ShadingPaintContext made on
 * each createContext call. createContext tries those in that order and falls back to a flat fill
 * with the precomputed rgb. The inner CoonsContext reads the patch list and maps each device pixel
 * back into shading space to colour it.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.util.Matrix;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.PdfPaint;
import org.jpedal.function.PdfFunction;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * The paint of a shading (sh, or a shading pattern): function-based, axial and radial shadings
 * through {@link ShadingPaintContext}, Coons patch meshes through {@link CoonsPatch}, the other
 * mesh types through PDFBox's shading paints. The matrix maps the shading's space to page space.
 */
public final class ShadingPaint implements PdfPaint {

    private static final long serialVersionUID = 1L;

    /**
     * The PDF ShadingType, read as 2 (axial) when the entry is missing: 1 is function-based, 2
     * axial, 3 radial, and 4 to 7 are meshes.
     */
    private final int type;
    private final PdfObject shading;
    private final GenericColorSpace colorSpace;
    /**
     * Null when Function is absent or any one of its functions fails to parse. For a mesh it also
     * decides whether each vertex colour is one parametric value or a full set of colour
     * components.
     */
    private final PdfFunction[] functions;
    private final float[][] matrix;
    /**
     * Background components, kept only when the caller asked for them; they are handed on to each
     * ShadingPaintContext.
     */
    private final float[] background;
    /**
     * Set only for mesh types other than 6, and only when PDFBox built a paint without throwing.
     */
    private final transient java.awt.Paint meshPaint;
    /**
     * Never null when type is 6, because readCoonsPatches returns a list on every path, possibly
     * an empty one; createContext therefore always draws a type 6 shading through CoonsContext.
     */
    private final List<CoonsPatch> patches;
    /**
     * The colour reported by getRGB and used as the flat fill: opaque mid grey unless an axial or
     * radial shading with functions yields its midpoint colour.
     */
    private final int rgb;

    /**
     * The paint of a shading dictionary (or stream) in colour space cs, placed by matrix; with
     * useBackground its Background colour fills the area it does not cover (a shading pattern).
     */
    public ShadingPaint(final COSDictionary dict, final GenericColorSpace cs, final float[][] matrix, final boolean useBackground) {
        this.shading = new PdfObject(null, dict);
        this.type = dict.getInt(COSName.SHADING_TYPE, 2);
        this.colorSpace = cs;
        this.matrix = matrix;
        this.functions = functions(dict.getDictionaryObject(COSName.FUNCTION));
        final COSArray bg = dict.getCOSArray(COSName.BACKGROUND);
        this.background = useBackground && bg != null ? bg.toFloatArray() : null;
        java.awt.Paint paint = null;
        List<CoonsPatch> coons = null;
        if (type == 6) {
            coons = readCoonsPatches(shading, cs, functions);
        } else if (type > 3) {
            try {
                // PDFBox's Matrix takes a, b, c, d, e, f, which sit in the first two entries of
                // rows 0, 1 and 2 here. On failure meshPaint stays null, and createContext then
                // fills with rgb.
                paint = PDShading.create(dict).toPaint(new Matrix(matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1]));
            } catch (final IOException | RuntimeException e) {
                LogWriter.writeLog("Exception " + e + " reading shading");
            }
        }
        this.meshPaint = paint;
        this.patches = coons;
        int colour = 0xFF808080;
        if (functions != null && (type == 2 || type == 3)) {
            // A context with no background is built only to read the midpoint colour. It gets a
            // copy of the colour space so the stored one is not changed.
            colour = new ShadingPaintContext(type, cs.copy(), null, shading, matrix, functions, new float[2]).midpointColor();
        }
        this.rgb = colour;
    }

    /**
     * One parsed function per array element, or a one-element array for a single function. The
     * result is null when Function is absent.
     */
    private static PdfFunction[] functions(final COSBase f) {
        if (f instanceof COSArray) {
            final COSArray array = (COSArray) f;
            final PdfFunction[] list = new PdfFunction[array.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = PdfFunction.create(array.getObject(i));
                // A single unreadable element discards the whole array, so later code never meets
                // a null entry.
                if (list[i] == null) {
                    return null;
                }
            }
            return list;
        } else if (f != null) {
            final PdfFunction one = PdfFunction.create(f);
            return one == null ? null : new PdfFunction[]{one};
        }
        return null;
    }

    @Override
    public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds,
                                      final AffineTransform xform, final RenderingHints hints) {
        if (meshPaint != null) {
            return meshPaint.createContext(cm, deviceBounds, userBounds, xform, hints);
        }
        // The device transform in the same row layout as matrix, {a, b, 0}, {c, d, 0}, {e, f, 1};
        // a plain 2x scale, for example, gives {{2,0,0},{0,2,0},{0,0,1}}.
        final float[][] toDevice = {{(float) xform.getScaleX(), (float) xform.getShearY(), 0},
                {(float) xform.getShearX(), (float) xform.getScaleY(), 0}, {(float) xform.getTranslateX(), (float) xform.getTranslateY(), 1}};
        if (patches != null) {
            // The shading matrix and the device transform are combined and the result is passed as
            // CoonsContext's device-to-shading matrix.
            return new CoonsContext(ImageTypeDetector.inverse(ImageTypeDetector.multiply(matrix, toDevice)));
        }
        // A mesh that PDFBox could not paint, or an axial or radial shading without functions,
        // falls back to a solid rgb fill. Type 1 goes on even without functions.
        if (type > 3 || (type != 1 && functions == null)) {
            return new Color(rgb).createContext(cm, deviceBounds, userBounds, xform, hints);
        }
        // A new context is made on each call, and each one gets its own copy of the colour space.
        final ShadingPaintContext context = new ShadingPaintContext(type, colorSpace.copy(), background, shading, matrix, functions, new float[2]);
        context.setMatrix(toDevice, null);
        return context;
    }

    @Override
    public boolean isPattern() {
        return true;
    }

    @Override
    public int getRGB() {
        return rgb;
    }

    @Override
    public int getTransparency() {
        // Pixels that no Coons patch covers are written as 0, which is fully transparent in ARGB.
        return Transparency.TRANSLUCENT;
    }

    // ---- Coons patch meshes (type 6) ----

    /** Reads the patches of a type 6 shading stream (coordinates in the shading's space). */
    private static List<CoonsPatch> readCoonsPatches(final PdfObject shading, final GenericColorSpace cs, final PdfFunction[] functions) {
        final List<CoonsPatch> list = new ArrayList<>();
        final byte[] data = shading.getBytes();
        final COSDictionary dict = shading.getCOSObject();
        // BitsPerFlag is read as 8 when it is absent; the other two have no default and are
        // checked just below.
        final int bpc = dict.getInt(COSName.BITS_PER_COORDINATE), bpcomp = dict.getInt(COSName.BITS_PER_COMPONENT),
                bpf = dict.getInt(COSName.BITS_PER_FLAG, 8);
        final COSArray decodeArray = dict.getCOSArray(COSName.DECODE);
        // Missing stream data, a missing Decode array or non-positive bit sizes give an empty
        // list, so nothing is drawn, rather than null.
        if (data == null || decodeArray == null || bpc <= 0 || bpcomp <= 0) {
            return list;
        }
        final float[] decode = decodeArray.toFloatArray();
        // With functions each vertex carries one parametric value t that the functions turn into a
        // colour; without them it carries one value per colour-space component.
        final int comps = functions != null ? 1 : cs.getColorComponentCount();
        final BitReader in = new BitReader(data, true);
        final Point2D[] prev = new Point2D[12];
        final Color[] prevCols = new Color[4];
        boolean first = true;
        try {
            // The loop goes on while at least a flag and eight coordinate pairs remain, the least
            // a patch that continues the previous one can hold.
            while (in.getLength() - in.getPosition() >= bpf + 8 * 2 * bpc) {
                final int flag = (int) in.readBits(bpf);
                final Point2D[] p = new Point2D[12];
                final Color[] c = new Color[4];
                int start = 0, startCol = 0;
                // A nonzero flag on the first patch has no previous edge to reuse, so that patch
                // is read in full as if its flag were 0.
                if (flag != 0 && !first) {
                    // For flag 2 the new patch's points 0 to 3 are the previous patch's points 6
                    // to 9, and its first two colours are the previous colours 2 and 3.
                    final int[] from = flag == 1 ? new int[]{3, 4, 5, 6} : flag == 2 ? new int[]{6, 7, 8, 9} : new int[]{9, 10, 11, 0};
                    for (int i = 0; i < 4; i++) {
                        p[i] = prev[from[i]];
                    }
                    c[0] = prevCols[flag == 1 ? 1 : flag == 2 ? 2 : 3];
                    c[1] = prevCols[flag == 1 ? 2 : flag == 2 ? 3 : 0];
                    start = 4;
                    startCol = 2;
                }
                // The patch stops the loop when the rest of the stream cannot hold it. With bpc
                // 16, bpcomp 8 and three components, a full patch needs 12*2*16 + 4*3*8 = 480 bits
                // and a continued one 8*2*16 + 2*3*8 = 304 bits.
                if (in.getLength() - in.getPosition() < (12 - start) * 2 * bpc + (4 - startCol) * comps * bpcomp) {
                    break;
                }
                for (int i = start; i < 12; i++) {
                    // The first four Decode entries give the x and y ranges; the colour ranges
                    // follow in pairs from index 4.
                    final float x = value(in.readBits(bpc), bpc, decode[0], decode[1]);
                    final float y = value(in.readBits(bpc), bpc, decode[2], decode[3]);
                    p[i] = new Point2D.Float(x, y);
                }
                for (int i = startCol; i < 4; i++) {
                    final float[] v = new float[comps];
                    for (int k = 0; k < comps; k++) {
                        v[k] = value(in.readBits(bpcomp), bpcomp, decode[4 + 2 * k], decode[5 + 2 * k]);
                    }
                    final GenericColorSpace space = cs.copy();
                    // A fresh copy of the colour space is used for each vertex, so setting this
                    // colour cannot change another vertex's colour.
                    space.setColor(functions != null ? BitReader.evaluateFunctions(functions, v) : v);
                    // new Color(int) takes only the RGB bits and makes the colour opaque.
                    c[i] = new Color(space.getColor().getRGB());
                }
                // p[0..3] are the shared edge; the patch order goes p0, p1..p3 then p4..p11 around
                list.add(new CoonsPatch(p, c, 16));
                // A copy of this patch's points and colours is kept, because the next patch's flag
                // can reuse one of its edges.
                System.arraycopy(p, 0, prev, 0, 12);
                System.arraycopy(c, 0, prevCols, 0, 4);
                first = false;
                // each patch starts on a whole byte
                final int pad = in.getPosition() % 8;
                if (pad != 0) {
                    // With bpc 12 one x,y pair is 24 bits, so the position can end mid-byte. For
                    // example, at bit 300 it skips 4 bits to reach 304.
                    in.readBits(8 - pad);
                }
            }
        } catch (final RuntimeException e) {
            // Any patches read before the failure stay in the list and are still drawn.
            LogWriter.writeLog("Exception " + e + " reading patches");
        }
        return list;
    }

    /**
     * Maps a raw value onto [min, max] linearly. For example, with 8 bits, raw 255 gives max, raw
     * 0 gives min and raw 51 over [0, 1] gives 51/255 = 0.2.
     */
    private static float value(final long raw, final int bits, final float min, final float max) {
        final double range = bits >= 32 ? 4294967295d : (1L << bits) - 1;
        return (float) (min + raw * (max - min) / range);
    }

    /** Colours device pixels from the patch triangles that hold them (later patches on top). */
    private final class CoonsContext implements PaintContext {

        private final float[][] deviceToShading;

        CoonsContext(final float[][] deviceToShading) {
            this.deviceToShading = deviceToShading;
        }

        @Override
        public Raster getRaster(final int x, final int y, final int w, final int h) {
            // An INT_ARGB image backs the raster with one packed ARGB int per pixel, which matches
            // the default RGB colour model returned by getColorModel.
            final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
            final int[] pixels = ((DataBufferInt) raster.getDataBuffer()).getData();
            final float[] xy = new float[2];
            for (int ly = 0; ly < h; ly++) {
                for (int lx = 0; lx < w; lx++) {
                    // The centre of each device pixel, not its corner, is mapped into shading
                    // space.
                    xy[0] = x + lx + 0.5f;
                    xy[1] = y + ly + 0.5f;
                    ImageTypeDetector.transform(deviceToShading, xy);
                    pixels[ly * w + lx] = sample(xy[0], xy[1]);
                }
            }
            return raster;
        }

        private int sample(final float sx, final float sy) {
            // Patches are searched from last to first, so where patches overlap the one read later
            // wins.
            for (int i = patches.size() - 1; i >= 0; i--) {
                final CoonsPatch patch = patches.get(i);
                // The patch's bounding box rules out most patches cheaply before any triangle is
                // tested.
                if (sx < patch.minX || sx > patch.maxX || sy < patch.minY || sy > patch.maxY) {
                    continue;
                }
                for (final CoonsTriangle t : patch.triangles) {
                    if (sx >= t.minX && sx <= t.maxX && sy >= t.minY && sy <= t.maxY) {
                        final int c = CoonsPatch.sampleTriangle(t, sx, sy);
                        // A zero result counts as a miss, and the search moves on to the next
                        // triangle and then to earlier patches.
                        if (c != 0) {
                            return c;
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public void dispose() {
        }

        @Override
        public ColorModel getColorModel() {
            return ColorModel.getRGBdefault();
        }
    }
}
