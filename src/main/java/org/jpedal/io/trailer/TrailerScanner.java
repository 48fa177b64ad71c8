package org.jpedal.io.trailer;

import java.io.IOException;

import org.jpedal.io.RandomAccessInput;
import org.jpedal.utils.ByteArrayBuilder;
import org.jpedal.utils.LogWriter;

final class TrailerScanner {
    /** Marks the end of the PDF stream. */
    private static final byte[] EOF_MARKER = { '%', '%', 'E','O','F' };

    /** The trailer marker found near the end of the PDF stream. */
    private static final byte[] TRAILER_MARKER = { 't', 'r', 'a', 'i', 'l', 'e', 'r' };

    /**
     * Reads bytes from the reader starting at the given offset, scanning for the
     * EOF marker ("%%EOF") and the trailer marker ("trailer"). Collects bytes until
     * the first four bytes of the EOF marker or a second trailer marker have been read.
     *
     * @param chunkSize the number of bytes to read per batch
     * @param startOffset the absolute byte offset in the stream to begin reading
     * @param totalLength the total length of the input stream
     * @param reader the reader providing access to the PDF stream
     * @return the collected bytes up through the EOF or second trailer marker
     */
    public static byte[] readToTrailer(int chunkSize, int startOffset, int totalLength, RandomAccessInput reader) {

        int readPosition = startOffset;
        int eofMatchIndex = 0;
        int trailerMatchIndex = 0;
        int markersFound = 0;

        ByteArrayBuilder result = new ByteArrayBuilder();

        while (true) {

            // The last chunk is shortened to the bytes left. Once readPosition reaches totalLength
            // the size becomes zero and the else branch returns. startOffset must not exceed
            // totalLength.
            if (readPosition + chunkSize > totalLength) {
                chunkSize = totalLength - readPosition;
            }


            if (chunkSize != 0) {
                byte[] chunk = new byte[chunkSize];

                try {
                    reader.seek(readPosition);
                    reader.read(chunk);
                } catch (IOException e) {
                    // On a read failure the chunk is still scanned and appended, and bytes not
                    // filled stay zero.
                    LogWriter.writeLog("Exception: " + e.getMessage());

                }
                boolean markerMatched = false;

                for (int i = 0; i < chunkSize; i++) {
                    byte currentByte = chunk[i];


                    // Match indexes carry over between chunks, so a marker split across a chunk
                    // boundary is still found.
                    if (currentByte == EOF_MARKER[eofMatchIndex]) {
                        eofMatchIndex++;
                    } else {
                        eofMatchIndex = 0;
                    }

                    if (currentByte == TRAILER_MARKER[trailerMatchIndex]) {
                        trailerMatchIndex++;
                    } else {
                        trailerMatchIndex = 0;
                    }

                    if (trailerMatchIndex == TRAILER_MARKER.length) {
                        // The first "trailer" is only counted, and scanning continues to the
                        // second one.
                        markersFound++;
                        trailerMatchIndex = 0;
                    }

                    // stop once "%%EO" has been matched or the second trailer marker is complete
                    if (eofMatchIndex == 4 || markersFound == 2) {
                        // Only bytes up to and including the matching byte are kept. The result
                        // therefore ends with "%%EO" without the final 'F', or with the second
                        // "trailer".
                        for (int j = 0; j < i + 1; j++) {
                            result.addByte(chunk[j]);
                        }
                        markerMatched = true;
                        break;
                    }
                }

                if (!markerMatched) {
                    result.addBytes(chunk);
                }

                readPosition += chunkSize;

                if (eofMatchIndex == 4 || markersFound == 2) {
                    return result.toByteArray();
                }
            } else {
                return result.toByteArray();
            }
        }
    }
}
