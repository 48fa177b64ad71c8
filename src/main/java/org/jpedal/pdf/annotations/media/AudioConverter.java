package org.jpedal.pdf.annotations.media;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.jpedal.i.f.PdfObject;

/**
 * The samples of a PDF sound object as audio: unsigned (Raw) or signed PCM, high byte first, at the object's rate
 * (/R), channels (/C) and bits per sample (/B).
 */
public final class AudioConverter {

    private AudioConverter() {
    }

    /** The sound's decoded stream as an audio stream. */
    public static AudioInputStream convert(final PdfObject sound) {
        final float rate = sound.getFloatNumber(34); // R
        final int channels = Math.max(1, sound.getInt(19)); // C
        int bits = sound.getInt(18); // B
        if (bits <= 0) {
            bits = 8;
        }
        // E: Raw (unsigned, the default) or Signed
        final boolean signed = "Signed".equals(sound.getName(21));
        final byte[] data = sound.getDecodedStream() != null ? sound.getDecodedStream() : sound.getBytes();
        final AudioFormat format = new AudioFormat(rate, bits, channels, signed, true);
        return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
    }
}
