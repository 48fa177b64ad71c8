/*
 * Blends a source layer over a backdrop one row at a time, for four modes that trade hue,
 * saturation or luminance between the two pixels. compose reads each row into int arrays and
 * unpacks pixels with unpackArgb. It builds the blended colour through the HSL helpers (rgbToHsl,
 * hslToRgb, hueToRgb) or the luminance helpers (luminance, setLuminance, clipColor). It then mixes
 * that colour with the backdrop by source alpha and writes the row out. The fixed mode is the only
 * state kept between calls, so dispose has nothing to release.
 */
package com.fenrevia.blend;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class BlendContext implements CompositeContext {

    private final int mode;

    BlendContext(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void compose(final Raster srcRaster, final Raster dstRaster, final WritableRaster outRaster) {

        // Only the overlap of the two rasters, counted from x and y 0, is processed; rows are
        // copied into int arrays holding one packed ARGB pixel per element, the layout unpackArgb
        // expects.
        final int width = Math.min(srcRaster.getWidth(), dstRaster.getWidth());
        final int height = Math.min(srcRaster.getHeight(), dstRaster.getHeight());

        final int[] layerPixels = new int[width];
        final int[] dstPixels = new int[width];
        final int[] resultRow = new int[width];

        // The last* variables form a one-pixel cache: a run of identical source and backdrop pairs
        // reuses the previous result instead of redoing the colour-space conversions.
        int lastDstPix, lastSrcPix, lastResultRGB, srcPix, dstPix;
        double srcR = 0, srcG = 0, srcB = 0;
        double dstA = 0, dstR = 0, dstG = 0, dstB = 0;
        int RGB;
        int[] srcArgb, dstArgb, RGBTemp;

        for (int y = 0; y < height; y++) {
            srcRaster.getDataElements(0, y, width, 1, layerPixels);
            dstRaster.getDataElements(0, y, width, 1, dstPixels);

            // the cache of the last computed pixel starts afresh on each row
            lastSrcPix = 0;
            // A zero seed is harmless: a fully zero pair blends to RGB 0 with alpha min(255, 0 +
            // 0) = 0, which is exactly the cached value.
            lastDstPix = 0;
            lastResultRGB = 0;

            for (int x = 0; x < width; x++) {
                srcPix = layerPixels[x];
                dstPix = dstPixels[x];

                if (srcPix == lastSrcPix && dstPix == lastDstPix) {
                    resultRow[x] = lastResultRGB;
                    continue;
                }

                lastSrcPix = srcPix;
                lastDstPix = dstPix;

                // Each array holds red, green, blue and alpha at indexes 0 to 3, all in 0..255.
                srcArgb = unpackArgb(srcPix);
                dstArgb = unpackArgb(dstPix);


                // Every matching case replaces this array; for a mode outside the four cases it
                // stays all zeros, giving black colour channels.
                RGBTemp = new int[4];
                switch (mode) {
                    case 1590581:
                        // hue of the source, saturation and lightness of the backdrop
                        if (dstArgb[0] == 255 && dstArgb[1] == 255 && dstArgb[2] == 255) {
                            // A pure white backdrop skips the mode and keeps the source RGB
                            // unchanged, which is still mixed by source alpha below; the other
                            // three cases do the same.
                            RGBTemp = new int[]{srcArgb[0], srcArgb[1], srcArgb[2]};
                            break;
                        }

                        // Both colours are converted to HSL with each part in 0..1; hslToRgb fills
                        // only indexes 0 to 2 of the four-slot array.
                        double[] srcHsl = new double[3];
                        rgbToHsl(srcArgb[0], srcArgb[1], srcArgb[2], srcHsl);

                        double[] dstHsl = new double[3];
                        rgbToHsl(dstArgb[0], dstArgb[1], dstArgb[2], dstHsl);

                        RGBTemp = new int[4];
                        hslToRgb(srcHsl[0], dstHsl[1], dstHsl[2], RGBTemp);
                        break;

                    case 1060912981:
                        // source colour with the luminance of the backdrop
                        if (dstArgb[0] == 255 && dstArgb[1] == 255 && dstArgb[2] == 255) {
                            RGBTemp = new int[]{srcArgb[0], srcArgb[1], srcArgb[2]};
                            break;
                        }

                        // Worked case: source red (255, 0, 0) has luminance 0.3; against a
                        // backdrop of luminance 0.8 it shifts to (1.5, 0.5, 0.5), clips to about
                        // (1.0, 0.714, 0.714) and truncates to (255, 182, 182).
                        double[] srcRGB =
                                setLuminance(srcArgb[0] / 255.0,
                                        srcArgb[1] / 255.0,
                                        srcArgb[2] / 255.0,
                                        luminance(dstArgb[0] / 255.0,
                                                dstArgb[1] / 255.0,
                                                dstArgb[2] / 255.0));

                        RGBTemp = new int[3];
                        RGBTemp[0] = (int) (srcRGB[0] * 255);
                        RGBTemp[1] = (int) (srcRGB[1] * 255);
                        RGBTemp[2] = (int) (srcRGB[2] * 255);
                        break;

                    case -2004966240:
                        // saturation of the source, hue and lightness of the backdrop
                        if (dstArgb[0] == 255 && dstArgb[1] == 255 && dstArgb[2] == 255) {
                            RGBTemp = new int[]{srcArgb[0], srcArgb[1], srcArgb[2]};
                            break;
                        }

                        // srcHsl and dstHsl were declared in the hue case and share the switch's
                        // scope; fresh arrays are allocated here before use.
                        srcHsl = new double[3];
                        rgbToHsl(srcArgb[0], srcArgb[1], srcArgb[2], srcHsl);

                        dstHsl = new double[3];
                        rgbToHsl(dstArgb[0], dstArgb[1], dstArgb[2], dstHsl);

                        RGBTemp = new int[4];
                        hslToRgb(dstHsl[0], srcHsl[1], dstHsl[2], RGBTemp);
                        break;

                    case -2139971891:
                        // backdrop colour with the luminance of the source
                        if (dstArgb[0] == 255 && dstArgb[1] == 255 && dstArgb[2] == 255) {
                            RGBTemp = new int[]{srcArgb[0], srcArgb[1], srcArgb[2]};
                            break;
                        }

                        // The roles mirror the colour case, with srcRGB reused from that case's
                        // scope.
                        srcRGB = setLuminance(dstArgb[0] / 255.0,
                                dstArgb[1] / 255.0,
                                dstArgb[2] / 255.0,
                                luminance(srcArgb[0] / 255.0,
                                        srcArgb[1] / 255.0,
                                        srcArgb[2] / 255.0));

                        RGBTemp = new int[3];
                        RGBTemp[0] = (int) (srcRGB[0] * 255);
                        RGBTemp[1] = (int) (srcRGB[1] * 255);
                        RGBTemp[2] = (int) (srcRGB[2] * 255);
                        break;
                }

                // A partly transparent source gives channel = a * blended + (1 - a) * backdrop,
                // where a is source alpha / 255 (held in dstA). For alpha 128, blended 200 and
                // backdrop 100, this is 0.502*0.784 + 0.498*0.392 ≈ 0.589, truncated to 150. An
                // opaque source keeps the blended colour as is.
                if (srcArgb[3] != 255) {
                    srcR = RGBTemp[0] / 255.0;
                    srcG = RGBTemp[1] / 255.0;
                    srcB = RGBTemp[2] / 255.0;

                    dstA = srcArgb[3] / 255.0;
                    srcR = dstA * srcR;
                    srcG = dstA * srcG;
                    srcB = dstA * srcB;

                    dstR = dstArgb[0] / 255.0;
                    dstG = dstArgb[1] / 255.0;
                    dstB = dstArgb[2] / 255.0;

                    srcR += (1 - dstA) * dstR;
                    srcG += (1 - dstA) * dstG;
                    srcB += (1 - dstA) * dstB;

                    RGBTemp[0] = (int) (srcR * 255);
                    RGBTemp[1] = (int) (srcG * 255);
                    RGBTemp[2] = (int) (srcB * 255);
                }

                // Channels are shifted in without masking, so each must already lie in 0..255.
                RGB = RGBTemp[0] << 16 | RGBTemp[1] << 8 | RGBTemp[2];
                // Output alpha is the sum of both alphas capped at 255; for example, 128 + 200
                // gives 255.
                RGB |= Math.min(255, srcArgb[3] + dstArgb[3]) << 24;
                lastResultRGB = RGB;
                resultRow[x] = RGB;
            }
            outRaster.setDataElements(0, y, width, 1, resultRow);
        }
    }


    /**
     * Splits a packed 0xAARRGGBB int into {red, green, blue, alpha}; the unsigned shift keeps
     * alpha in 0..255 when the top bit is set.
     */
    private static int[] unpackArgb(final int pixel) {
        return new int[]{(pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, pixel & 0xFF, pixel >>> 24};
    }

    /**
     * The weights sum to 1, so white gives 1 and adding the same amount to every channel raises
     * the result by exactly that amount.
     */
    private static double luminance(final double r, final double g, final double b) {
        return 0.3 * r + 0.59 * g + 0.11 * b;
    }

    /**
     * Adding the luminance difference to every channel hits the target exactly, by the weights
     * summing to 1; clipColor then brings the channels back into 0..1.
     */
    private static double[] setLuminance(final double r, final double g, final double b, final double l) {
        final double d = l - luminance(r, g, b);
        return clipColor(r + d, g + d, b + d);
    }

    /**
     * Moves channels toward the luminance l along a straight line, so l is unchanged: a negative
     * minimum is raised to 0 and a maximum above 1 lowered to 1. For (1.5, 0.5, 0.5), l = 0.8 and
     * x = 1.5, so red becomes 1.0, and green and blue become 0.8 - 0.3*0.2/0.7 ≈ 0.714.
     */
    private static double[] clipColor(double r, double g, double b) {
        final double l = luminance(r, g, b);
        final double n = Math.min(Math.min(r, g), b);
        final double x = Math.max(Math.max(r, g), b);
        if (n < 0) {
            r = l + ((r - l) * l) / (l - n);
            g = l + ((g - l) * l) / (l - n);
            b = l + ((b - l) * l) / (l - n);
        }
        if (x > 1) {
            r = l + ((r - l) * (1 - l)) / (x - l);
            g = l + ((g - l) * (1 - l)) / (x - l);
            b = l + ((b - l) * (1 - l)) / (x - l);
        }
        return new double[]{r, g, b};
    }

    /**
     * Takes HSL parts in 0..1 and writes truncated 0..255 channels into indexes 0 to 2, so RGBVals
     * needs at least three slots.
     */
    private static void hslToRgb(final double h, final double s, final double l, final int[] RGBVals) {
        int r, g, b;
        // Saturation at or below 0.01 is treated as grey: every channel is lightness times 255.
        if ((s - 0.01) <= 0) {
            r = (int) (l * 255);
            g = (int) (l * 255);
            b = (int) (l * 255);
        } else {
            double temp2;
            // temp2 is the highest channel value and temp1 = 2l - temp2 the lowest; the three
            // channels sample the hue ramp at h + 1/3, h and h - 1/3. For pure red (h = 0, s = 1,
            // l = 0.5), temp2 = 1, temp1 = 0 and the channels come out 255, 0, 0.
            if (l < 0.5) {
                temp2 = l * (1 + s);
            } else {
                temp2 = l + s - (s * l);
            }
            final double temp1 = 2 * l - temp2;

            r = (int) (255 * hueToRgb(temp1, temp2, h + 1.0 / 3.0));
            g = (int) (255 * hueToRgb(temp1, temp2, h));
            b = (int) (255 * hueToRgb(temp1, temp2, h - 1.0 / 3.0));
        }

        RGBVals[0] = r;
        RGBVals[1] = g;
        RGBVals[2] = b;
    }

    /**
     * Produces hue, saturation and lightness, all in 0..1, in indexes 0 to 2 of HSLVals.
     */
    private static void rgbToHsl(final int r, final int g, final int b, final double[] HSLVals) {
        final double rd = r / 255.0;
        final double gd = g / 255.0;
        final double bd = b / 255.0;

        final double dmin = Math.min(Math.min(rd, gd), bd);
        final double dmax = Math.max(Math.max(rd, gd), bd);
        final double delta = dmax - dmin;

        final double l = (dmax + dmin) / 2;
        double h, s;
        // A spread of 0.01 or less between the largest and smallest channel counts as grey, with
        // hue and saturation 0.
        if ((delta - 0.01) <= 0) {
            h = 0;
            s = 0;
        } else {
            if (l < 0.5) {
                s = delta / (dmax + dmin);
            } else {
                s = delta / (2 - dmax - dmin);
            }
            // For red (255, 0, 0), delta = 1, delR = 0.5 and delG = delB ≈ 0.667, so h = delB -
            // delG = 0; when green or blue is largest, the hue starts from 1/3 or 2/3.
            final double delR = (((dmax - rd) / 6) + (delta / 2)) / delta;
            final double delG = (((dmax - gd) / 6) + (delta / 2)) / delta;
            final double delB = (((dmax - bd) / 6) + (delta / 2)) / delta;

            if (rd == dmax) {
                h = delB - delG;
            } else if (gd == dmax) {
                h = (1.0f / 3f) + delR - delB;
            } else {
                h = (2.0f / 3f) + delG - delR;
            }

            if (h < 0) {
                h += 1;
            }
            if (h > 1) {
                h -= 1;
            }
        }
        HSLVals[0] = h;
        HSLVals[1] = s;
        HSLVals[2] = l;
    }

    /**
     * Piecewise hue ramp: it rises from temp1 to temp2 over the first sixth, stays at temp2 up to
     * one half, falls back to temp1 by two thirds, and is temp1 after that. The hue is wrapped
     * once into 0..1, which covers the ±1/3 offsets hslToRgb passes.
     */
    private static double hueToRgb(double temp1, double temp2, double hue) {
        if (hue < 0) {
            hue += 1;
        }
        if (hue > 1) {
            hue -= 1;
        }
        if (6 * hue < 1) {
            return temp1 + (temp2 - temp1) * 6 * hue;
        }
        if (2 * hue < 1) {
            return temp2;
        }
        if (3 * hue < 2) {
            return temp1 + (temp2 - temp1) * ((2.0 / 3.0) - hue) * 6;
        }
        return temp1;
    }
}
