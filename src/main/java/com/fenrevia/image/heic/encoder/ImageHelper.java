package com.fenrevia.image.heic.encoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.formimage.RenderState;
import org.jpedal.function.PdfFunction;
import org.jpedal.i.f.PdfObject;
import org.jpedal.image.ClipUtils;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FunctionObject;
import org.jpedal.render.ImageRenderer;

/**
 * Static image and matrix helpers of the PDF image code: sample depths, palettes, mask images,
 * forms rendered into images and functions.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /** A TYPE_INT_ARGB copy of the image. */
    public static BufferedImage toArgb(final BufferedImage image) {
        return ImageTypeDetector.copyToArgb(image);
    }

    /**
     * Samples of 1, 2, 4, 8 or 16 bits (comps per pixel, rows padded to whole bytes) of a w x h
     * image as one byte per sample, scaled to 0-255.
     */
    public static byte[] convertBitDepth(final int comps, final int bpc, final int w, final int h, final byte[] data) {
        if (bpc == 8 || data == null) {
            return data;
        }
        final int samplesPerRow = w * comps;
        final byte[] out = new byte[samplesPerRow * h];
        if (bpc == 16) {
            for (int i = 0; i < out.length && 2 * i < data.length; i++) {
                out[i] = data[2 * i];
            }
            return out;
        }
        final int bytesPerRow = (samplesPerRow * bpc + 7) >> 3;
        final int max = (1 << bpc) - 1;
        for (int y = 0; y < h; y++) {
            for (int s = 0; s < samplesPerRow; s++) {
                final int bit = s * bpc, p = y * bytesPerRow + (bit >> 3);
                final int v = p < data.length ? ((data[p] & 255) >> (8 - bpc - (bit & 7))) & max : 0;
                out[y * samplesPerRow + s] = (byte) (v * 255 / max);
            }
        }
        return out;
    }

    /** Same as {@link ImageTypeDetector#convertIndexedData}. */
    public static byte[] mapIndexedData(final byte[] rgbPalette, final int w, final int h, final int depth, final byte[] data,
                                        final boolean unused1, final boolean unused2) {
        return ImageTypeDetector.convertIndexedData(rgbPalette, w, h, depth, data, unused1, unused2);
    }

    /**
     * An ARGB image of 1-bit samples: 0 painted in the first colour of the palette (r, g, b), 1 in
     * the second; with transparentOnes, samples of 1 are left transparent; with invert, the samples
     * are read inverted.
     */
    public static BufferedImage createMaskedImage(final int comps, final int w, final int h, final byte[] data, final byte[] palette,
                                                  final boolean transparentOnes, final boolean invert) {
        final byte[] bits = convertBitDepth(comps, 1, w, h, data);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int c0 = 0xFF000000 | (palette[0] & 255) << 16 | (palette[1] & 255) << 8 | palette[2] & 255;
        final int c1 = 0xFF000000 | (palette[3] & 255) << 16 | (palette[4] & 255) << 8 | palette[5] & 255;
        for (int i = 0; i < pixels.length && i < bits.length; i++) {
            final boolean one = (bits[i] != 0) != invert;
            pixels[i] = one ? (transparentOnes ? 0 : c1) : c0;
        }
        return image;
    }

    /** Same as {@link ImageTypeDetector#transformRectangle}. */
    public static float[] transformBounds(final float[] box, final float[] matrix) {
        return ImageTypeDetector.transformRectangle(box, matrix);
    }

    /** A new identity matrix. */
    public static float[][] getDefaultMatrix() {
        return ImageTypeDetector.createIdentity();
    }

    /** A 3x3 matrix (row vectors) as an AffineTransform. */
    public static AffineTransform toAffineTransform(final float[][] m) {
        return ImageTypeDetector.toAffineTransform(m);
    }

    /**
     * A form XObject (a soft mask group or a form drawn as an image) rendered into an ARGB image
     * covering x1..x2, y1..y2 of the form's space at imageScaling pixels per unit, first row at
     * the bottom (y1), as the masked-image painter places it. With renderImage false the
     * background stays transparent, else it is white.
     */
    public static BufferedImage createMaskImage(final PdfObject form, final int x1, final int x2, final int y1, final int y2,
                                                final PdfObjectReader reader, final RenderState state, final int rotation,
                                                final float scaling, final boolean renderImage, final float imageScaling) {
        final int w = Math.max(1, Math.round(Math.abs(x2 - x1) * imageScaling));
        final int h = Math.max(1, Math.round(Math.abs(y2 - y1) * imageScaling));
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.scale(imageScaling, imageScaling);
        g2.translate(-Math.min(x1, x2), -Math.min(y1, y2));
        paintForm(form, null, reader, state, rotation, scaling, renderImage, imageScaling, g2);
        g2.dispose();
        return image;
    }

    /**
     * Draws a form XObject onto g2 (whose transform maps the form's space, or with ctm the space
     * ctm maps from, onto imageScaling pixels per unit): its content is decoded with its Matrix
     * (then ctm) as the CTM, clipped to its BBox. With renderImage the area of g2 is first filled
     * white.
     */
    public static void paintForm(final PdfObject form, final float[][] ctm, final PdfObjectReader reader, final RenderState state,
                                 final int rotation, final float scaling, final boolean renderImage, final float imageScaling,
                                 final Graphics2D g2) {
        final ImageRenderer renderer = new ImageRenderer(state == null ? 1 : state.getPageIndex(), renderImage, 100, reader.getObjectStore());
        renderer.setIntValue(11, 0);
        renderer.setScale(imageScaling);
        renderer.init(0, 0, renderImage ? java.awt.Color.WHITE : null);
        final PdfStreamDecoder decoder = new PdfStreamDecoder(reader);
        decoder.setRotation(rotation);
        decoder.setScaling(scaling);
        decoder.setRenderer(renderer);
        final PdfObject resources = form.getDictionary(2004251818);
        if (resources != null) {
            decoder.readResources(resources, false);
        }
        final float[] matrix = form.getFloatArray(1145198201);
        float[][] m = ctm;
        if (matrix != null && matrix.length == 6) {
            final float[][] formMatrix = {{matrix[0], matrix[1], 0}, {matrix[2], matrix[3], 0}, {matrix[4], matrix[5], 1}};
            m = ctm == null ? formMatrix : ImageTypeDetector.multiply(formMatrix, ctm);
        }
        if (m != null) {
            decoder.getGraphicsState().CTM = m;
        }
        final float[] bbox = form.getFloatArray(303185736);
        if (bbox != null && bbox.length == 4) {
            ClipUtils.clipToShape(null, bbox, decoder.getGraphicsState(), renderer);
        }
        final byte[] data = reader.readStream(form, true, true, false, false, false, form.getCacheName(reader.getObjectReader()));
        decoder.decodeStream(data, false, false);
        renderer.paint(g2);
    }

    /** The function of a function object, read through reader; null when it cannot be read. */
    public static PdfFunction createFunction(final FunctionObject function, final PdfObjectReader reader) {
        reader.readFunctionObject(function);
        return PdfFunction.create(function);
    }
}
