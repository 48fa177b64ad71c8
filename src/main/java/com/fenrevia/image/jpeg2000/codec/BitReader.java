package com.fenrevia.image.jpeg2000.codec;

/**
 * Reads values of a given number of bits from a byte array
 */
public final class BitReader {

    private final byte[] data;
    private int buffer;
    private int count;
    private int pos;

    public BitReader(final byte[] data){
        this.data=data;
    }

    public BitReader(final byte data){
        this(new byte[]{data});
    }


    public final int readBits(final int len){

        while(count<len){
            buffer=(buffer<<8) | (data[pos++] & 0xFF);

            count+=8;
        }

        count-=len;

        return (buffer >>> count) & ((1<<len)-1);
    }
}
