package com.fenrevia.image.raster;

import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;

/**
 * Centralized registry that enumerates all supported image formats.
 * <p>
 * To add a new format:
 * <ol>
 *   <li>Add a constant to {@link OutputFormat}</li>
 *   <li>Add a {@code case} in {@link #getWriter}</li>
 *   <li>Add a {@code case} in {@link #getProvider}</li>
 *   <li>(OPTIONAL) Add at least one extension entry in {@link #EXTENSIONS}</li>
 *   <li>(OPTIONAL) Add any extra aliases to {@link #FORMAT_ALIASES}</li>
 *   <li>(OPTIONAL) Add to {@link #READABLE_EXTENSIONS} array if the format can be read</li>
 * </ol>
 */
public final class ImageFormats {

    /**
     * Holds static lookups only and is never instantiated.
     */
    private ImageFormats() {}

    /**
     * Extensions of the formats that can be written.
     * <p>
     * Used by {@link #isWritable(String)} (case-insensitive).
     */
    private static final String[][] EXTENSIONS = {
        {"bmp"}, {"gif"}, {"heic", "heif"}, {"jpeg", "jpg"},
        {"jpx", "jp2"}, {"pdf"}, {"png"}, {"tif", "tiff"}, {"webp"}
    };

    /**
     * This is not final because the static block picks one of two tables; it is assigned only
     * there.
     */
    private static String[][] READABLE_EXTENSIONS;
    static {
        // Detect whether the JDeli class is on the classpath
        boolean hasJDeli = ImageFormats.class.getResource("/com/fenrevia/image/JDeli.class") != null;
        // The probe checks for the class file as a resource without loading it. The choice is
        // fixed once at class initialisation.
        if (hasJDeli) {
            //JDeli is present, so the full set of formats can be read
            READABLE_EXTENSIONS = new String[][]{
                    {"bmp"}, {"dcm"}, {"emf"}, {"gif"}, {"heic", "heif"},
                    {"jpx", "jp2"}, {"jpeg", "jpg"}, {"png"}, {"psd"},
                    {"sgi", "rgb"}, {"tif", "tiff"}, {"webp"}, {"wmf"}
            };
        } else {
            //Without JDeli only a smaller set of formats can be read
            READABLE_EXTENSIONS = new String[][]{
                {"bmp"}, {"gif"},
                {"jpx", "jp2"}, {"jpeg", "jpg"},
                {"png"}, {"tif", "tiff"}
            };
        }
    }

    /**
     * Each entry: {@code {OutputFormat, canonicalName, optionalAliases...}}.
     * <p> Used by {@link #getFormat(String)}.
     */
    private static final Object[][] FORMAT_ALIASES = {
        {OutputFormat.BMP,      "bmp"},
        {OutputFormat.GIF,      "gif"},
        {OutputFormat.HEIC,     "heic", "heif"},
        {OutputFormat.JPEG,     "jpeg", "jpg"},
        {OutputFormat.JPEG2000, "jpx", "jp2"},
        {OutputFormat.PDF,      "pdf"},
        {OutputFormat.PNG,      "png"},
        {OutputFormat.TIFF,     "tif", "tiff"},
        {OutputFormat.WEBP,     "webp"}
    };

    /**
     * Creates the encoder for the given format.
     *
     * @param format the output format (must not be {@code null})
     * @param options the encoder options
     * @return the encoder for the given format, or {@code null} if the format is unrecognized
     */
    public static ImageWriter getWriter(final OutputFormat format, final FormatProvider options) {
        // A switch on a null enum throws NullPointerException, hence the non-null rule. Every
        // OutputFormat constant needs a case here, because a missing one falls through to default
        // and returns null.
        switch (format) {
            case BMP:      return new com.fenrevia.image.bmp.BmpEncoder(options);
            case GIF:      return new com.fenrevia.image.gif.GifEncoder(options);
            case HEIC:     return new com.fenrevia.image.heic.HeicEncoder(options);
            case JPEG:     return new com.fenrevia.image.jpeg.JpegEncoder(options);
            case JPEG2000: return new com.fenrevia.image.jpeg2000.Jpeg2000Writer(options);
            case PDF:      return new com.fenrevia.image.pdf.PdfEncoder(options);
            case PNG:      return new com.fenrevia.image.png.PngEncoder(options);
            // TIFF is the only encoder that casts its options to a concrete type, so options of
            // another class throw ClassCastException. getProvider(TIFF) yields the right type.
            case TIFF:     return new com.fenrevia.image.tiff.TiffEncoder((com.fenrevia.image.tiff.options.TiffEncoderOptions) options);
            case WEBP:     return new com.fenrevia.image.webp.WebpEncoder(options);
            default:
                return null;
        }
    }

    /**
     * Creates the default encoder options for the given format.
     *
     * @param format the output format (must not be {@code null})
     * @return a new instance of the appropriate options,
     *         or {@code null} if {@code format} is unrecognized
     */
    public static FormatProvider getProvider(final OutputFormat format) {
        // Must cover the same constants as getWriter, so that options built here always match
        // the encoder made for the same format.
        switch (format) {
            case BMP:      return new com.fenrevia.image.bmp.encoder.BmpFormatProvider();
            case GIF:      return new com.fenrevia.image.gif.options.GifEncoderOptions();
            case HEIC:     return new com.fenrevia.image.heic.options.HeicEncoderOptions();
            case JPEG:     return new com.fenrevia.image.jpeg.options.JpegEncoderOptions();
            case JPEG2000: return new com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions();
            case PDF:      return new com.fenrevia.image.pdf.format.PdfFormatProvider();
            case PNG:      return new com.fenrevia.image.png.options.PngEncoderOptions();
            case TIFF:     return new com.fenrevia.image.tiff.options.TiffEncoderOptions();
            case WEBP:     return new com.fenrevia.image.webp.WebpOptions();
            default:
                return null;
        }
    }

    /**
     * Checks if the given extension is among the set of supported formats for writing
     *
     * @param extension the file extension;
     * @return {@code true} if a supported format matches the given extension
     */
    public static boolean isWritable(final String extension) {
        // Null and empty input never match, so callers can pass an unchecked extension.
        if (extension == null || extension.isEmpty()) {
            return false;
        }
        // Matching ignores case and expects no leading dot; e.g. "JPG" matches but ".jpg" does
        // not.
        for (final String[] exts : EXTENSIONS) {
            for (final String ext : exts) {
                if (ext.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the given extension is among the set of supported formats for reading.
     *
     * @param extension the file extension
     * @return {@code true} if a supported format matches the given extension
     */
    public static boolean isReadable(final String extension) {
        if (extension == null || extension.isEmpty()) {
            return false;
        }
        // This table differs from EXTENSIONS. For example, pdf can be written but is in neither
        // readable table, and dcm is readable only with the full set.
        for (final String[] exts : READABLE_EXTENSIONS) {
            for (final String e : exts) {
                if (e.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the {@link OutputFormat} corresponding to the given extension, or
     * {@code null} if the format is unsupported
     *
     * @param extension the file extension
     * @return the matching {@code OutputFormat}, or {@code null}
     */
    public static OutputFormat getFormat(final String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // Lower-casing once lets every alias be compared with equals; e.g. "TIFF" finds
        // OutputFormat.TIFF.
        final String lower = extension.toLowerCase();
        for (final Object[] row : FORMAT_ALIASES) {
            for (final Object alias : row) {
                // The scan also visits row[0], an OutputFormat, which never equals a String, so
                // only the names can match. The first matching row wins.
                if (alias.equals(lower)) {
                    return (OutputFormat) row[0];
                }
            }
        }
        return null;
    }
}
