package org.jpedal.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

import com.fenrevia.image.heic.encoder.ImageHelper;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.RGBColorSpace;
import org.jpedal.formimage.RenderState;
import org.jpedal.i.f.PdfObject;
import org.jpedal.objects.GraphicsState;
import org.jpedal.render.GlyphRenderer;

/**
 * The samples of an image and how to read them: size, bits per component, components per pixel,
 * Decode array, and the size it is wanted at (pX, pY) for subsampling.
 */
public class ImageData {

    private int width, height, depth = -1, compCount = 1, pX, pY, mode;
    private byte[] objectData;
    private final byte[] rawData;
    private float[] decode;
    private boolean hasAlpha, downsampled, transparent, ignored;
    private ImageKind imageType = ImageKind.Other;

    /** The samples data of the image dictionary obj (Width, Height, BitsPerComponent, ImageMask, Decode, Filter). */
    public ImageData(final PdfObject obj, final byte[] data) {
        objectData = data;
        rawData = data;
        if (obj != null) {
            width = obj.getInt(959726687);
            height = obj.getInt(959926393);
            depth = obj.getInt(-1344207655);
            if (obj.getBoolean(1516403337)) { // ImageMask
                depth = 1;
            }
            decode = obj.getFloatArray(859785322);
            final int filter = obj.getNameConstant(1011108731);
            // samples come decoded from every filter; JPEG and JPEG 2000 images are kept at full size
            mode = filter == 1180911742 || filter == PdfObject.key("JPXDecode") ? 0 : 1;
        }
        ignored = data == null;
    }

    /** Width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Sets the width in pixels. */
    public void setWidth(final int width) {
        this.width = width;
    }

    /** Height in pixels. */
    public int getHeight() {
        return height;
    }

    /** Sets the height in pixels. */
    public void setHeight(final int height) {
        this.height = height;
    }

    /** Bits per component, -1 when the dictionary gives none. */
    public int getDepth() {
        return depth;
    }

    /** Same as {@link #getDepth()}. */
    public int getBitsPerComponent() {
        return depth;
    }

    /** Sets the bits per component. */
    public void setDepth(final int depth) {
        this.depth = depth;
    }

    /** Components per pixel. */
    public int getCompCount() {
        return compCount;
    }

    /** Same as {@link #getCompCount()}. */
    public int getComponentCount() {
        return compCount;
    }

    /** Sets the components per pixel. */
    public void setCompCount(final int compCount) {
        this.compCount = compCount;
    }

    /** Same as {@link #setCompCount(int)}. */
    public void setComponentCount(final int compCount) {
        this.compCount = compCount;
    }

    /** The samples, rows padded to whole bytes. */
    public byte[] getObjectData() {
        return objectData;
    }

    /** Same as {@link #getObjectData()}. */
    public byte[] getPixels() {
        return objectData;
    }

    /** Same as {@link #getObjectData()}. */
    public byte[] getImageData() {
        return objectData;
    }

    /** Same as {@link #getObjectData()}. */
    public byte[] getPixelData() {
        return objectData;
    }

    /** The samples as first given, before any filter changed them. */
    public byte[] getRawData() {
        return rawData;
    }

    /** Replaces the samples. */
    public void setObjectData(final byte[] data) {
        objectData = data;
    }

    /** Same as {@link #setObjectData(byte[])}. */
    public void setImageData(final byte[] data) {
        objectData = data;
    }

    /** 1 for samples that may be subsampled, 0 for JPEG and JPEG 2000 images. */
    public int getMode() {
        return mode;
    }

    /** Wanted width in pixels for subsampling (0 or less: none). */
    public int getpX() {
        return pX;
    }

    /** Wanted height in pixels for subsampling (0 or less: none). */
    public int getpY() {
        return pY;
    }

    /** Sets the wanted width. */
    public void setpX(final int pX) {
        this.pX = pX;
    }

    /** Sets the wanted height. */
    public void setpY(final int pY) {
        this.pY = pY;
    }

    /** The Decode array of the image, the lookup its samples are mapped through; null for none. */
    public float[] getTransferFunction() {
        return decode;
    }

    /** True when there were no samples to read. */
    public boolean isIgnored() {
        return ignored;
    }

    /** Records that the samples were subsampled. */
    public void setDownsampled(final boolean downsampled) {
        this.downsampled = downsampled;
    }

    /** True when the samples carry alpha. */
    public boolean hasAlpha() {
        return hasAlpha;
    }

    /** Records whether the samples carry alpha. */
    public void setHasAlpha(final boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }

    /** Records that the image is wholly transparent. */
    public void setTransparent(final boolean transparent) {
        this.transparent = transparent;
    }

    /** True when the image is wholly transparent. */
    public boolean isTransparent() {
        return transparent;
    }

    /** The kind of samples (binary after subsampling 1-bit data). */
    public ImageKind getImageType() {
        return imageType;
    }

    /** Sets the kind of samples. */
    public void setImageType(final ImageKind imageType) {
        this.imageType = imageType;
    }

    /**
     * The image of the samples in the colour space: palettes expanded, samples of 1, 2, 4 or 16
     * bits scaled to 8, colours turned into RGB (with alpha for four-component RGB data).
     */
    public static BufferedImage createImage(final GenericColorSpace colorSpace, final ImageData data) {
        final int w = data.getWidth(), h = data.getHeight(), bpc = data.getDepth();
        byte[] samples = data.getObjectData();
        if (w <= 0 || h <= 0 || samples == null) {
            return null;
        }
        if (colorSpace instanceof RGBColorSpace && ((RGBColorSpace) colorSpace).hasAlpha() || data.hasAlpha()) {
            final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            for (int i = 0, p = 0; i < pixels.length && p + 3 < samples.length; i++, p += 4) {
                pixels[i] = (samples[p + 3] & 255) << 24 | (samples[p] & 255) << 16 | (samples[p + 1] & 255) << 8 | samples[p + 2] & 255;
            }
            return image;
        }
        final byte[] palette = colorSpace.getIndexedMap();
        final byte[] rgb;
        if (palette != null) {
            rgb = ImageTypeDetector.convertIndexedData(colorSpace.convertIndexToRGB(palette), w, h, bpc, samples, false, false);
        } else {
            final int n = colorSpace.getBaseComponentCount();
            samples = ImageHelper.convertBitDepth(n, bpc, w, h, samples);
            if (n == 1 && colorSpace.getID() == GenericColorSpace.DEVICE_GRAY) {
                final BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                final byte[] out = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
                System.arraycopy(samples, 0, out, 0, Math.min(out.length, samples.length));
                return gray;
            }
            rgb = colorSpace.dataToRGBByteArray(samples, w, h);
        }
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] out = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i + 2 < out.length && i + 2 < rgb.length; i += 3) {
            out[i] = rgb[i + 2];
            out[i + 1] = rgb[i + 1];
            out[i + 2] = rgb[i];
        }
        return image;
    }

    /**
     * The image of a stencil mask (ImageMask): samples of 0 painted in the colour background (the
     * fill colour's RGB), samples of 1 left transparent.
     */
    public static BufferedImage createImageWithBackground(final RenderState options, final GraphicsState gs, final GlyphRenderer renderer,
                                                          final ImageData data, final GenericColorSpace colorSpace, final byte[] background) {
        final int w = data.getWidth(), h = data.getHeight();
        if (w <= 0 || h <= 0 || data.getObjectData() == null) {
            return null;
        }
        final byte[] bits = ImageHelper.convertBitDepth(1, data.getDepth() <= 0 ? 1 : data.getDepth(), w, h, data.getObjectData());
        final int paint = 0xFF000000 | (background[0] & 255) << 16 | (background[1] & 255) << 8 | background[2] & 255;
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < pixels.length && i < bits.length; i++) {
            if (bits[i] == 0) {
                pixels[i] = paint;
            }
        }
        return image;
    }
}
