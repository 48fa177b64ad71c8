package org.jpedal.pdf.annotations.media;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.jpedal.i.f.PdfObject;

/**
 * The samples of a PDF sound object as audio: unsigned (Raw) or signed PCM, high byte first, or mu-law or A-law,
 * at the object's rate (/R), channels (/C) and bits per sample (/B).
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
        // E: Raw (unsigned, the default), Signed, muLaw or ALaw
        final String encoding = sound.getName(21);
        final AudioFormat.Encoding kind = "Signed".equals(encoding) ? AudioFormat.Encoding.PCM_SIGNED
                : "muLaw".equals(encoding) ? AudioFormat.Encoding.ULAW : "ALaw".equals(encoding) ? AudioFormat.Encoding.ALAW
                : AudioFormat.Encoding.PCM_UNSIGNED;
        final byte[] data = sound.getDecodedStream() != null ? sound.getDecodedStream() : sound.getBytes();
        final int frameSize = channels * ((bits + 7) / 8);
        final AudioFormat format = new AudioFormat(kind, rate, bits, channels, frameSize, rate, true);
        return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
    }
}
