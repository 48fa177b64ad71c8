package org.jpedal.render.output;

/**
 * An embedded font of the document kept for the output: its family name and font program.
 */
final class FontEntry {

    private final String name;
    private final byte[] data;
    private boolean written;

    FontEntry(final String name, final byte[] data) {
        this.name = name;
        this.data = data;
    }

    String getName() {
        return name;
    }

    byte[] getData() {
        return data;
    }

    /** True once the font files have been written. */
    boolean isWritten() {
        return written;
    }

    void setWritten() {
        written = true;
    }
}
