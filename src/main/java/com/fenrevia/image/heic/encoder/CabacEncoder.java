/*
 * Packs bits into bytes and runs a context-adaptive binary arithmetic coder over the same output.
 * Raw bits from writeBits, writeUe, writeSe and writeFlag go straight to writeBit, while coded
 * bins from encodeContextBin, writeBypass and encodeTerminate narrow the range/low interval and
 * leave it through renormalize and emitBit. Every completed byte passes writeBit's zero-run check.
 * setContexts must be called before encodeContextBin, and toByteArray sees only whole bytes, so
 * flush or byteAlign first.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.raster.ByteArrayOutputBuffer;

final class CabacEncoder {

    /**
     * Read by encodeContextBin at (state << 2) + (range >> 6) - 4; the value found is taken off
     * range as the least probable subinterval.
     */
    private static final int[] nextStateMps = {
            128, 176, 208, 240, 128, 167, 197, 227, 128, 158, 187, 216, 123, 150, 178, 205, 116, 142,
            169, 195, 111, 135, 160, 185, 105, 128, 152, 175, 100, 122, 144, 166, 95, 116, 137, 158, 90, 110,
            130, 150, 85, 104, 123, 142, 81, 99, 117, 135, 77, 94, 111, 128, 73, 89, 105, 122, 69, 85, 100,
            116, 66, 80, 95, 110, 62, 76, 90, 104, 59, 72, 86, 99, 56, 69, 81, 94, 53, 65, 77, 89, 51, 62,
            73, 85, 48, 59, 69, 80, 46, 56, 66, 76, 43, 53, 63, 72, 41, 50, 59, 69, 39, 48, 56, 65, 37, 45,
            54, 62, 35, 43, 51, 59, 33, 41, 48, 56, 32, 39, 46, 53, 30, 37, 43, 50, 29, 35, 41, 48, 27, 33,
            39, 45, 26, 31, 37, 43, 24, 30, 35, 41, 23, 28, 33, 39, 22, 27, 32, 37, 21, 26, 30, 35, 20, 24,
            29, 33, 19, 23, 27, 31, 18, 22, 26, 30, 17, 21, 25, 28, 16, 20, 23, 27, 15, 19, 22, 25, 14, 18,
            21, 24, 14, 17, 20, 23, 13, 16, 19, 22, 12, 15, 18, 21, 12, 14, 17, 20, 11, 14, 16, 19, 11, 13,
            15, 18, 10, 12, 15, 17, 10, 12, 14, 16, 9, 11, 13, 15, 9, 11, 12, 14, 8, 10, 12, 14, 8, 9, 11,
            13, 7, 9, 11, 12, 7, 9, 10, 12, 7, 8, 10, 11, 6, 8, 9, 11, 6, 7, 9, 10, 6, 7, 8, 9, 2, 2, 2, 2
    };

    /**
     * Next state after coding the most probable bin value, indexed by the current state.
     */
    private static final byte[] nextStateLps = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
            49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 62, 63
    };

    /**
     * Next state after coding the least probable bin value; from state 0 the most probable value
     * also flips.
     */
    private static final byte[] lpsStateTable = {
            0, 0, 1, 2, 2, 4, 4, 5, 6, 7, 8, 9, 9, 11, 11, 12, 13, 13, 15, 15, 16,
            16, 18, 18, 19, 19, 21, 21, 22, 22, 23, 24, 24, 25, 26, 26, 27, 27, 28, 29, 29,
            30, 30, 30, 31, 32, 32, 33, 33, 33, 34, 34, 35, 35, 35, 36, 36, 36, 37, 37, 37,
            38, 38, 63
    };

    /**
     * Interval width; renormalize keeps it at 256 or above between coded bins.
     */
    private int range;
    private int low;
    /**
     * Bits whose value waits on a later carry; emitBit writes them as the complement of the next
     * resolved bit.
     */
    private int outstanding;
    /**
     * False until the first emitBit call, which therefore drops its own bit and writes only
     * deferred ones.
     */
    private boolean firstBit;
    /**
     * Byte under construction, filled most significant bit first; bitCount says how many bits are
     * in it.
     */
    private int pendingByte;
    private int bitCount;
    private ByteArrayOutputBuffer output = new ByteArrayOutputBuffer();
    private FilterParams[] contexts;
    /**
     * Last two bytes written, used to spot two zero bytes in a row; -1 means no byte yet.
     */
    private int prevByte = -1;
    private int prevPrevByte = -1;

    /**
     * 0x01FE is 510, the starting width; call before the first coded bin of a segment.
     */
    final void resetRange(){
        range = 0x01FE;
        low = 0;
    }

    /**
     * Exp-Golomb: zeros grows until val fits, e.g. val 3 ends with sum 3 and zeros 2, so 4 | 0 is
     * written in five bits as 00100.
     */
    final void writeUe(int val) {
        int zeros = 0;
        int step = 1;
        int sum = 0;

        while (val >= sum + step) {
            sum += step;
            step <<= 1;
            zeros++;
        }

        int prefix = 1 << zeros;
        writeBits(prefix | (val - sum), 2 * zeros + 1);
    }

    /**
     * Positives map to odd codes 2v-1 and negatives to even codes -2v, so -2 becomes ue(4); zero
     * writes the single bit 1, the same as ue(0).
     */
    final void writeSe(int val) {
        if (val == 0) {
            writeBits(0x1, 1);
        } else if (val > 0) {
            writeUe(2 * val - 1);
        } else {
            writeUe(-2 * val);
        }
    }

    /**
     * A stop bit 1, then zeros to the byte boundary, so the last partial byte reaches the output.
     */
    final void flush() {
        writeBits(0x1, 1);

        if (bitCount != 0) {
            writeBits(0x0, 8 - bitCount);
        }
    }

    final void writeFlag(int bit) {
        writeBit(bit & 0x1);
    }

    /**
     * Writes the low bitCount bits of val, most significant first; bitCount 0 writes nothing.
     */
    final void writeBits(int val, int bitCount) {
        while (--bitCount >= 0) {
            writeBit((val >> bitCount) & 0x1);
        }
    }

    /**
     * Kept by reference, so state updates during coding change the tables' own FilterParams
     * objects.
     */
    final void setContexts(CabacTables tables) {
        contexts = tables.contexts;
    }

    final void encodeContextBin(int contextIdx, int binary) {
        FilterParams ctx = contexts[contextIdx];
        // After renormalize range lies in 256..511, so range >> 6 is 4..7 and each state owns four
        // entries; e.g. state 0 with range 510 reads entry 3, 240, leaving range 270.
        int lpsRange = nextStateMps[(ctx.shiftAmount << 2) + (range >> 6) - 4];
        range -= lpsRange;

        // shiftAmount serves as the probability state and log2Scale as the most probable bin
        // value.
        if (binary != ctx.log2Scale) {
            low += range;
            range = lpsRange;

            if (ctx.shiftAmount == 0) {
                ctx.log2Scale = 1 - ctx.log2Scale;
            }

            ctx.shiftAmount = lpsStateTable[ctx.shiftAmount];
        } else {
            ctx.shiftAmount = nextStateLps[ctx.shiftAmount];
        }

        renormalize();
    }

    /**
     * Bypass bins use no context: low doubles and gains range for a 1; 1024 or more emits 1,
     * 512..1023 is deferred as outstanding, below 512 emits 0.
     */
    final void writeBypass(int binary) {
        low = low << 1;

        if (binary == 1) {
            low += range;
        }

        if (low >= 1024) {
            emitBit(1);
            low -= 1024;
        } else if (low >= 512) {
            low -= 512;
            outstanding++;
        } else {
            emitBit(0);
        }
    }

    /**
     * The terminating bin takes a fixed width of 2 from range.
     */
    final void encodeTerminate(int bin){
        range -= 2;
        if (bin == 0){
            renormalize();
        } else {
            // For bin 1 the width becomes 2, so renormalize shifts seven times; bit 9 of low then
            // goes through emitBit to release deferred bits, followed by two raw bits from bits
            // 8..7 with the lower one set to 1.
            low += range;
            range = 2;
            renormalize();

            int msb =  (low >> 9) & 0x1;
            emitBit(msb);
            int lsb =  (low >> 7) & 0x3;
            writeBits(1 | lsb,2);
        }
    }

    /**
     * Doubles range until it reaches 256, emitting the top bit of low once known: 0 below 256, 1
     * at 512 or above, otherwise deferred in outstanding with low recentred by dropping 256.
     */
    private void renormalize() {
        while (range < 0x100) {
            if (low < 256) {
                emitBit(0);
            } else if (low >= 512) {
                low &= 0x1ff;
                emitBit(1);
            } else {
                low &= 0xff;
                outstanding++;
            }

            range <<= 1;
            low <<= 1;
        }
    }

    private void emitBit(int bit) {
        if (firstBit) {
            writeBit(bit);
        }

        // E.g. bit 1 with two outstanding bits writes 1 0 0.
        int reverse = 1 - bit;

        while (outstanding > 0) {
            writeBit(reverse);
            outstanding--;
        }

        firstBit = true;
    }

    private void writeBit(int bit) {
        pendingByte = pendingByte << 1 | bit;
        bitCount++;

        // At eight bits the byte is written, preceded by 0x03 when the two previous bytes were
        // zero and this one is 0..3.
        if (bitCount == 8) {
            // byte patch: $00 $00 $0x ... -> $00 $00 $03 $0x (for x in 0..3). we only do this for bytes 3 and >3, and
            // simply check the first byte 1 and 2 so need a shift register
            if (prevByte == 0 && prevPrevByte == 0 && (pendingByte & 0x3) == pendingByte) {
                // Counting the inserted 0x03 as the previous byte breaks the zero run, so four
                // zero bytes come out as 00 00 03 00 00.
                prevPrevByte = prevByte;
                prevByte = 0x3;
                output.writeByte((byte) 0x3);
            }

            output.writeByte((byte) pendingByte);

            // update shift registers and reset counters
            prevPrevByte = prevByte;
            prevByte = pendingByte;
            pendingByte = 0;
            bitCount = 0;
        }
    }

    /**
     * E.g. symbol 2 with maxSymbol 3 writes 110; symbol 3 writes 111 with no closing 0.
     */
    final void encodeTruncatedUnary(int symbol, int maxSymbol) {
        for (int k = 0; k < symbol; ++k) {
            writeBypass(1);
        }

        if (symbol < maxSymbol) {
            writeBypass(0);
        }
    }

    /**
     * Unlike writeBits, these bits pass through the arithmetic coder.
     */
    final void writeBypassBits(int val, int bits) {
        while (bits > 0) {
            bits--;
            writeBypass((val >> bits) & 0x1);
        }
    }

    /**
     * Splits the run into 8-bit writes; count 0 or less writes nothing.
     */
    final void writeZeroBits(int count) {
        while (count >= 8) {
            writeBits(0x00, 8);
            count -= 8;
        }

        if (count > 0) {
            writeBits(0x00, count);
        }
    }

    /**
     * Zero bits up to the next byte boundary.
     */
    final void byteAlign() {
        // Unlike flush, no stop bit is added; when already aligned nothing is written.
        if (bitCount != 0) {
            writeBits(0x0, 8 - bitCount);
        }
    }

    /**
     * Bits still held in pendingByte are not included.
     */
    final byte[] toByteArray() {
        return output.toByteArray();
    }

    /**
     * Only the buffer and the interval restart; outstanding, firstBit, the partial byte and the
     * zero-run registers carry over.
     */
    final void reset() {
        output = new ByteArrayOutputBuffer();
        resetRange();
    }
}
