/*
 * Builds a 4D histogram of ARGB pixels over 64 red, green and blue levels and 8 alpha levels. It
 * then turns that histogram in place into cumulative moment tables. Next it keeps cutting the box
 * with the largest variance in two until 256 boxes exist or no box can be cut, and returns each
 * box's mean colour as a palette. The six tables are instance state: quantize fills and transforms
 * them first, and volume, bottom, top, variance and maximize only read them afterwards. Nothing in
 * the class clears the tables, so each call adds onto what earlier calls left.
 */
package com.fenrevia.image.png.quantize;

/**
 * Reduces ARGB pixels to a palette of at most 256 entries using Wu's variance based
 * box splitting, extended with an alpha channel.
 */
public final class WuQuantizer {
    /**
     * One slot per cell of the 65×65×65×9 grid, laid out by index. After the moment pass in
     * quantize, each entry holds the number of pixels in all cells whose four coordinates are each
     * no greater than this cell's. Slot 0 on any axis stays zero, so it can act as the exclusive
     * lower bound of a box.
     */
    private final int[] count = new int[65 * 65 * 65 * 9];
    /**
     * Holds the sum of the unreduced 0..255 red values, with the same layout and cumulative
     * meaning as count; sumGreen, sumBlue and sumAlpha follow the same pattern.
     */
    private final int[] sumRed = new int[65 * 65 * 65 * 9];
    private final int[] sumGreen = new int[65 * 65 * 65 * 9];
    private final int[] sumBlue = new int[65 * 65 * 65 * 9];
    private final int[] sumAlpha = new int[65 * 65 * 65 * 9];
    /**
     * Holds the sum of r²+g²+b²+a² per pixel, kept as double; only variance reads it.
     */
    private final double[] sumSquares = new double[65 * 65 * 65 * 9];

    /**
     * Box coordinates in quantization space. Each coordinate covers a range from min (exclusive)
     * to max (inclusive).
     */
    static final class Box {
        /**
         * Alpha bounds lie in 0..8 and the colour bounds in 0..64; a box whose min equals its max
         * on any axis holds no cells.
         */
        int alphaMin;
        int alphaMax;
        int redMin;
        int redMax;
        int greenMin;
        int greenMax;
        int blueMin;
        int blueMax;

        /**
         * Volume of the box computed from min and max coordinates.
         */
        int volume;
    }

    /**
     * Converts from RGBA coordinates to the corresponding array index.
     * The red, green and blue coordinates are in the range [0, 64], alpha is in the range [0, 8].
     * The shifts add up to multiples of 65 * 65 * 9 for red, 65 * 9 for green and 9 for blue.
     */
    private static int index(int r, int g, int b, int a) {
        // Worked check: red's shifts give 32768+1024+4096+128+8+1 = 38025 = 65·65·9, green's
        // 512+64+8+1 = 585 = 65·9, and blue's 8+1 = 9. So index(1,0,0,0) = 38025, and
        // index(64,64,64,8) = 2433600+37440+576+8 = 2471624, which is the last slot of the
        // 2471625-entry tables.
        return (r << 15) + (r << 10) + (g << 9) + (r << 12) + (r << 7) + (g << 6) + ((r + g + b) << 3) + r + g + b + a;
    }

    /**
     * Calculates the sum of values within the specified box range.
     *
     * @param box The coordinate range
     * @param c Value array to be summed
     * @return result of the sum
     */
    private static double volume(Box box, int[] c) {
        // Applies inclusion–exclusion over the 16 corners of the 4D box. Each corner is read from
        // the cumulative table and signed plus for an even number of min coordinates, minus for an
        // odd number. This leaves exactly the total over cells with min < coordinate ≤ max on
        // every axis. The arithmetic is done in int and only widened to double on return.
        return (c[index(box.redMax, box.greenMax, box.blueMax, box.alphaMax)] -
                c[index(box.redMax, box.greenMax, box.blueMax, box.alphaMin)] -
                c[index(box.redMax, box.greenMax, box.blueMin, box.alphaMax)] +
                c[index(box.redMax, box.greenMax, box.blueMin, box.alphaMin)] -
                c[index(box.redMax, box.greenMin, box.blueMax, box.alphaMax)] +
                c[index(box.redMax, box.greenMin, box.blueMax, box.alphaMin)] +
                c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMax)] -
                c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMin)] -
                c[index(box.redMin, box.greenMax, box.blueMax, box.alphaMax)] +
                c[index(box.redMin, box.greenMax, box.blueMax, box.alphaMin)] +
                c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMax)] -
                c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMin)] +
                c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMax)] -
                c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMin)] -
                c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMax)] +
                c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)]);
    }

    /**
     * Calculates the bottom part of a partial sum of cubes at a coordinate.
     *
     * @param box The coordinate range
     * @param dir The direction, one of a=0, b=1, g=2, r=3
     * @param c Value array to be summed
     * @return result of the sum
     */
    private static int bottom(Box box, int dir, int[] c) {
        // Returns the negated eight-corner sum taken with the dir axis fixed at its min. Adding
        // top for a position pos gives the box total with that axis clipped to (min, pos]. Since
        // it does not depend on pos, maximize computes it once per axis.
        switch (dir) {
            case 0:
                return -c[index(box.redMax, box.greenMax, box.blueMax, box.alphaMin)] +
                        c[index(box.redMax, box.greenMax, box.blueMin, box.alphaMin)] +
                        c[index(box.redMax, box.greenMin, box.blueMax, box.alphaMin)] -
                        c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMin)] +
                        c[index(box.redMin, box.greenMax, box.blueMax, box.alphaMin)] -
                        c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMin)] -
                        c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMin)] +
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)];
            case 1:
                return -c[index(box.redMax, box.greenMax, box.blueMin, box.alphaMax)] +
                        c[index(box.redMax, box.greenMax, box.blueMin, box.alphaMin)] +
                        c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMax)] -
                        c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMin)] +
                        c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMax)] -
                        c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMin)] -
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMax)] +
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)];
            case 2:
                return -c[index(box.redMax, box.greenMin, box.blueMax, box.alphaMax)] +
                        c[index(box.redMax, box.greenMin, box.blueMax, box.alphaMin)] +
                        c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMax)] -
                        c[index(box.redMax, box.greenMin, box.blueMin, box.alphaMin)] +
                        c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMax)] -
                        c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMin)] -
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMax)] +
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)];
            case 3:
                return -c[index(box.redMin, box.greenMax, box.blueMax, box.alphaMax)] +
                        c[index(box.redMin, box.greenMax, box.blueMax, box.alphaMin)] +
                        c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMax)] -
                        c[index(box.redMin, box.greenMax, box.blueMin, box.alphaMin)] +
                        c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMax)] -
                        c[index(box.redMin, box.greenMin, box.blueMax, box.alphaMin)] -
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMax)] +
                        c[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)];
        }
        // Reached only for a dir outside 0..3.
        return 0;
    }

    /**
     * Calculates the top part of a partial sum of cubes at a coordinate.
     *
     * @param box The coordinate range
     * @param dir The direction, one of a=0, b=1, g=2, r=3
     * @param pos Which coordinate to sum up to
     * @param c Value array to be summed
     * @return result of the sum
     */
    private static int top(Box box, int dir, int pos, int[] c) {
        // Applies eight-corner inclusion–exclusion over the other three axes with the dir axis
        // fixed at pos, giving the box total over cells whose dir coordinate is at most pos.
        switch (dir) {
            case 3:
                return (c[index(pos, box.greenMax, box.blueMax, box.alphaMax)] -
                        c[index(pos, box.greenMax, box.blueMax, box.alphaMin)] -
                        c[index(pos, box.greenMax, box.blueMin, box.alphaMax)] +
                        c[index(pos, box.greenMax, box.blueMin, box.alphaMin)] -
                        c[index(pos, box.greenMin, box.blueMax, box.alphaMax)] +
                        c[index(pos, box.greenMin, box.blueMax, box.alphaMin)] +
                        c[index(pos, box.greenMin, box.blueMin, box.alphaMax)] -
                        c[index(pos, box.greenMin, box.blueMin, box.alphaMin)]);
            case 2:
                return (c[index(box.redMax, pos, box.blueMax, box.alphaMax)] -
                        c[index(box.redMax, pos, box.blueMax, box.alphaMin)] -
                        c[index(box.redMax, pos, box.blueMin, box.alphaMax)] +
                        c[index(box.redMax, pos, box.blueMin, box.alphaMin)] -
                        c[index(box.redMin, pos, box.blueMax, box.alphaMax)] +
                        c[index(box.redMin, pos, box.blueMax, box.alphaMin)] +
                        c[index(box.redMin, pos, box.blueMin, box.alphaMax)] -
                        c[index(box.redMin, pos, box.blueMin, box.alphaMin)]);
            case 1:
                return (c[index(box.redMax, box.greenMax, pos, box.alphaMax)] -
                        c[index(box.redMax, box.greenMax, pos, box.alphaMin)] -
                        c[index(box.redMax, box.greenMin, pos, box.alphaMax)] +
                        c[index(box.redMax, box.greenMin, pos, box.alphaMin)] -
                        c[index(box.redMin, box.greenMax, pos, box.alphaMax)] +
                        c[index(box.redMin, box.greenMax, pos, box.alphaMin)] +
                        c[index(box.redMin, box.greenMin, pos, box.alphaMax)] -
                        c[index(box.redMin, box.greenMin, pos, box.alphaMin)]);
            case 0:
                return (c[index(box.redMax, box.greenMax, box.blueMax, pos)] -
                        c[index(box.redMax, box.greenMax, box.blueMin, pos)] -
                        c[index(box.redMax, box.greenMin, box.blueMax, pos)] +
                        c[index(box.redMax, box.greenMin, box.blueMin, pos)] -
                        c[index(box.redMin, box.greenMax, box.blueMax, pos)] +
                        c[index(box.redMin, box.greenMax, box.blueMin, pos)] +
                        c[index(box.redMin, box.greenMin, box.blueMax, pos)] -
                        c[index(box.redMin, box.greenMin, box.blueMin, pos)]);
        }
        // Same fallback as bottom for a dir outside 0..3.
        return 0;
    }

    /**
     * Calculates the variance in a coordinate range.
     *
     * @param box The coordinate range
     */
    private double variance(Box box) {
        // xx, xy, xz and xw are the box's channel sums and dr its pixel count. ww is the box total
        // of squared values, taken with the same 16-corner pattern as volume but in double,
        // because sumSquares is double.
        double xx = volume(box, sumRed);
        double xy = volume(box, sumGreen);
        double xz = volume(box, sumBlue);
        double xw = volume(box, sumAlpha);
        double dr = volume(box, count);

        double ww = (sumSquares[index(box.redMax, box.greenMax, box.blueMax, box.alphaMax)]
                - sumSquares[index(box.redMax, box.greenMax, box.blueMax, box.alphaMin)]
                - sumSquares[index(box.redMax, box.greenMax, box.blueMin, box.alphaMax)]
                + sumSquares[index(box.redMax, box.greenMax, box.blueMin, box.alphaMin)]
                - sumSquares[index(box.redMax, box.greenMin, box.blueMax, box.alphaMax)]
                + sumSquares[index(box.redMax, box.greenMin, box.blueMax, box.alphaMin)]
                + sumSquares[index(box.redMax, box.greenMin, box.blueMin, box.alphaMax)]
                - sumSquares[index(box.redMax, box.greenMin, box.blueMin, box.alphaMin)]
                - sumSquares[index(box.redMin, box.greenMax, box.blueMax, box.alphaMax)]
                + sumSquares[index(box.redMin, box.greenMax, box.blueMax, box.alphaMin)]
                + sumSquares[index(box.redMin, box.greenMax, box.blueMin, box.alphaMax)]
                - sumSquares[index(box.redMin, box.greenMax, box.blueMin, box.alphaMin)]
                + sumSquares[index(box.redMin, box.greenMin, box.blueMax, box.alphaMax)]
                - sumSquares[index(box.redMin, box.greenMin, box.blueMax, box.alphaMin)]
                - sumSquares[index(box.redMin, box.greenMin, box.blueMin, box.alphaMax)]
                + sumSquares[index(box.redMin, box.greenMin, box.blueMin, box.alphaMin)]);

        // Computes the sum of squares minus |sum|²/n, which is the box's total squared distance of
        // pixels from their mean colour. Example: two pixels with red 0 and 100 and other channels
        // 0 give 10000 − 100²/2 = 5000.
        return ww - (xx * xx + xy * xy + xz * xz + xw * xw) / dr;
    }

    /**
     * Finds the cut position in [first, last) along dir that gives the largest combined
     * variance term of both halves.
     *
     * @return the cut position (-1 if none was found) and its value
     */
    private Object[] maximize(Box box, int dir, int first, int last, double wholeR, double wholeG, double wholeB, double wholeW, double wholeD) {
        // The parts of each half sum that do not move with the cut position are computed once,
        // before the loop.
        int baseR = bottom(box, dir, sumRed);
        int baseG = bottom(box, dir, sumGreen);
        int baseB = bottom(box, dir, sumBlue);
        int baseW = bottom(box, dir, sumAlpha);
        int baseD = bottom(box, dir, count);

        // Because max starts at 0, a cut is reported only if it scores above 0; otherwise cut
        // stays −1 and max stays 0.
        double max = 0.0D;
        int cut = -1;
        double halfR, halfG, halfB, halfW, halfD;

        // Cut i splits the box into (min, i] and (i, max] on this axis. With first = min+1 and
        // last = max from the caller, both halves are at least one level wide.
        for (int i = first; i < last; i++) {

            halfR = baseR + top(box, dir, i, sumRed);
            halfG = baseG + top(box, dir, i, sumGreen);
            halfB = baseB + top(box, dir, i, sumBlue);
            halfW = baseW + top(box, dir, i, sumAlpha);
            halfD = baseD + top(box, dir, i, count);


            // A half with no pixels would divide by zero and cannot give a palette colour, so the
            // position is skipped; the same check guards the upper half below.
            if (halfD == 0D) {
                continue;
            }

            // For a fixed box, total squared error is ww minus Σ|sum|²/n over its parts.
            // Maximizing this term over both halves therefore minimizes their combined error after
            // the cut.
            double temp = (halfR * halfR + halfG * halfG + halfB * halfB + halfW * halfW) / halfD;

            // Each upper-half total is the whole box total minus the lower half's.
            halfR = wholeR - halfR;
            halfG = wholeG - halfG;
            halfB = wholeB - halfB;
            halfW = wholeW - halfW;
            halfD = wholeD - halfD;

            if (halfD == 0D) {
                continue;
            }

            temp += (halfR * halfR + halfG * halfG + halfB * halfB + halfW * halfW) / halfD;

            // The strict comparison keeps the lowest position among equal scores.
            if (temp > max) {
                max = temp;
                cut = i;
            }
        }

        // Returned autoboxed as Integer and Double, which quantize unboxes in that order.
        return new Object[] {cut, max};
    }

    public final Object[] quantize(int[] pixels, int width, int height) {
        int rh, gh, bh, inr, ing, inb, inw, ind, line;

        // Build up histogram.
        for (int y = 0, p = 0; y < height; y++) {
            // p walks the pixels in row-major order, so pixels must hold at least width·height
            // entries with no padding between rows.
            for (int x = 0; x < width; x++, p++) {
                int inColor = pixels[p];

                // Reduce red, green and blue to 6 bits and alpha to 3 bits, pre-add 1
                ind = index(
                        ((inr = (inColor >> 16) & 0xFF) >> 2) + 1,
                        ((ing = (inColor >> 8) & 0xFF) >> 2) + 1,
                        ((inb = inColor & 0xFF) >> 2) + 1,
                        ((inw = inColor >>> 24) >> 5) + 1);

                // Example: 0xFF804020 gives alpha 255>>5 = 7 → 8, red 128>>2 = 32 → 33, green
                // 64>>2 = 16 → 17, and blue 32>>2 = 8 → 9. The >>> keeps alpha in 0..255. The sums
                // store the full 0..255 values rather than the reduced ones, so palette means keep
                // full precision.
                count[ind]++;
                sumRed[ind] += inr;
                sumGreen[ind] += ing;
                sumBlue[ind] += inb;
                sumAlpha[ind] += inw;
                sumSquares[ind] += (inr * inr + ing * ing + inb * inb + inw * inw);
            }
        }

        // prev is the index distance between neighbouring red levels. So line − prev is the same
        // (g, b, a) cell one red level lower, which the previous r pass has already made
        // cumulative; for r = 1 it lands in the all-zero r = 0 plane.
        int prev = index(1, 0, 0, 0);

        // Build moments from statistics
        for (int r = 1; r <= 64; ++r) {
            // The volume arrays hold running totals over green, blue and alpha for this red level,
            // indexed b·9 + a, and are reset for each r.
            int[] volumeCount = new int[65 * 9];
            int[] volumeRed = new int[65 * 9];
            int[] volumeGreen = new int[65 * 9];
            int[] volumeBlue = new int[65 * 9];
            int[] volumeAlpha = new int[65 * 9];
            double[] volumeSquares = new double[65 * 9];
            // rh, gh and bh are index's red, green and blue terms precomputed at each loop level,
            // so line below equals index(r, g, b, a).
            rh = r + (r << 15) + (r << 10) + (r << 12) + (r << 7) + (r << 3);
            for (int g = 1; g <= 64; ++g) {
                // The area arrays hold running totals over blue and alpha for this (r, g), indexed
                // by a, and are reset for each g.
                int[] areaCount = new int[9];
                int[] areaRed = new int[9];
                int[] areaGreen = new int[9];
                int[] areaBlue = new int[9];
                int[] areaAlpha = new int[9];
                double[] areaSquares = new double[9];
                gh = g + (g << 9) + (g << 6) + (g << 3);
                for (int b = 1; b <= 64; ++b) {
                    // The line totals accumulate along alpha for this (r, g, b) and are reset for
                    // each b.
                    int lineCount = 0;
                    int lineRed = 0;
                    int lineGreen = 0;
                    int lineBlue = 0;
                    int lineAlpha = 0;
                    double lineSquares = 0D;
                    bh = b + (b << 3);
                    for (int a = 1; a <= 8; ++a) {
                        line = rh + gh + bh + a;
                        // Each raw cell is read here before it is overwritten with its cumulative
                        // value later in the same step, so the in-place conversion never mistakes
                        // a converted cell for raw data.
                        lineCount += count[line];
                        lineRed += sumRed[line];
                        lineGreen += sumGreen[line];
                        lineBlue += sumBlue[line];
                        lineAlpha += sumAlpha[line];
                        lineSquares += sumSquares[line];

                        // After this step, areaX[a] sums all cells with blue ≤ b and alpha ≤ a at
                        // this (r, g).
                        areaCount[a] += lineCount;
                        areaRed[a] += lineRed;
                        areaGreen[a] += lineGreen;
                        areaBlue[a] += lineBlue;
                        areaAlpha[a] += lineAlpha;
                        areaSquares[a] += lineSquares;

                        // volumeX[v] then extends that sum over every green level ≤ g at this r.
                        int v = b * 9 + a;
                        volumeCount[v] += areaCount[a];
                        volumeRed[v] += areaRed[a];
                        volumeGreen[v] += areaGreen[a];
                        volumeBlue[v] += areaBlue[a];
                        volumeAlpha[v] += areaAlpha[a];
                        volumeSquares[v] += areaSquares[a];

                        // Adding the cumulative value one red level lower completes the 4D prefix
                        // sum, so the entry covers every cell with each coordinate at or below (r,
                        // g, b, a).
                        count[line] = count[line - prev] + volumeCount[v];
                        sumRed[line] = sumRed[line - prev] + volumeRed[v];
                        sumGreen[line] = sumGreen[line - prev] + volumeGreen[v];
                        sumBlue[line] = sumBlue[line - prev] + volumeBlue[v];
                        sumAlpha[line] = sumAlpha[line - prev] + volumeAlpha[v];
                        sumSquares[line] = sumSquares[line - prev] + volumeSquares[v];
                    }
                }
            }
        }

        // vv[k] is the variance of cube[k], or 0 once the box cannot or need not be cut; it
        // decides which box is cut next.
        Box[] cube = new Box[256];
        double[] vv = new double[256];
        for (int i = 0; i < 256; ++i) {
            cube[i] = new Box();
        }

        int next = 0;
        // The first box spans the whole space: its 0 bounds are exclusive, so it covers levels
        // 1..64 and 1..8, where the histogram put every pixel.
        cube[next].redMin = cube[next].greenMin = cube[next].blueMin = cube[next].alphaMin = 0;
        cube[next].redMax = cube[next].greenMax = cube[next].blueMax = 64;
        cube[next].alphaMax = 8;


        // Each pass cuts cube[next] in two, keeping the lower part in cube[next] and the upper
        // part in cube[i].
        for (int i = 1; i < 256; ++i) {
            Box box = cube[next];
            Box newBox = cube[i];

            // These are the totals of the box being cut, passed to maximize so it can get each
            // upper half by subtraction.
            double wholeR = volume(box, sumRed);
            double wholeG = volume(box, sumGreen);
            double wholeB = volume(box, sumBlue);
            double wholeW = volume(box, sumAlpha);
            double wholeD = volume(box, count);

            Object[] maxR = maximize(box, 3, box.redMin + 1, box.redMax, wholeR, wholeG, wholeB, wholeW, wholeD);
            int cutR = (Integer) maxR[0];
            double bestR = (Double) maxR[1];
            Object[] maxG = maximize(box, 2, box.greenMin + 1, box.greenMax, wholeR, wholeG, wholeB, wholeW, wholeD);
            int cutG = (Integer) maxG[0];
            double bestG = (Double) maxG[1];
            Object[] maxB = maximize(box, 1, box.blueMin + 1, box.blueMax, wholeR, wholeG, wholeB, wholeW, wholeD);
            int cutB = (Integer) maxB[0];
            double bestB = (Double) maxB[1];
            Object[] maxW = maximize(box, 0, box.alphaMin + 1, box.alphaMax, wholeR, wholeG, wholeB, wholeW, wholeD);
            int cutW = (Integer) maxW[0];
            double bestW = (Double) maxW[1];

            boolean split = true;
            int dir;
            // The largest score wins; ties go to red, then green, then blue, then alpha.
            if (bestR >= bestG && bestR >= bestB && bestR >= bestW) {
                dir = 3;
                // No usable cut was found, so this box can't be split
                if (cutR < 0) {
                    // Since maximize starts from 0, cutR < 0 means bestR is 0, and because it is
                    // the largest, every axis scored 0.
                    split = false;
                }
            } else if (bestG >= bestR && bestG >= bestB && bestG >= bestW) {
                dir = 2;
            } else if (bestB >= bestR && bestB >= bestG && bestB >= bestW) {
                dir = 1;
            } else {
                dir = 0;
            }

            if (split) {
                // The new box takes the old box's upper bounds; the switch sets the cut axis and
                // copies the other min bounds.
                newBox.redMax = box.redMax;
                newBox.greenMax = box.greenMax;
                newBox.blueMax = box.blueMax;
                newBox.alphaMax = box.alphaMax;

                switch (dir) {
                    // a = 0, b = 1, g = 2, r = 3
                    case 0:
                        // The old box keeps (min, cut] on the cut axis and the new box gets (cut,
                        // max].
                        box.alphaMax = cutW;
                        newBox.alphaMin = cutW;
                        newBox.redMin = box.redMin;
                        newBox.greenMin = box.greenMin;
                        newBox.blueMin = box.blueMin;
                        break;

                    case 1:
                        box.blueMax = cutB;
                        newBox.blueMin = cutB;
                        newBox.redMin = box.redMin;
                        newBox.greenMin = box.greenMin;
                        newBox.alphaMin = box.alphaMin;
                        break;

                    case 2:
                        box.greenMax = cutG;
                        newBox.greenMin = cutG;
                        newBox.redMin = box.redMin;
                        newBox.blueMin = box.blueMin;
                        newBox.alphaMin = box.alphaMin;
                        break;

                    case 3:
                        box.redMax = cutR;
                        newBox.redMin = cutR;
                        newBox.greenMin = box.greenMin;
                        newBox.blueMin = box.blueMin;
                        newBox.alphaMin = box.alphaMin;
                        break;
                }

                // Volume counts grid cells, not pixels. For example, red bounds (32, 33] with full
                // ranges elsewhere give 1·64·64·8 = 32768.
                box.volume = (box.redMax - box.redMin) * (box.greenMax - box.greenMin) *
                        (box.blueMax - box.blueMin) * (box.alphaMax - box.alphaMin);
                newBox.volume = (newBox.redMax - newBox.redMin) * (newBox.greenMax - newBox.greenMin) *
                        (newBox.blueMax - newBox.blueMin) * (newBox.alphaMax - newBox.alphaMin);

                // A one-cell box cannot be cut further, so it scores 0 and is never picked again.
                vv[next] = box.volume > 1 ? variance(box) : 0D;
                vv[i] = newBox.volume > 1 ? variance(newBox) : 0D;
            } else {
                // The box is retired with score 0, and i is stepped back so the next cut fills the
                // same slot.
                vv[next] = 0.0D;
                i--;
            }

            // Picks the box with the largest score among the i + 1 in use; ties keep the lowest
            // index.
            next = 0;

            double temp = vv[next];

            for (int k = 1; k <= i; ++k) {
                if (vv[k] > temp) {
                    temp = vv[k];
                    next = k;
                }
            }
            // Every box scores 0 or less, so no further cut can help and the loop ends with fewer
            // than 256 boxes.
            if (temp <= 0.0D) {
                break;
            }
        }

        // rgb holds three bytes per palette entry and alpha holds one.
        byte[] rgb = new byte[256 * 3];
        byte[] alpha = new byte[256];
        for (int k = 0, i = 0; k < 256; ++k) {
            // Each channel's value is its mean over the pixels in the box, truncated by the cast;
            // values above 127 become negative Java bytes but keep their 0..255 bit pattern.
            // Unused boxes keep every bound at 0, so their weight is 0.
            double weight = volume(cube[k], count);
            if (weight != 0.0D) {
                alpha[k] = (byte) (volume(cube[k], sumAlpha) / weight);
                rgb[i++] = (byte) (volume(cube[k], sumRed) / weight);
                rgb[i++] = (byte) (volume(cube[k], sumGreen) / weight);
                rgb[i++] = (byte) (volume(cube[k], sumBlue) / weight);
            } else i += 4;
        }
        // The result holds the rgb array first and the alpha array second, each a byte[].
        return new Object[] {rgb, alpha};
    }
}
