/*
 * Approximates a Coons patch from twelve boundary control points and four corner colours. The
 * constructor traces the four Bézier edges into a closed path and keeps its bounds. buildTriangles
 * samples the edges, evaluates the Coons surface on a square grid with bilinearly blended corner
 * colours, and splits each grid cell into two coloured triangles with their own bounds.
 * sampleTriangle then returns a point's interpolated opaque colour inside one triangle, or 0.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

final class CoonsPatch {

    private final GeneralPath outline;

    /**
     * Bounds of the outline, assigned after the triangles are built.
     */
    final float minX, minY, maxX, maxY;

    /**
     * Two triangles per grid cell; resolution 4 gives 4*4*2 = 32.
     */
    CoonsTriangle[] triangles;

    CoonsPatch(final Point2D[] points, final Color[] cols, final int resolution) {

        this.outline = new GeneralPath();

        this.outline.moveTo(
                points[0].getX(),
                points[0].getY());

        // Edges run 0 to 3 via 1 and 2, 3 to 6 via 4 and 5, 6 to 9 via 7 and 8, then 9 back to 0
        // via 10 and 11, so points needs at least 12 entries.
        this.outline.curveTo(points[1].getX(), points[1].getY(),
                points[2].getX(), points[2].getY(),
                points[3].getX(), points[3].getY());

        this.outline.curveTo(points[4].getX(), points[4].getY(),
                points[5].getX(), points[5].getY(),
                points[6].getX(), points[6].getY());

        this.outline.curveTo(points[7].getX(), points[7].getY(),
                points[8].getX(), points[8].getY(),
                points[9].getX(), points[9].getY());

        this.outline.curveTo(points[10].getX(), points[10].getY(),
                points[11].getX(), points[11].getY(),
                points[0].getX(), points[0].getY());

        this.outline.closePath();

        final Rectangle2D bb = this.outline.getBounds2D();

        buildTriangles(points, cols, resolution);

        this.minY = (float) bb.getMinY();
        this.minX = (float) bb.getMinX();
        this.maxX = (float) bb.getMaxX();
        this.maxY = (float) bb.getMaxY();
    }

    private void buildTriangles(final Point2D[] controlPoints, final Color[] c, int res) {

        // C1 and C2 are the u = 0 and u = 1 edges, both running from the 0/3 side to the 9/6 side,
        // so index j means the same v on each. D1 and D2 are the v = 0 and v = 1 edges, running
        // from 0/9 towards 3/6. All have resolution + 1 samples, which the indexing below relies
        // on.
        final Point2D[] C1 = sampleCurve(controlPoints[0], controlPoints[11], controlPoints[10], controlPoints[9], res);
        final Point2D[] C2 = sampleCurve(controlPoints[3], controlPoints[4], controlPoints[5], controlPoints[6], res);
        final Point2D[] D1 = sampleCurve(controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3], res);
        final Point2D[] D2 = sampleCurve(controlPoints[9], controlPoints[8], controlPoints[7], controlPoints[6], res);

        final int total = C1.length * C2.length;
        final float[] randomXsampled = new float[total];
        final float[] randomYsampled = new float[total];
        final int[] cols = new int[total];

        // Starts one step below 0 because it is incremented at the top of each row, so the first
        // row uses u = 0 and the last reaches 1, up to float rounding.
        float u = -1f / (C1.length - 1);
        float v;

        // Entry 0 is the corner at u=0,v=0, entry 1 at u=1,v=0, entry 2 at u=1,v=1 and entry 3 at
        // u=0,v=1, matching the weights in the blend below.
        final int[][] cCols = new int[4][3];
        for (int i = 0; i < 4; i++) {
            cCols[i] = new int[]{c[i].getRed(), c[i].getGreen(), c[i].getBlue()};
        }

        int ii = 0;
        final int[] col = new int[3];

        // Patch corners: (x3,y3) is point 0, (x1,y1) point 9, (x4,y4) point 3 and (x2,y2) point 6.
        final double x1 = C1[C1.length - 1].getX();
        final double y1 = C1[C1.length - 1].getY();
        final double x2 = C2[C1.length - 1].getX();
        final double y2 = C2[C1.length - 1].getY();
        final double x3 = C1[0].getX();
        final double y3 = C1[0].getY();
        final double x4 = C2[0].getX();
        final double y4 = C2[0].getY();

        for (int i = 0; i < C1.length; i++) {

            u += 1f / (C1.length - 1);
            final double mu = 1 - u;
            v = -1f / (C2.length - 1);

            for (int j = 0; j < C2.length; j++) {

                v += 1f / (C2.length - 1);
                final double mv = 1 - v;

                // Coons formula: the blend between C1 and C2 plus the blend between D1 and D2,
                // minus the bilinear blend of the corners. At u = 0 the D terms cancel the corner
                // term and leave exactly C1[j], so the surface meets every edge.
                final double x_u_v = mu * C1[j].getX() + u * C2[j].getX();
                final double y_u_v = mu * C1[j].getY() + u * C2[j].getY();
                final double x_w_k = mv * D1[i].getX() + v * D2[i].getX();
                final double y_w_k = mv * D1[i].getY() + v * D2[i].getY();
                final double X_u_w_k = mu * (mv * x3 + v * x1) + u * (mv * x4 + v * x2);
                final double y_u_w_k = mu * (mv * y3 + v * y1) + u * (mv * y4 + v * y2);

                randomXsampled[ii] = (float) (x_u_v + x_w_k - X_u_w_k);
                randomYsampled[ii] = (float) (y_u_v + y_w_k - y_u_w_k);

                //average colour
                for (int f = 0; f < 3; f++) {
                    // At the centre (u = v = 0.5) each corner contributes a quarter; the cast
                    // truncates.
                    col[f] = (int) ((mu * (mv * cCols[0][f] + v * cCols[3][f]) + u * (mv * cCols[1][f] + v * cCols[2][f])));
                }

                // Packed as 0xRRGGBB with no alpha byte; sampleTriangle adds alpha 255.
                cols[ii] = (col[0] << 16) + (col[1] << 8) + col[2];

                ii++;

            }
        }

        // The shift binds looser than the multiplication, so this is (n-1)^2 * 2 for n samples per
        // edge.
        this.triangles = new CoonsTriangle[(C1.length - 1) * (C1.length - 1) << 1];
        ii = 0;

        for (int k = 0; k < C1.length - 1; k++) {
            int kres = k * C1.length, kkres = (k + 1) * C1.length;

            for (int l = 0; l < C1.length - 1; l++) {
                // ref1 and ref2 are adjacent columns on row k, and ref3 and ref4 are the same
                // columns on row k+1. The cell is split along the ref2–ref3 diagonal into (ref1,
                // ref2, ref3) and (ref2, ref4, ref3).
                final int ref1 = kres + l;
                final int ref2 = ref1 + 1;
                final int ref3 = kkres + l;
                final int ref4 = ref3 + 1;

                CoonsTriangle t = new CoonsTriangle();
                t.x1 = randomXsampled[ref1];
                t.y1 = randomYsampled[ref1];
                t.x2 = randomXsampled[ref2];
                t.y2 = randomYsampled[ref2];
                t.x3 = randomXsampled[ref3];
                t.y3 = randomYsampled[ref3];
                t.color1 = cols[ref1];
                t.color2 = cols[ref2];
                t.color3 = cols[ref3];
                this.triangles[ii++] = t;

                t = new CoonsTriangle();
                t.x1 = randomXsampled[ref2];
                t.y1 = randomYsampled[ref2];
                t.x2 = randomXsampled[ref4];
                t.y2 = randomYsampled[ref4];
                t.x3 = randomXsampled[ref3];
                t.y3 = randomYsampled[ref3];
                t.color1 = cols[ref2];
                t.color2 = cols[ref4];
                t.color3 = cols[ref3];
                this.triangles[ii++] = t;
            }
        }
        for (CoonsTriangle bb : this.triangles){
            bb.minX = Math.min(Math.min(bb.x1,bb.x2), bb.x3);
            bb.maxX = Math.max(Math.max(bb.x1,bb.x2), bb.x3);
            bb.minY = Math.min(Math.min(bb.y1,bb.y2), bb.y3);
            bb.maxY = Math.max(Math.max(bb.y1,bb.y2), bb.y3);
        }

    }


    /**
     * Returns a itself, then the curve at t = i/resolution; resolution 4 gives t = 0.25, 0.5, 0.75
     * and 1.
     */
    private static Point2D[] sampleCurve(final Point2D a, final Point2D b, final Point2D c, final Point2D d, final int resolution) {

        final Point2D[] samples = new Point2D[1 + resolution];

        samples[0] = a;

        for (int i = 1; i <= resolution; i++) {
            final float t = (1 / (float) resolution) * i;
            samples[i] = BitReader.cubicBezierPoint(t, a, b, c, d);
        }

        return samples;
    }

    /**
     * Barycentric weights a, b and c belong to vertices 1, 2 and 3, measured relative to vertex 3.
     * d is twice the signed area, so a degenerate triangle returns 0. Inside or on the edge, each
     * channel is interpolated and alpha is 255; at vertex 1, a = 1 and the result is color1 made
     * opaque. If any weight is negative, the point is outside and 0 is returned.
     */
    static int sampleTriangle(final CoonsTriangle t1, final float x, final float y) {

        // barycentric coordinates of the point within the triangle
        final float x3 = x - t1.x3;
        final float y2 = t1.x3 - t1.x2;
        final float x1 = t1.x1 - t1.x3;
        final float x2 = y - t1.y3;
        final float y3 = t1.y2 - t1.y3;
        final float y1 = t1.y1 - t1.y3;

        final float d = y3 * x1 + y2 * y1;

        if (d == 0) {
            return 0;
        }

        final float a = (y3 * x3 + y2 * x2) / d;
        final float b = (x1 * x2 + (-y1) * x3) / d;
        final float c = 1 - a - b;

        if (!(a < 0) && !(b < 0) && !(c < 0)) {
            return (255 << 24) + ((int) (a * ((t1.color1 >> 16) & 255) + b * ((t1.color2 >> 16) & 255) + c * ((t1.color3 >> 16) & 255)) << 16) +
                    ((int) (a * ((t1.color1 >> 8) & 255) + b * ((t1.color2 >> 8) & 255) + c * ((t1.color3 >> 8) & 255)) << 8) +
                    ((int) (a * (t1.color1 & 255) + b * (t1.color2 & 255) + c * (t1.color3 & 255)));
        } else {
            return 0;
        }
    }
}
