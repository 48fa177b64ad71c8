/*
 * Writes bytes into a caller-supplied fixed array through one cursor that each write advances.
 * setPosition lets a caller jump back to overwrite earlier bytes and then restore the end.
 */
package com.fenrevia.image.webp.encoder;

final class ByteSink {

    final byte[] buffer;

    private int position;

    ByteSink(final byte[] buffer) {
        this.buffer = buffer;
    }

    final int readUnsigned(final int position) {
        return buffer[position] & 0xFF;
    }

    final void writeByte(final byte value) {
        buffer[position++] = value;
    }

    final void writeThreeBytes(final byte[] data) {
        System.arraycopy(data, 0, buffer, position, 3);
        position += 3;
    }

    final void setPosition(final int pos) {
        position = pos;
    }

    final int getPosition() {
        return position;
    }

    final void writeShort(final short val) {
        // Little-endian: 0x1234 writes 0x34 and then 0x12.
        int i = val & 0xFFFF;
        buffer[position++] = (byte) i;
        buffer[position++] = (byte) (i >> 8);
    }
}
