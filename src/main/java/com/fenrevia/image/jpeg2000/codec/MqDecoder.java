/*
 * Decodes bits from an MQ arithmetic-coded byte array, one bit per decode call, driven by the
 * probability tables in ContextTables. The constructor loads the first bytes into the split code
 * registers codeHigh and codeLow. decode compares codeHigh with the state's estimate, chooses the
 * MPS or LPS, stores the next state in the caller's context byte and renormalises, calling byteIn
 * whenever bitCount reaches zero.
 */
package com.fenrevia.image.jpeg2000.codec;

/**
 * An arithmetic decoder
 */
public final class MqDecoder {

	private final byte[] data;
	private final int length;

	private int pos, codeHigh, codeLow, bitCount, interval, limit;

	public MqDecoder(final byte[] data, final int pos, int length) {
		this.data = data;
		this.length=data.length;
		this.pos = 0;
        this.limit = length;

		codeHigh = this.data[0] & 0xFF;
		codeLow = 0;
		byteIn();
		codeHigh = ((codeHigh << 7) & 0xffff) | ((codeLow >> 9) & 0x7f);
		codeLow = (codeLow << 7) & 0xffff;
		bitCount -= 7;
		interval = 0x8000;
	}

	/**
	 * After a 0xFF byte, a following byte above 0x8F is treated as a marker: the position stays
	 * put and 0xFF00 is fed in. Any other byte after 0xFF carries only 7 bits, so it is shifted by
	 * 9. Past limit, 0xFF00 is also fed in.
	 */
	private void byteIn() {
		if(pos+1<length && (data[pos] & 0xFF)==0xFF){
            final int b1n;
            if((b1n=data[pos+1] & 0xFF) >0x8f){
                codeLow+=0xFF00;
                bitCount=8;
            }else{
                pos++;
                codeLow+=(data[pos] & 0xFF)<<9;
                bitCount=7;
            }
        }else{
			pos++;
            codeLow+=(pos<limit) ? (data[pos] & 0xFF)<<8 :0xff00;
			bitCount = 8;
		}
		if (codeLow > 0xffff) {
			codeHigh += codeLow>>16;
			codeLow&=0xffff;
		}
	}

	/**
	 * @param cx context state array
     * @param ctx_pos position of ctx to use
	 * @return decoded bit
	 */
	public final int decode(final byte [] cx, final int ctx_pos) {
		// A context byte packs the state in its upper bits and the MPS in bit 0, so state 5 with
		// MPS 1 is stored as 11.
		final int cxd = cx[ctx_pos] >> 1;
		final int cxdbit = (cx[ctx_pos] & 1);
		final int qe = ContextTables.qe[cxd];
		int breg = cxdbit;

		int d;
        byte nextState;
		interval -= qe;
		if (codeHigh < qe) {
            if ((interval >= qe)) {
				interval = qe;
                d = breg ^ 1;
                if ((ContextTables.switchLps[cxd]== 1)) {
                    breg = d;
                }
                nextState = ContextTables.nextLps[cxd];
			} else {
				interval = qe;
                d = (breg);
                nextState = ContextTables.nextMps[cxd];
			}
		} else {
			codeHigh -= qe;

			// While the interval keeps its top bit, the MPS is returned without renormalising and
			// the context is left unchanged.
			if ((interval & 0x8000) != 0) {
				return breg;
			} else {
				if ((interval < qe)) {
					d = breg ^ 1;
					if ((ContextTables.switchLps[cxd]== 1)) {
						breg = d;
					}
					nextState = ContextTables.nextLps[cxd];
				} else {
					d = breg;
					nextState = ContextTables.nextMps[cxd];
				}
			}
		}
		do {
			if (bitCount == 0) {
				byteIn();
			}

			{
				interval <<= 1;
				codeHigh = ((codeHigh << 1) & 0xffff) | ((codeLow >> 15) & 1);
				codeLow = (codeLow << 1) & 0xffff;
				bitCount--;
			}
		} while ((interval & 0x8000) == 0x0);
        cx[ctx_pos] = (byte)((nextState << 1) | breg);
		return d;
	}

}
