package org.jpedal.color;

import java.awt.Color;

/**
 * A plain colour as a {@link PdfPaint}.
 */
public class PdfColor extends Color implements PdfPaint {

    /** A colour from its RGB components (0-255). */
    public PdfColor(final int r, final int g, final int b) {
        super(r, g, b);
    }

    @Override
    public boolean isPattern() {
        return false;
    }

    @Override
    public boolean isTexture() {
        return false;
    }
}
