package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.jpedal.utils.LogWriter;

/**
 * The temporary files of one document: images saved while pages are decoded, kept in a
 * folder of their own and removed by {@link #flush()}. When temporary files are encrypted they
 * are written with AES under a key that lives only in this store.
 */
public class ObjectStore {

    private File folder;
    private SecretKey key;
    private final Map<String, File> images = new HashMap<>();
    private Object attribute;

    /** A value the output keeps with the document (its annotations), or null. */
    public final Object getAttribute() {
        return attribute;
    }

    /** Sets the value the output keeps with the document. */
    public final void setAttribute(final Object attribute) {
        this.attribute = attribute;
    }

    /** Encrypts every temporary file written from now on. */
    public final void setEncryptTempFiles() {
        if (key == null) {
            final byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = new SecretKeySpec(bytes, "AES");
        }
    }

    /** The key temporary files are encrypted with, or null when they are not. */
    public final Object getKey() {
        return key;
    }

    /** The folder of this store's files (made on first use). */
    public final synchronized String getCacheDirectory() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("pdf-store").toFile();
            folder.deleteOnExit();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Saves an image under name as a (possibly encrypted) PNG file. An image already saved under
     * that name is kept unless replace is true. Returns true when the image was written.
     */
    public final synchronized boolean saveStoredImage(final String name, final BufferedImage image, final boolean replace) {
        if (image == null || (!replace && images.containsKey(name))) {
            return false;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            keep(name, "img", out.toByteArray());
            return true;
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return false;
        }
    }

    /**
     * Saves the raw samples of an image under key (with its size, depth, wanted size pX x pY,
     * background and components per pixel ahead of the samples) as a (possibly encrypted) file.
     */
    public final synchronized void saveRawImageData(final String key, final byte[] data, final int w, final int h, final int depth,
                                                    final int pX, final int pY, final byte[] background, final int bpc) {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            for (final int v : new int[]{w, h, depth, pX, pY, bpc}) {
                out.writeInt(v);
            }
            out.writeInt(background == null ? -1 : background.length);
            if (background != null) {
                out.write(background);
            }
            out.write(data);
            out.flush();
            keep("RAW_" + key, "raw", bytes.toByteArray());
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    /** Writes data (encrypted when temporary files are) to a new file of this store, kept under name. */
    private void keep(final String name, final String prefix, final byte[] data) throws IOException {
        final File file = File.createTempFile(prefix, ".bin", new File(getCacheDirectory()));
        Files.write(file.toPath(), crypt(data, key, Cipher.ENCRYPT_MODE));
        file.deleteOnExit();
        images.put(name, file);
    }

    /** The image saved under name, or null. */
    public final synchronized BufferedImage loadStoredImage(final String name) {
        final File file = images.get(name);
        if (file == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(readBytes(file.getAbsolutePath(), key)));
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return null;
        }
    }

    /** Removes every file of this store. */
    public final synchronized void flush() {
        for (final File file : images.values()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
        images.clear();
    }

    /**
     * The bytes of a file; with a key (as {@link #getKey()} gives it) the file is decrypted,
     * with null it is read as it is.
     */
    public static byte[] readBytes(final String path, final Object key) throws IOException {
        return crypt(Files.readAllBytes(new File(path).toPath()), (SecretKey) key, Cipher.DECRYPT_MODE);
    }

    private static byte[] crypt(final byte[] data, final SecretKey key, final int mode) throws IOException {
        if (key == null) {
            return data;
        }
        try {
            // Each file starts with its own random counter block.
            final Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                final byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, key, new IvParameterSpec(iv));
                final byte[] body = cipher.doFinal(data);
                final byte[] out = new byte[16 + body.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(body, 0, out, 16, body.length);
                return out;
            }
            cipher.init(mode, key, new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
