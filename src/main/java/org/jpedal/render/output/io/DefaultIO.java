/*
 * Writes every conversion output to disk and reports I/O failures to the log instead of throwing
 * them. Image writes either run on the caller's thread or are queued on one background daemon
 * thread. Because that thread is single, queued writes run in the order they were queued. Waiting
 * for them is done by queuing an empty task behind them, which both completeDocument and
 * cancelPage do. Every target file comes from file(), which creates missing parent folders first.
 */
package org.jpedal.render.output.io;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jpedal.utils.LogWriter;

/**
 * Writes the output to files on disk. Images are PNG where they need transparency (or always with
 * the legacy file types) and JPEG otherwise.
 */
public class DefaultIO implements CustomIO {

    /** Whether text is written as shapes by default. */
    public static boolean textAsShapes;

    /**
     * When set, backgrounds, thumbnails and SVG images without alpha are PNG instead of JPG.
     */
    private final boolean useLegacyImageFileType;
    /**
     * Null when images are written synchronously.
     */
    private final ExecutorService imageWriter;
    private boolean compressImages;

    /**
     * An IO writing to disk. With backgroundImageWrites images are encoded on a background thread
     * and {@link #completeDocument()} must be called at the end to wait for them.
     */
    public DefaultIO(final boolean backgroundImageWrites, final boolean useLegacyImageFileType) {
        this.useLegacyImageFileType = useLegacyImageFileType;
        this.imageWriter = backgroundImageWrites ? Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "image-writer");
            // A daemon thread does not keep the JVM alive, so queued writes are only sure to
            // finish after completeDocument has been called.
            t.setDaemon(true);
            return t;
        }) : null;
    }

    @Override
    public void completeDocument() {
        waitForImages();
    }

    private void waitForImages() {
        if (imageWriter != null) {
            try {
                // The empty task runs after every write queued before it, so get() returns only
                // once they have all finished. Interruption or failure ends the wait early and is
                // logged.
                imageWriter.submit(() -> { }).get();
            } catch (final Exception e) {
                LogWriter.writeLog(e);
            }
        }
    }

    @Override
    public void setCompressImages(final boolean compressImages) {
        this.compressImages = compressImages;
    }

    @Override
    public void cancelPage(final String pagePath) {
        // Waiting first stops a queued write from recreating a file inside the folder after it has
        // been deleted.
        waitForImages();
        final File folder = new File(pagePath);
        if (folder.isDirectory()) {
            try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
                // In reverse order a child path sorts before its parent, so each folder is already
                // empty when its turn comes. The results of delete are ignored.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        }
    }

    @Override
    public ImageFileType getImageTypeUsed(final ImageType type) {
        switch (type) {
            case BACKGROUND:
            case THUMBNAIL:
            case SVG_ALPHA_NOT_REQUIRED:
                // For example, THUMBNAIL gives JPG, or PNG with the legacy flag; every other type
                // is always PNG.
                return useLegacyImageFileType ? ImageFileType.PNG : ImageFileType.JPG;
            default:
                return ImageFileType.PNG;
        }
    }

    @Override
    public void writeImage(final String dir, final String pathWithoutExtension, final BufferedImage image, final ImageType type) {
        final ImageFileType fileType = getImageTypeUsed(type);
        final File file = file(dir, pathWithoutExtension + fileType.getFileExtension());
        // The file, and its folder, are resolved now on the caller's thread, while the encoding
        // may run later. In the background case the image is read after this method returns.
        final Runnable write = () -> {
            try (OutputStream out = new FileOutputStream(file)) {
                encode(image, fileType, out);
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        };
        if (imageWriter != null) {
            imageWriter.execute(write);
        } else {
            write.run();
        }
    }

    @Override
    public String createBase64ImageStream(final BufferedImage image, final ImageFileType type) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(image, type, out);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
        return "data:" + type.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private void encode(BufferedImage image, final ImageFileType type, final OutputStream out) throws IOException {
        // JPEG holds no alpha, so a transparent image is painted onto white in an RGB copy, and
        // its transparent pixels come out white.
        if (type == ImageFileType.JPG && image.getColorModel().hasAlpha()) {
            final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = rgb.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            image = rgb;
        }
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(type.getFormatName());
        final ImageWriter writer = writers.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            final ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                // JPG uses quality 0.75 when compressing and 0.92 otherwise; other formats get 0
                // or 0.5, read as that writer defines quality.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                if (type == ImageFileType.JPG) {
                    param.setCompressionQuality(compressImages ? 0.75f : 0.92f);
                } else {
                    param.setCompressionQuality(compressImages ? 0f : 0.5f);
                }
            }
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            // The writer is released even when encoding fails.
            writer.dispose();
        }
    }

    @Override
    public void writePlainTextFile(final String dir, final String name, final StringBuilder content) {
        writePlainTextAppendedFile(dir, name, content, false);
    }

    @Override
    public void writePlainTextAppendedFile(final String dir, final String name, final StringBuilder content, final boolean append) {
        // With append false the file is truncated first.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file(dir, name), append), StandardCharsets.UTF_8)) {
            w.append(content);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    @Override
    public void writeFileFromStream(final String dir, final String name, final InputStream stream) {
        if (stream == null) {
            return;
        }
        // The caller's stream is closed here, whether or not the copy succeeds.
        try (InputStream in = stream) {
            // Without REPLACE_EXISTING the copy would fail when the file already exists.
            Files.copy(in, file(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    @Override
    public void writeGZIPCompressedFile(final String dir, final String name, final StringBuilder content) {
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file(dir, name))), StandardCharsets.UTF_8)) {
            w.append(content);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    /** The file for dir and name, its folder made when missing. */
    private static File file(final String dir, final String name) {
        // With a null dir the name is resolved against the working directory.
        final File file = dir == null ? new File(name) : new File(dir, name);
        final File parent = file.getParentFile();
        // A failed mkdirs is only logged, and the later open then fails and is logged too.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogWriter.writeLog("Unable to create " + parent);
        }
        return file;
    }
}
