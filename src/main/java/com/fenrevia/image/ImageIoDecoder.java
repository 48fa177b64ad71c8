/*
 * Decodes images of one format through the javax.imageio reader registered under formatName. Every
 * operation passes a small job to withReader, which opens a stream over a File or byte array and
 * takes a reader. It sets the reader's input, runs the job, then closes the stream and disposes
 * the reader. Each call opens a fresh reader, so calls share only the format name. read goes
 * through readImageAt with index 0.
 */
package com.fenrevia.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Base of the decoders whose format the javax.imageio readers decode.
 */
public abstract class ImageIoDecoder extends ConverterBase implements ImageDecoder {

    private final String formatName;

    /**
     * @param formatName the javax.imageio format name of the reader to use
     */
    protected ImageIoDecoder(final String formatName) {
        this.formatName = formatName;
    }

    /** A job run on a reader that has its input set. */
    protected interface ReaderJob<T> {
        T run(ImageReader reader) throws IOException;
    }

    /**
     * Runs a job on a reader of this format over the given input (a File or a byte[]).
     */
    protected final <T> T withReader(final Object input, final ReaderJob<T> job) throws IOException {
        // The first reader the registry lists for the format is used; without one every operation
        // fails with IOException.
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(formatName);
        if (!readers.hasNext()) {
            throw new IOException("No reader for " + formatName);
        }
        final ImageReader reader = readers.next();
        // A byte array is wrapped in a memory-cached stream; any other input goes to
        // ImageIO.createImageInputStream, which returns null when it cannot open it.
        try (ImageInputStream in = input instanceof byte[]
                ? new MemoryCacheImageInputStream(new ByteArrayInputStream((byte[]) input)) : ImageIO.createImageInputStream(input)) {
            if (in == null) {
                throw new IOException("Cannot open " + input);
            }
            reader.setInput(in);
            return job.run(reader);
        } finally {
            // The reader is disposed even when the job throws; the stream has already been closed
            // by the try-with-resources.
            reader.dispose();
        }
    }

    @Override
    public BufferedImage read(final File file) throws Exception {
        // A subclass overriding readImageAt changes read as well.
        return readImageAt(0, file);
    }

    @Override
    public BufferedImage read(final byte[] data) throws Exception {
        return readImageAt(0, data);
    }

    @Override
    public Rectangle readDimension(final byte[] data) throws Exception {
        // Width and height of image 0 come from the reader without calling read.
        return withReader(data, r -> new Rectangle(r.getWidth(0), r.getHeight(0)));
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        return withReader(file, r -> new Rectangle(r.getWidth(0), r.getHeight(0)));
    }

    @Override
    public int getImageCount(final File file) throws Exception {
        // Passing true lets the reader scan the whole input to count the images.
        return withReader(file, r -> r.getNumImages(true));
    }

    @Override
    public int getImageCount(final byte[] data) throws Exception {
        return withReader(data, r -> r.getNumImages(true));
    }

    @Override
    public BufferedImage readImageAt(final int index, final File file) throws Exception {
        return withReader(file, r -> r.read(index));
    }

    @Override
    public BufferedImage readImageAt(final int index, final byte[] data) throws Exception {
        return withReader(data, r -> r.read(index));
    }

    @Override
    public BufferedImage readEmbeddedThumbnail(final byte[] data) throws Exception {
        return withReader(data, ImageIoDecoder::firstThumbnail);
    }

    @Override
    public BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return withReader(file, ImageIoDecoder::firstThumbnail);
    }

    private static BufferedImage firstThumbnail(final ImageReader reader) throws IOException {
        // Only thumbnails of image 0 are looked at, and the first one is returned.
        return reader.getNumThumbnails(0) > 0 ? reader.readThumbnail(0, 0) : null;
    }
}
