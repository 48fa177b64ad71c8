package com.fenrevia.image.raster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PixelRoundTripTest {

    @Test
    void rgbBytesWrittenAreReadBackAsPixels() {
        final RgbPixelWriter writer = new RgbPixelWriter(2, 1);
        writer.setData(new byte[]{(byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0xFF, 0, (byte) 0x80});
        final PixelReader reader = new IntRasterPixelReader(writer.getImage());
        assertEquals(0x112233, reader.getRgb(0, 0));
        assertEquals(0xFFFF0080, reader.getArgb(1, 0));
    }

    @Test
    void bigEndianValuesWrittenAreReadBack() throws IOException {
        final ByteArrayOutputBuffer out = new ByteArrayOutputBuffer();
        out.writeInt(0x01020304);
        out.writeByte(0xFE);
        out.writeBytes(new byte[]{5, 6, 7});
        final ByteSource in = new ByteArrayReader(java.util.Arrays.copyOf(out.buffer, out.size()));
        assertEquals(0x01020304, in.readInt());
        assertEquals(0xFE, in.readUnsignedByte());
        assertEquals(0x050607, in.readUnsignedInt24());
        assertEquals(8, in.position());
    }
}
