package org.jpedal.render.output.io;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Where the output of a conversion goes. Every path is a folder (the document's output folder,
 * ending with a separator; null when the implementation keeps its own) and a name relative to it.
 */
public interface CustomIO {

    /** Called once after the last page of a document. */
    void completeDocument();

    /** Sets whether images are written with stronger (lossy where allowed) compression. */
    void setCompressImages(boolean compressImages);

    /** Drops what was written for a page that is cancelled (dir plus page name). */
    void cancelPage(String pagePath);

    /** Writes an image; the file type follows {@link #getImageTypeUsed} and its extension is added to the path. */
    void writeImage(String dir, String pathWithoutExtension, BufferedImage image, ImageType type);

    /** The file type used for images of the given use. */
    ImageFileType getImageTypeUsed(ImageType type);

    /** The image as a data URI of the given file type. */
    String createBase64ImageStream(BufferedImage image, ImageFileType type);

    /** Writes a text file (UTF-8). */
    void writePlainTextFile(String dir, String name, StringBuilder content);

    /** Writes a text file (UTF-8), appending to it when append is true. */
    void writePlainTextAppendedFile(String dir, String name, StringBuilder content, boolean append);

    /** Copies a stream into a file; a null stream writes nothing. */
    void writeFileFromStream(String dir, String name, InputStream stream);

    /** Writes a text file compressed with GZIP. */
    void writeGZIPCompressedFile(String dir, String name, StringBuilder content);
}
