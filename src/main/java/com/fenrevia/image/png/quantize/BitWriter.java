package com.fenrevia.image.png.quantize;

import java.io.IOException;
import java.io.OutputStream;

import org.jpedal.utils.LogWriter;

/**
 * A bit-level write stream.
 *
 */
public final class BitWriter {

  /**
   * The buffer for the current bits to be written.
   */
  private int bitBuffer;

  /**
   * The number of bits in the bit buffer.
   */
  private int bitCount;

  /**
   * The output stream.
   */
  private final OutputStream output;

  /**
   * Creates a new BitWriter using the given OutputStream.
   *
   * @param output
   *            The OutputStream.
   */
  public BitWriter(final OutputStream output) {
    this.output = output;
  }

  /**
   * Pad remaining bits with zeros.
   */
  public void padToByte() {
    // Does nothing when already byte-aligned; otherwise it shifts in zeros until the partial byte
    // fills and is written.
    while (this.bitCount > 0) {
      this.bitBuffer <<= 1;
      this.bitCount++;
      if (this.bitCount == 8) {
        try {
          this.output.write(this.bitBuffer);

        } catch (final IOException e) {
          // The error is only logged; the buffer is still cleared below, so that byte's bits are
          // not kept.
          LogWriter.writeLog(e);
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
      }
    }
  }

  /**
   * Writes the Least Significant bits in data to the stream.
   *
   * @param data
   *            The data to write.
   * @param bits
   *            The number of bits to write.
   */
  public void writeBits(final int data, final int bits) {
    int dataBits = bits;
    while (dataBits > 0) {
      // Bits are packed most significant first, and len is how many still fit in the current byte.
      // Example: with 5 bits buffered, writing 4 bits takes the top 3 now, which completes a byte,
      // and the last bit starts the next one.
      final int len = Math.min(dataBits, 8 - this.bitCount);
      this.bitBuffer <<= len;
      // Subtraction binds tighter than the shift, and the shift tighter than the mask, so this
      // takes the next len bits just below position dataBits of data.
      this.bitBuffer |= data >>> dataBits - len & (1 << len) - 1;
      this.bitCount += len;
      dataBits -= len;
      if (this.bitCount == 8) {
        try {
          this.output.write(this.bitBuffer);
        } catch (final IOException e) {
          LogWriter.writeLog(e);
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
      }
    }
  }

  /**
   * Writes a byte of zeros, even if there are bits in the buffer.
   */
  public void writeZeroByte() {
    if (this.bitCount == 0) {
      try {
        this.output.write(0);
      } catch (final IOException e) {
        LogWriter.writeLog(e);
      }

    } else {
      // When unaligned, the eight zero bits straddle the current partial byte and the next one.
      writeBits(0, 8);
    }
  }
}
