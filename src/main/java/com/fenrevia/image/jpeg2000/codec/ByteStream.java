package com.fenrevia.image.jpeg2000.codec;

/**
 * A byte stream with read functions
 */
public final class ByteStream {

	public final byte[] data;
    private final int length;

    private int position;

    /**
     * Constructor
     * @param data byte[] of image data
     */
	public ByteStream(final byte[] data) {
		this.data = data;
        length=data.length;
	}

    /**
     * @return length of byte array
     */
	public final int getLength() {
		return length;
	}

    /**
     * read a byte
     * @return next byte in data
     */
    public final byte readByte() {
		return data[position++];
	}

    /**
     * Read an unsigned byte
     * @return next unsigned byte in data as int
     */
    public final int readUnsignedByte() {
		return data[position++] & 0xFF;
	}

    /**
     * Read an unsigned short
     * @return next unsigned short in data as int
     */
	public final int readUnsignedShort() {
		return ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
	}

    /**
     * Read a short
     * @return next short in data
     */
    public final short readShort() {
		return (short) (((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF));
	}

    /**
     * Reads a int
     * @return next int in data
     */
    public final int readInt() {
		return (readUnsignedShort() << 16) | readUnsignedShort();
	}

    /**
     * @return current position in data
     */
    public final int getPosition() {
		return position;
	}

    /**
     * Reads a long
     * @return next long in data
     */
    public final long readLong() {
		long retVal = 0;

		for (int n = 0; n < 8; n++) {
			retVal = (retVal << 8) | (data[position++] & 0xFF);
		}

		return retVal;
	}

    /**
     * Set position
     * @param position used to modify position in byte[]
     */
    public final void setPosition(final int position) {
		this.position = position;
	}

    /**
     * @return remaining bytes in data
     */
    public final int remaining() {
		return length - position;
	}
}
