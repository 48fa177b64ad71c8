/*
 * Encodes binary decisions into an MQ arithmetic-coded byte array using the same ContextTables as
 * MqDecoder. Callers run reset, then encode once per bit with a context index, then flush to get
 * the bytes. The contexts and output buffer belong to the instance, so reset must run before the
 * first encode and before each new sequence.
 */
package com.fenrevia.image.jpeg2000.codec;

import java.util.Arrays;

/**
 * An arithmetic encoder
 */
public final class MqEncoder {

	private int interval, bitCount, pending, code;

	/**
	 * Holds only the state index for each context; the MPS of each context is kept separately in
	 * mps.
	 */
	private final byte[] cx = new byte[19];

	private byte[] buffer = new byte[4096];

	private final int[] mps = new int[19];

	private int bp;

	/**Resets the encoder state*/
	public final void reset() {
		interval = 0x8000;
		code = 0;
		this.bitCount = 12;
		pending = 0;
		Arrays.fill(buffer,(byte) 0);
		bp = 0;

		Arrays.fill(cx, (byte)0);
		Arrays.fill(mps, 0);

		// Contexts 0, 17 and 18 start in states 4, 3 and 46; all other contexts start in state 0
		// with MPS 0.
		cx[0] = (4);
		cx[18] = (46);
		cx[17] = (3);
	}

	/**
	 * @param ctx context index
	 * @param d bit to encode
	 */
	public final void encode(final int ctx, final int d) {
		final int state = this.cx[ctx];
		final int qe = ContextTables.qe[state];

		if (d == this.mps[ctx]) {
			interval -= qe;

			if ((interval & 0x8000) == 0) { /* interval less than 0x8000 */
				if (interval < qe) {
					interval = qe;
				} else {
					code += qe;
				}
				/* MPS_EXCHANGE */
				this.cx[ctx] = (ContextTables.nextMps[state]);
				renorm();
			} else {
				code += qe;
			}
		} else { /* LPS */
			interval -= qe;
			if (interval >= qe) {
				interval = qe;
			} else {
				code += qe;
			}
			/* LPS_EXCHANGE */
			if (ContextTables.switchLps[state] == 1) {
				mps[ctx] = (1 - mps[ctx]);
			}
			this.cx[ctx] = (ContextTables.nextLps[state]);
			renorm();
		}
	}

	private void renorm() {
		do {
			interval <<= 1;
			code <<= 1;
			bitCount--;
			if (bitCount == 0) {
				byteOut();
			}
		} while ((interval & 0x8000) == 0);
	}

	/**
	 * After an 0xFF byte only 7 bits are taken, so a zero bit stays stuffed. A carry from bit 27
	 * first raises the pending byte, and if that makes it 0xFF the 7-bit path is used.
	 */
	private void byteOut() {
		if (pending == 0xff) {
			emitByte(pending);
			pending = (code >> 20) & 0xff;
			code &= 0xfffff;
			bitCount = 7;
		} else {
			if (code >= 0x8000000) {
				pending += 1;
				if (pending == 0xff) {
					code &= 0x7ffffff;
					emitByte(pending);
					/* BYTEOUT AGAIN */
					pending = (code >> 20) & 0xff;
					code &= 0xfffff;
					bitCount = 7;
					return;
				}
			}

			emitByte(pending);

			pending = (code >> 19) & 0xff;
			code &= 0x7ffff;
			bitCount = 8;
		}
	}

    private void emitByte(final int value) {
        if (bp == buffer.length) {
            buffer = Arrays.copyOf(buffer, bp << 1);
        }
        buffer[bp] = (byte)value;
        bp++;
    }

    /**
     * Sets the low code bits to ones, backing off by 0x8000 past code + interval, then pushes out
     * two bytes. buffer[0] holds the byte that was pending before any output, so it is left out of
     * the result.
     */
    public final byte[] flush() {
        int temp = (code + interval);
        code |= 0xffff;
        if (code >= temp) {
            code -= 0x8000;

        }
        code <<= bitCount;
        byteOut();
        code <<= bitCount;
        byteOut();

        if (pending != 0xff) {
            emitByte(pending);
        }

        final byte[] d2 = new byte[bp-1];
        System.arraycopy(buffer,1,d2,0,d2.length);
        return d2;
    }

}
