/*
 * Holds one frame component's sampling factors and quantization table index.
 */
package com.fenrevia.image.jpeg.header;

public final class ComponentInfo {
    public int horizontalSampling;
    public int verticalSampling;
    public int quantTableId;
}
