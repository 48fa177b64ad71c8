/*
 * Derives the placement geometry of one PDF image from its 3x3 transform, whose row 2 holds the
 * translation. The constructor computes everything once into final fields: four corner points,
 * their axis-aligned extent, the scale along each axis and a flag for rotation, skew or flip. The
 * instances are immutable, and other methods only read these values: to test whether two images
 * sit on one line, to measure a signed gap between them, and to test the extent against a clip
 * region.
 */
package org.jpedal.render.output;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Pre-computed geometric data for a single pdf image
 *
 * Setting up constructor calculates everything, other methods use or return those values
 */
final class ImageTransform {

    /**
     * Kept as the caller's array, not copied. getMatrix hands out this same array, so any change a
     * caller makes is seen by onSameLine and signedDistance.
     */
    private final float[][] matrix;

    private final float height;
    /**
     * Order is origin, origin plus imageHeight along the first axis, origin plus one unit along
     * the second axis, then both; onSameLine and signedDistance depend on index 0 and index 1.
     */
    private final float[][] corners;
    /**
     * Holds minX, minY, maxX, maxY of the four corners.
     */
    private final float[] extent;

    private final float scaleX;
    private final float scaleY;

    private final boolean rotated;

    //set-up and calculate all the values
    ImageTransform(final float[][] pdfTransform, final float imageHeight) {

        matrix = pdfTransform;
        this.height=imageHeight;

        //compute transform matrices for corners
        float[][] identity = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        // Each helper matrix carries its corner's untransformed offset in row 2, so that after
        // transforming, row 2 is the corner's position.
        float[][] scaleMatrixHeight = {{1, 0, 0}, {0, 1, 0}, {imageHeight, 0, 1}};
        float[][] scaleMatrixWidth = {{1, 0, 0}, {0, 1, 0}, {0, 1, 1}};
        float[][] scaleMatrixBoth = {{1, 0, 0}, {0, 1, 0}, {imageHeight, 1, 1}};

        // Apply rotation, skew if needed
        if (pdfTransform[0][1] == 0 && pdfTransform[1][0] == 0) {
            // No rotation, just scale
            scaleMatrixHeight[2][0] *= pdfTransform[0][0];
            scaleMatrixBoth[2][0] *= pdfTransform[0][0];

            // Assignment matches scaling here because the entry starts at 1. Example: a=2, d=3,
            // translation (10,20), height 50 gives corners (10,20), (110,20), (10,23), (110,23).
            scaleMatrixWidth[2][1] = pdfTransform[1][1];
            scaleMatrixBoth[2][1] = pdfTransform[1][1];
        } else {
            // Rotation present
            float[][] matrix_rotate = {{pdfTransform[0][0], pdfTransform[0][1], 0}, {pdfTransform[1][0], pdfTransform[1][1], 0}, {0, 0, 1}};
            // Without rotation or skew, the offsets are combined through
            // ImageTypeDetector.multiply with only the 2x2 linear part of the transform; the
            // translation is added separately below.
            scaleMatrixHeight = ImageTypeDetector.multiply(scaleMatrixHeight, matrix_rotate);
            scaleMatrixWidth = ImageTypeDetector.multiply(scaleMatrixWidth, matrix_rotate);
            scaleMatrixBoth = ImageTypeDetector.multiply(scaleMatrixBoth, matrix_rotate);
        }
        // Add translation
        identity[2][0] += pdfTransform[2][0];
        identity[2][1] += pdfTransform[2][1];

        scaleMatrixHeight[2][0] += pdfTransform[2][0];
        scaleMatrixHeight[2][1] += pdfTransform[2][1];

        scaleMatrixWidth[2][0] += pdfTransform[2][0];
        scaleMatrixWidth[2][1] += pdfTransform[2][1];

        scaleMatrixBoth[2][0] += pdfTransform[2][0];
        scaleMatrixBoth[2][1] += pdfTransform[2][1];

        corners = new float[][]{
                {identity[2][0], identity[2][1]},
                {scaleMatrixHeight[2][0], scaleMatrixHeight[2][1]},
                {scaleMatrixWidth[2][0], scaleMatrixWidth[2][1]},
                {scaleMatrixBoth[2][0], scaleMatrixBoth[2][1]}};

        // For the example above the extent is [10, 20, 110, 23].
        extent = computeBounds(corners);

        // scale in each direction
        scaleX = pdfTransform[0][1] == 0 ? Math.abs(pdfTransform[0][0]) : (float) Math.sqrt(pdfTransform[0][0] * pdfTransform[0][0] + pdfTransform[0][1] * pdfTransform[0][1]);
        scaleY = pdfTransform[1][0] == 0 ? Math.abs(pdfTransform[1][1]) : (float) Math.sqrt(pdfTransform[1][0] * pdfTransform[1][0] + pdfTransform[1][1] * pdfTransform[1][1]);


        //set flag if rotated, skewed or flipped
        rotated = pdfTransform[0][1] != 0 || pdfTransform[1][0] != 0 || pdfTransform[0][0] < 0 || pdfTransform[1][1] < 0;

    }

    private static float[] computeBounds(float[][] corners) {
        float minX = corners[0][0];
        float maxX = corners[0][0];
        float minY = corners[0][1];
        float maxY = corners[0][1];

        // Starts from corner 0, so it needs at least one corner; the constructor always passes
        // four.
        for (int i = 1; i < corners.length; i++) {
            if (minX > corners[i][0]) {
                minX = corners[i][0];
            }
            if (maxX < corners[i][0]) {
                maxX = corners[i][0];
            }
            if (minY > corners[i][1]) {
                minY = corners[i][1];
            }
            if (maxY < corners[i][1]) {
                maxY = corners[i][1];
            }
        }

        return new float[]{minX, minY, maxX, maxY};
    }

    final boolean onSameLine(final ImageTransform other) {
        final float[][] otherMatrix = other.matrix;

        //check if rotated
        if (rotated) {

            // Only this image's rotated flag picks the branch; the other image's own orientation
            // is ignored.
            float epsilon =0.1f;

            float x = otherMatrix[2][0];
            float y = otherMatrix[2][1];

            // The line runs through corners 0 and 1, along the image's first transformed axis, and
            // the other image's origin must lie within 0.1 of it.
            float deltaX = corners[1][0] - corners[0][0];
            // A vertical line has no slope, so only the x distance is compared.
            if (deltaX == 0) {
                return Math.abs(x - corners[0][0]) < epsilon;
            }

            final float m = (corners[1][1] - corners[0][1]) / deltaX;
            float expectedY = m * (x - corners[0][0]) + corners[0][1];
            return Math.abs(y - expectedY) < epsilon;
        } else {

            //if not rotated just check y values
            if (Math.abs(matrix[2][1] - otherMatrix[2][1]) < 1) {
                return true;
            }

        }
        return false;
    }

    final static float signedDistance(final ImageTransform firstInLine, final ImageTransform secondInLine) {

        if (firstInLine.rotated) {
            // The distance is taken from the first image's origin to corner 1 of the second image.
            float[] firstCornerInNext = secondInLine.corners[1];

            float dx = firstCornerInNext[0] - firstInLine.matrix[2][0];
            float dy = firstCornerInNext[1] - firstInLine.matrix[2][1];
            float distance = (float) Math.sqrt(dx * dx + dy * dy);

            // Calculate line orientation
            double lineAngle = Math.toDegrees(Math.atan2(
                    firstCornerInNext[1] - firstInLine.matrix[2][1],
                    firstCornerInNext[0] - firstInLine.matrix[2][0]));

            // This is the direction from the first image's corner 1 back to its corner 0; a line
            // within 90 degrees of it keeps a positive distance.
            double firstImageAngle = Math.toDegrees(Math.atan2(
                    firstInLine.corners[0][1] - firstInLine.corners[1][1],
                    firstInLine.corners[0][0] - firstInLine.corners[1][0]));

            // Normalize angles to 0-360 range
            lineAngle = normalizeAngle(lineAngle);
            firstImageAngle = normalizeAngle(firstImageAngle);

            // Check if line is same direction as first image
            double angleDifference = Math.abs(lineAngle - firstImageAngle);
            if (angleDifference > 180) {
                angleDifference = 360 - angleDifference;
            }

            if (!(angleDifference < 90)) {
                // Line is going opposite direction to first image
                // So marked as negative
                distance = -distance;
            }

            return distance;
        } else {
            //if not rotated just subtract X values
            return firstInLine.matrix[2][0] - secondInLine.matrix[2][0] - secondInLine.height * secondInLine.scaleX;
        }
    }

    //getters

    final float[][] getMatrix() {
        return matrix;
    }

    final float getScaleY() {
        return scaleY;
    }

    final float getScaleX() {
        return scaleX;
    }

    final boolean isRotated() {
        return rotated;
    }

    final float getHeight() {
        return height;
    }

    /**
     * Gives x, y, width and height, e.g. extent [10,20,110,23] becomes [10,20,100,3].
     */
    final float[] getBounds() {
        return new float[]{extent[0], extent[1], extent[2] - extent[0], extent[3] - extent[1]};
    }

    /**
     * A fresh copy each call, unlike getCorners and getMatrix, which return the stored arrays.
     */
    final float[] getExtent() {
        return new float[]{extent[0], extent[1], extent[2], extent[3]};
    }

    final float[][] getCorners() {
        return corners;
    }

    //returns true if the image extent lies completely outside the given bounds (limited by the clip if set)
    final boolean isOutside(final Rectangle2D imageClipBounds, final Area clip) {
        final float imageMinX = extent[0];
        final float imageMinY = extent[1];
        final float imageMaxX = extent[2];
        final float imageMaxY = extent[3];

        double checkImageMinX = imageClipBounds.getMinX();
        double checkImageMaxX = imageClipBounds.getMaxX();
        double checkImageMinY = imageClipBounds.getMinY();
        double checkImageMaxY = imageClipBounds.getMaxY();

        // With a clip present, the test region shrinks to the overlap of imageClipBounds and the
        // clip's bounding box; the clip's exact shape is not used.
        if (clip != null) {
            final Rectangle2D clipBounds = clip.getBounds2D();

            if (checkImageMinX < clipBounds.getMinX()) {
                checkImageMinX = clipBounds.getMinX();
            }
            if (checkImageMaxX > clipBounds.getMaxX()) {
                checkImageMaxX = clipBounds.getMaxX();
            }
            if (checkImageMinY < clipBounds.getMinY()) {
                checkImageMinY = clipBounds.getMinY();
            }
            if (checkImageMaxY > clipBounds.getMaxY()) {
                checkImageMaxY = clipBounds.getMaxY();
            }
        }

        // Touching edges do not count as outside, since the comparisons are strict.
        return imageMaxX < checkImageMinX ||
                imageMinX > checkImageMaxX ||
                imageMaxY < checkImageMinY ||
                imageMinY > checkImageMaxY;
    }

    /** True when the other transform has the same matrix and the same advance. */
    final boolean matches(final ImageTransform other) {
        for (int i = 0; i < 3; i++) {
            if (!java.util.Arrays.equals(matrix[i], other.matrix[i])) {
                return false;
            }
        }
        return height == other.height;
    }

    /** The gap (page units) along the line within which two runs count as touching: a fifth of the text size. */
    final float getMargin() {
        return scaleX * 0.2f;
    }

    private static double normalizeAngle(double angle) {
        // atan2 in degrees gives values in (-180, 180], so one addition of 360 brings every result
        // into [0, 360).
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }
}
