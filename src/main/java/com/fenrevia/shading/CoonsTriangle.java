package com.fenrevia.shading;

/**
 * One triangle of a sampled Coons patch: its corners, their RGB colours and its bounds.
 */
final class CoonsTriangle {

    float x1, y1, x2, y2, x3, y3;

    float minX, maxX, minY, maxY;

    int color1, color2, color3;
}
