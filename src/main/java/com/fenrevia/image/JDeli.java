package com.fenrevia.image;

import com.fenrevia.image.tiff2.ImageMetadata;
import com.fenrevia.image.bmp.BmpDecoder;
import com.fenrevia.image.source.ImageProcessor;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.png.PngDecoder;
import com.fenrevia.image.raster.ImageFormats;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.metadata.TiffMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.jpedal.utils.LogWriter;

/**
 * The core of the JDeli library, used to convert between various image formats.
 *
 */
public class JDeli extends ConverterBase{

    /**
     * Convert a file (inputFilePath) to a new file (outputFilePath) in a new
     * format. The source and destination formats are determined from the
     * respective file extensions.
     *
     * @param inputFile the path of the source file
     * @param outputFile the path of the destination file
     * @throws Exception if a problem occurred during conversion
     */
    public static void convert(final File inputFile, final File outputFile) throws Exception {
        convert(inputFile, outputFile, null);
    }

    /**
     * Convert a file (inputFilePath) to a new file (outputFilePath) in a new
     * format from the provider. The source format is determined from file
     * extension.
     *
     * @param inputFilePath the path of the source file
     * @param outputFilePath the path of the destination file
     * @param outputFormatProvider the output format provider of the output
     * format
     * @throws Exception
     */
    public static void convert(final File inputFilePath, final FormatProvider outputFormatProvider, File outputFilePath) throws Exception {
        final OutputFormat inputFormatExtension = ImageFormats.getFormat(getExtension(inputFilePath.getAbsolutePath()));
        convertFile(inputFormatExtension, inputFilePath, null, outputFilePath, outputFormatProvider);
    }

    /**
     * Convert a file (inputFilePath) to a new file (outputFilePath). The source
     * and destination formats are determined from the respective file
     * extensions.
     *
     * @param inputFilePath the path of the source file
     * @param outputFilePath the path of the destination file
     * @param preProcesser the image processor applied to each decoded image
     * before encoding
     * @throws Exception if a problem occurred during conversion
     */
    public static void convert(final File inputFilePath, final File outputFilePath, final ImageProcessor preProcesser) throws Exception {
        final OutputFormat inputFormatExtension = ImageFormats.getFormat(getExtension(inputFilePath.getAbsolutePath()));
        final OutputFormat outputFormatExtension = ImageFormats.getFormat(getExtension(outputFilePath.getAbsolutePath()));
        if (outputFormatExtension == null) {
            throw new IOException("No filetype specified in path " + outputFilePath);
        }
        convertFile(inputFormatExtension, inputFilePath, preProcesser, outputFilePath, ImageFormats.getProvider(outputFormatExtension));
    }

    private static void convertFile(final OutputFormat inputFormatExtension, final File inputFilePath, final ImageProcessor preProcesser, final File outputFilePath, final FormatProvider outputFormatProvider) throws Exception {

        //validate filepath
        if (inputFilePath == null) {
            return;
        }

        //for tiff/dcm input
        if (inputFormatExtension == OutputFormat.TIFF || "dcm".equalsIgnoreCase(getExtension(inputFilePath.getAbsolutePath()))) {
            //encode directly as PDF
            if (outputFormatProvider.getOutputFormat() == OutputFormat.PDF) {
                final PdfEncoder encoder = new PdfEncoder();
                encoder.write(inputFilePath, outputFilePath);
                return;
            }

            //decode a muliti-page tiff/dicom file
            final ImageDecoder decoder = inputFormatExtension == OutputFormat.TIFF ? getDecoder(ImageType.TIFF_IMAGE) : getDecoder(ImageType.DICOM_IMAGE);
            if (decoder == null) {
                return;
            }

            //extract each page of the multi-page image and encode it
            final int frameCount = decoder.getImageCount(inputFilePath);
            for (int i = 0; i < frameCount; i++) {
                final BufferedImage dcmImage = decoder.readImageAt(i, inputFilePath);
                final BufferedImage image = preProcesser == null ? dcmImage : preProcesser.apply(dcmImage);
                if (frameCount <= 1) {
                    write(image, outputFormatProvider, outputFilePath);
                } else {
                    if (outputFormatProvider.getOutputFormat() == OutputFormat.TIFF) {
                        if (i == 0) {
                            // the pages replace any file at the path, as single images do
                            Files.deleteIfExists(outputFilePath.toPath());
                        }
                        final TiffEncoder tiffEncoder = new TiffEncoder();
                        tiffEncoder.append(image, outputFilePath.getAbsolutePath());
                    } else {
                        String outputFileName = outputFilePath.getAbsolutePath().substring(0, outputFilePath.getAbsolutePath().lastIndexOf('.')) + "_page_" + (i + 1) + '.' + getExtension(outputFilePath.getAbsolutePath());
                        write(image, outputFormatProvider, new File(outputFileName));
                    }
                }
            }
            return;
        }

        //decode the single image based on the file type
        final BufferedImage dcmImage = read(inputFilePath, null);
        final BufferedImage image = preProcesser == null ? dcmImage : preProcesser.apply(dcmImage);

        //write the encoded image
        write(image, outputFormatProvider, outputFilePath);
    }

    /**
     * Apply the input image processor to a given buffered image.
     *
     * @param inputImageProcesser the image processor applied to the image
     * @param image the input image, returned unchanged if no processor is given
     * @return the processed image, or the input image if the processor is null
     */
    public static BufferedImage process(final ImageProcessor inputImageProcesser, final BufferedImage image) {
        if (inputImageProcesser != null) {
            return inputImageProcesser.apply(image);
        }
        return image;
    }

    /**
     * Extract the extension from file name.
     *
     * @param name the name of the file
     * @return the file extension
     */
    private static String getExtension(final String name) {
        final int index = name.lastIndexOf('.');
        if (index == -1 && index == name.length() - 1) {
            return null;
        }
        return name.substring(index + 1);
    }

    /**
     * Convert an image stream from one format to another
     *
     * @param inputImage the input stream of the source image
     * @param outputStream the stream to write the converted image to
     * @param formatName new format name represented by the image
     * @throws Exception
     */
    public static void convert(final InputStream inputImage, final OutputStream outputStream, final String formatName) throws Exception {
        convert(inputImage, outputStream, formatName, null);
    }

    /**
     * A convenience method that converts an image stream from one format to
     * another
     *
     * @param inputStream the input stream of the source image
     * @param outputStream the stream to write the converted image to
     * @param formatName new format name represented by the image
     * @param imageProcessor the image processor applied to each decoded image
     * before encoding
     */
    public static void convert(final InputStream inputStream, final OutputStream outputStream, final String formatName, final ImageProcessor imageProcessor) throws Exception {
        final byte[] arr = readStreamBytes(inputStream);

        final ImageType inputType = ImageTypeDetector.detect(arr);
        if (inputType == ImageType.TIFF_IMAGE || inputType == ImageType.DICOM_IMAGE) {
            final ImageDecoder decoder = getDecoder(inputType);
            if (decoder != null) {
                final int frameCount = decoder.getImageCount(arr);
                for (int i = 0; i < frameCount; i++) {
                    final BufferedImage dcmImage = decoder.readImageAt(i, arr);
                    final BufferedImage image = imageProcessor == null ? dcmImage : imageProcessor.apply(dcmImage);
                    write(image, formatName, outputStream);
                }
            }
        } else {
            final BufferedImage img = read(arr);
            final BufferedImage image = imageProcessor == null ? img : imageProcessor.apply(img);
            write(image, formatName, outputStream);
        }
    }

    /**
     * A convenience method that converts image byte array from one format to
     * another
     *
     * @param inputByteArray the input source
     * @param formatName new format name represented by the image
     *
     * @return byte array of the resultant image in the new format
     */
    public static byte[] convert(final byte[] inputByteArray, final String formatName) throws Exception {
        return convert(inputByteArray, formatName, null);
    }

    /**
     * A convenience method that converts image byte array from one format to
     * another
     *
     * @param inputByteArray the input source
     * @param formatName new format name represented by the image
     * @param imageProcessor the image processor applied to each decoded image
     * before encoding
     *
     * @return byte array of the resultant image in the new format
     */
    public static byte[] convert(final byte[] inputByteArray, final String formatName, final ImageProcessor imageProcessor) throws Exception {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(inputByteArray.length);
        final ImageType inputType = ImageTypeDetector.detect(inputByteArray);
        if (inputType == ImageType.TIFF_IMAGE || inputType == ImageType.DICOM_IMAGE) {
            final ImageDecoder decoder = getDecoder(inputType);
            if (decoder != null) {
                final int frameCount = decoder.getImageCount(inputByteArray);
                for (int i = 0; i < frameCount; i++) {
                    final BufferedImage dcmImage = decoder.readImageAt(i, inputByteArray);
                    final BufferedImage image = imageProcessor == null ? dcmImage : imageProcessor.apply(dcmImage);
                    write(image, formatName, bout);
                }
            }
        } else {
            BufferedImage img = read(inputByteArray);
            final BufferedImage image = imageProcessor == null ? img : imageProcessor.apply(img);
            write(image, formatName, bout);
        }
        bout.close();
        return bout.toByteArray();
    }

    /**
     * Returns the ImageInformation for a given file
     *
     * @param file the image file
     * @return ImageInformation for the given file, null if image format is not supported
     * @throws Exception if the file is empty or the image could not be read
     */
    public static ImageMetadata getImageInfo(final File file) throws Exception {
        final byte[] arr = readHeaderBytes(file);
        if (arr.length == 0) {
            throw new RuntimeException("Zero Length file " + file);
        }

        final ImageType inputType = ImageTypeDetector.detect(arr);
        ImageMetadata options = null;

        switch (inputType) {
            case BMP_IMAGE:
                options = new com.fenrevia.image.bmp.encoder.BmpImageType();
                break;
            case HEIC_IMAGE:
            case HEIC_MULTI_FRAME_IMAGE:
                options = new com.fenrevia.image.heic.metadata.HeicMetadata();
                break;
            case JPEG_IMAGE:
                options = new com.fenrevia.image.jpeg.options.JpegMetadata();
                break;
            case JPEG2000_IMAGE:
                options = new com.fenrevia.image.jpeg2000.metadata.Jpeg2000Metadata();
                break;
            case PNG_IMAGE:
                options = new com.fenrevia.image.png.options.PngImageType();
                break;
            case TIFF_IMAGE:
                options = new TiffMetadata();
                break;
            case WEBP_IMAGE:
                options = new com.fenrevia.image.webp.WebpImageFormat();
                break;
            case GIF_IMAGE:
            case ANIMATED_GIF:
                options = new com.fenrevia.image.gif.options.GifDefaults();
                break;
            case DICOM_IMAGE:
                options = (ImageMetadata) createInstance("com.fenrevia.image.dicom.options.DicomMetadata");
                break;
            case PSD_IMAGE:
                options = (ImageMetadata) createInstance("com.fenrevia.image.psd.options.PsdMetadata");
                break;
            case SGI_IMAGE:
                options = (ImageMetadata) createInstance("com.fenrevia.image.sgi.options.SgiMetadata");
                break;
            case WMF_IMAGE:
                options = (ImageMetadata) createInstance("com.fenrevia.image.wmf.options.WmfMetadata");
                break;
            case EMF_IMAGE:
                options = (ImageMetadata) createInstance("com.fenrevia.image.emf.options.EmfMetadata");
                break;
        }

        final BufferedImage image = readWithMetadata(file, inputType, options);

        if (image != null) {
            options.setHeight(image.getHeight());
            options.setWidth(image.getWidth());

            String filePath = file.getPath();
            options.setInputSupported(isImageSupportedForInput(filePath.substring(filePath.lastIndexOf('.') + 1)));
            options.setOutputSupported(isImageSupportedForOutput(filePath.substring(filePath.lastIndexOf('.') + 1)));
        }


        getDecoder(inputType);

        return options;
    }

    /**
     * Returns the ImageInformation for a given array of bytes
     *
     * @param arr byte array of the image
     * @return ImageInformation for the given array of bytes, null if image format is not supported or unable to read the image type
     * @throws Exception if the data is empty or the image could not be read
     */
    public static ImageMetadata getImageInfo(final byte[] arr) throws Exception {
        // the temporary file takes the extension of the data's format, as the flags are read from it
        final File output = File.createTempFile("jdeli-", '.' + extensionOf(ImageTypeDetector.detect(arr)));
        Files.write(output.toPath(), arr);
        final ImageMetadata imageInformation =  getImageInfo(output);
        output.delete();
        return imageInformation;
    }

    /**
     * Returns the ImageInformation for a given input stream
     *
     * @param inputStream inputStream of an image
     * @return ImageInformation for the given input stream, null if image format is not supported or unable to read the image type
     * @throws Exception if the data is empty or the image could not be read
     */
    public static ImageMetadata getImageInfo(final InputStream inputStream) throws Exception {
        final ImageMetadata imageInformation = getImageInfo(readStreamBytes(inputStream));
        inputStream.close();
        return imageInformation;
    }

    /**
     * @return a file extension of the format, "tmp" for a format without one
     */
    private static String extensionOf(final ImageType type) {
        switch (type) {
            case BMP_IMAGE: return "bmp";
            case GIF_IMAGE: case ANIMATED_GIF: return "gif";
            case HEIC_IMAGE: case HEIC_MULTI_FRAME_IMAGE: return "heic";
            case JPEG_IMAGE: return "jpg";
            case JPEG2000_IMAGE: return "jp2";
            case PNG_IMAGE: return "png";
            case TIFF_IMAGE: return "tif";
            case WEBP_IMAGE: return "webp";
            case DICOM_IMAGE: return "dcm";
            case PSD_IMAGE: return "psd";
            case SGI_IMAGE: return "sgi";
            case WMF_IMAGE: return "wmf";
            case EMF_IMAGE: return "emf";
            default: return "tmp";
        }
    }

    /**
     * Returns the embedded thumbnail of an image represented as a byte array
     *
     * @param rawData source array of bytes
     * @return the embedded thumbnail BufferedImage of the input,
     * null if embedded thumbnail is not available for the input image
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static BufferedImage readEmbeddedThumbnail(final byte[] rawData) throws Exception {
        final ImageType detect = ImageTypeDetector.detect(rawData);
        final ImageDecoder decoder = getDecoder(detect);

        if (decoder != null) {
            return decoder.readEmbeddedThumbnail(rawData);
        }

        return null;
    }

    /**
     * Returns the embedded thumbnail of an image represented as a file
     *
     * @param inputFile file representation of the input image
     * @return the embedded thumbnail BufferedImage of the input,
     * null if embedded thumbnail is not available for the input image
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static BufferedImage readEmbeddedThumbnail(final File inputFile) throws Exception {
        final byte[] arr = readHeaderBytes(inputFile);
        if (arr.length == 0) {
            throw new RuntimeException("Zero Length file " + inputFile);
        }

        final ImageType detect = ImageTypeDetector.detect(arr);
        final ImageDecoder decoder = getDecoder(detect);

        if (decoder != null) {
            return decoder.readEmbeddedThumbnail(inputFile);
        }

        return null;
    }

    /**
     * Returns the embedded thumbnail of an image represented in an input stream
     *
     * @param inputStream inputStream of the image
     * @return the embedded thumbnail BufferedImage of the input,
     * null if embedded thumbnail is not available for the input image
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static BufferedImage readEmbeddedThumbnail(final InputStream inputStream) throws Exception {
        final File output = File.createTempFile("jdeli-", ".tmp");

        byte[] arr = readStreamBytes(inputStream);
        try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
            fileOutputStream.write(arr);
            fileOutputStream.flush();
        }
        final BufferedImage thumbnail =  readEmbeddedThumbnail(output);
        output.delete();
        return thumbnail;
    }

    /**
     * Returns the dimensions of an image represented as a byte array
     *
     * @param rawData source array of bytes
     * @return the dimensions of the input image, null if the image type is not supported
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static Rectangle readDimension(final byte[] rawData) throws Exception {
        final ImageType detect = ImageTypeDetector.detect(rawData);
        final ImageDecoder decoder = getDecoder(detect);

        if (decoder != null) {
            return decoder.readDimension(rawData);
        }

        return null;
    }

    /**
     * Returns the dimensions of an image represented as a file
     *
     * @param inputFile file representation of the input image
     * @return the dimensions of the input image, null if the image type is not supported
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static Rectangle readDimension(final File inputFile) throws Exception {
        final byte[] arr = readHeaderBytes(inputFile);
        if (arr.length == 0) {
            throw new RuntimeException("Zero Length file " + inputFile);
        }

        final ImageType detect = ImageTypeDetector.detect(arr);
        final ImageDecoder decoder = getDecoder(detect);

        if (decoder != null) {
            return decoder.readDimension(inputFile);
        }

        return null;
    }

    /**
     * Returns the dimensions of an image represented in an input stream
     *
     * @param inputStream inputStream of the image
     * @return the dimensions of the input image, null if the image type is not supported
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static Rectangle readDimension(final InputStream inputStream) throws Exception {
        final File output = File.createTempFile("jdeli-", ".tmp");

        byte[] arr = readStreamBytes(inputStream);
        try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
            fileOutputStream.write(arr);
            fileOutputStream.flush();
        }
        final Rectangle dimension =  readDimension(output);
        output.delete();
        return dimension;
    }

    private static Object createInstance(final String className) {
        Object o = null;
        try {
            Class<?> clazz = Class.forName(className);
            o = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LogWriter.writeLog(e);
        }
        return o;
    }

    /**
     * Returns a BufferedImage of an image represented as a file
     *
     * @param inputFilePath file representation of the input image
     * @return BufferedImage of the input image, null if the image type is not supported
     *
     * @throws Exception if any exception occurs while reading the image
     */
    public static BufferedImage read(final File inputFilePath) throws Exception {
        byte[] arr = readHeaderBytes(inputFilePath);
        if (arr.length == 0) {
            throw new RuntimeException("Zero Length file " + inputFilePath);
        }

        final ImageType inputType = ImageTypeDetector.detect(arr);
        return readWithMetadata(inputFilePath, inputType, null);
    }

    private static ImageDecoder getDecoder(final ImageType inputType) {
        switch (inputType) {
            case JPEG_IMAGE:
                return new JpegDecoder();
            case JPEG2000_IMAGE:
                return new Jpeg2000Decoder();
            case PNG_IMAGE:
                return new PngDecoder();
            case GIF_IMAGE:
            case ANIMATED_GIF:
                return new GifDecoder();
            case TIFF_IMAGE:
                return new TiffDecoder();
            case BMP_IMAGE:
                return new BmpDecoder();
            case WEBP_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.webp.WebpDecoder");
            case DICOM_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.dicom.DicomDecoder");
            case PSD_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.psd.PsdDecoder");
            case HEIC_IMAGE:
            case HEIC_MULTI_FRAME_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.heic.HeicDecoder");
            case EMF_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.emf.EmfDecoder");
            case WMF_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.wmf.WmfDecoder");
            case SGI_IMAGE:
                return (ImageDecoder) createInstance("com.fenrevia.image.sgi.SgiDecoder");
            default:
                return null;
        }
    }

    private static BufferedImage readWithMetadata(final File inputFilePath, final ImageType inputType, final ImageMetadata options) throws Exception {
        ImageDecoder decoder = getDecoder(inputType);

        if (decoder != null) {
            if (options != null) {
                decoder.setMetadata(options);
            }

            return decoder.read(inputFilePath);
        }

        return null;
    }

    private static byte[] readHeaderBytes(final File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // only the first 140 bytes are read for type detection
            int headerByteSize = 140;
            headerByteSize = Math.min(headerByteSize, (int) file.length());

            byte[] arr = new byte[headerByteSize];
            fileInputStream.read(arr);

            return arr;
        }
    }

    /**
     * Decodes data from an image file from a path into a buffered image object.
     *
     * @param inputFilePath the location of the image file to be decoded
     * @param options the map containing decoding specifications
     *                supported options: {DECODE_4_COMPONENTS_AS_ARGB: true} for JPEG images
     * @return the buffered image from the file
     * @throws Exception if an unspecified error occurred while decoding the image
     */
    public static BufferedImage read(final File inputFilePath, final HashMap<String, String> options) throws Exception {
        byte[] arr = readHeaderBytes(inputFilePath);
        if(options != null && options.containsKey("DECODE_4_COMPONENTS_AS_ARGB") && "true".equalsIgnoreCase(options.get("DECODE_4_COMPONENTS_AS_ARGB"))) {
            final ImageType inputType = ImageTypeDetector.detect(arr);
            if(inputType == ImageType.JPEG_IMAGE) {
                try(final FileInputStream fileInputStream = new FileInputStream(inputFilePath)) {
                    arr = new byte[(int)inputFilePath.length()];
                    fileInputStream.read(arr);

                    return ImageTypeDetector.readJpegAsArgb(arr);
                }
            }
        }

        return read(inputFilePath);
    }

    /**
     * Returns image represented as an array of bytes
     *
     * @param rawData source array of bytes
     * @param options the map containing decoding specifications
     *                supported options: {decode_4_components_as_argb: true} for JPEG images
     * @return BufferedImage of an image represented as an array of bytes, null if the image type is not supported
     * @throws Exception if any errors occur while reading the image
     */
    public static BufferedImage read(final byte[] rawData, final HashMap<String, String> options) throws Exception {
        if(options != null && options.containsKey("decode_4_components_as_argb") && "true".equalsIgnoreCase(options.get("decode_4_components_as_argb"))) {
            final ImageType inputType = ImageTypeDetector.detect(rawData);
            if(inputType == ImageType.JPEG_IMAGE){
                return ImageTypeDetector.readJpegAsArgb(rawData);
            }
        }

        return read(rawData);
    }

    /**
     * Returns image represented as an array of bytes
     *
     * @param rawData source array of bytes
     * @return BufferedImage of an image represented as an array of bytes, null if the image type is not supported
     * @throws Exception if any errors occur while reading the image
     */
    public static BufferedImage read(final byte[] rawData) throws Exception {
        final ImageType detect = ImageTypeDetector.detect(rawData);
        final ImageDecoder decoder = getDecoder(detect);

        if (decoder != null) {
            return decoder.read(rawData);
        }
        return null;
    }

    /**
     * Returns image represented in an input stream
     *
     * @param inputStream inputStream of an image
     * @param options the map containing decoding specifications
     *                supported options: {decode_4_components_as_argb: true} for JPEG images
     * @return BufferedImage of an image represented in an input stream
     * @throws Exception if any errors occur while reading the image
     */
    public static BufferedImage read(final InputStream inputStream, HashMap<String, String> options) throws Exception {
        return read(readStreamBytes(inputStream), options);
    }

    /**
     * Returns image represented in an input stream
     *
     * @param inputStream inputStream of an image
     * @return BufferedImage of an image represented in an input stream
     * @throws Exception if any errors occur while reading the image
     */
    public static BufferedImage read(final InputStream inputStream) throws Exception {
        return read(readStreamBytes(inputStream));
    }

    private static byte[] readStreamBytes(final InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buff = new byte[2048];
            int bytes;

            while ((bytes = inputStream.read(buff, 0, buff.length)) != -1) {
                byteArrayOutputStream.write(buff, 0, bytes);
            }

            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Encodes the image and writes the new image to a file
     *
     * @param image buffered image to be written to a new file
     * @param outputFormatProvider output format provider of the output format
     * @param outputFilePath path of the output file in a supported file format
     * @throws Exception
     */
    public static void write(final BufferedImage image, final FormatProvider outputFormatProvider, final File outputFilePath) throws Exception {
        final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        write(image, outputFormatProvider, outputStream);
        outputStream.close();
    }

    /**
     * Encodes the image and writes the new image to a file
     *
     * @param image buffered image to be written to a output stream
     * @param outputImageType the ImageType in which the image must be created, ImageType of the output file
     * @param outputFilePath path of the output file that must be opened as an output stream to write the image
     * @throws Exception
     */
    public static void write(final BufferedImage image, final OutputFormat outputImageType, final File outputFilePath) throws Exception {
        final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        write(image, outputImageType, outputStream);
        outputStream.close();
    }

    /**
     * Encodes the image and writes the new image to a file
     *
     * @param image buffered image to be written to a new file
     * @param outputImageType the name of the image format of the output output
     * @param outputFilePath path of the output file that must be opened as an output stream to write the image
     * @throws Exception
     */
    public static void write(final BufferedImage image, final String outputImageType, final File outputFilePath) throws Exception {
        final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        write(image, outputImageType, outputStream);
        outputStream.close();
    }

    /**
     * Check a file extension is supported by JDeli.
     *
     * @param formatNamePossibility
     * @return if a given format name is supported for writing.
     */
    public static boolean isImageSupportedForOutput(String formatNamePossibility) {
        return ImageFormats.isWritable(formatNamePossibility);
    }

    /**
     * Check a file extension is supported by JDeli.
     *
     * @param formatNamePossibility
     * @return if a given format name is supported for reading.
     */
    public static boolean isImageSupportedForInput(String formatNamePossibility) {
        return ImageFormats.isReadable(formatNamePossibility);
    }

    /**
     * A convenience method that returns image in a byte array
     *
     * @param image buffered image to be represented as a byte array
     * @param formatName
     * @return byte array representing the input image in the given format
     * @throws Exception
     */
    public static byte[] write(final BufferedImage image, final String formatName) throws Exception {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        write(image, formatName, outputStream);
        outputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Encodes the image and writes the new image to an output stream
     *
     * @param image buffered image to be written to a output stream
     * @param formatName the name of the image format of the output output
     * @param outputStream output stream to write the image
     * @throws Exception
     */
    public static void write(final BufferedImage image, final String formatName, final OutputStream outputStream) throws Exception {
        if (isImageSupportedForOutput(formatName)) {
            final OutputFormat resOutputImageType = ImageFormats.getFormat(formatName);
            write(image, resOutputImageType, outputStream);
        } else {
            throw new IOException("The format Name "+ formatName +" not supported yet for writing");
        }
    }

    /**
     * Encodes the image and writes the new image to an output stream
     *
     * @param image buffered image to be written to a output stream
     * @param provider the FormatProvider in which the image must be created
     * @param outputStream output stream to write the image
     * @throws Exception
     */
    public static void write(final BufferedImage image, final FormatProvider provider, final OutputStream outputStream) throws Exception {
        final OutputFormat outputImageType = provider.getOutputFormat();
        ImageWriter encoder = ImageFormats.getWriter(outputImageType, provider);

        if (encoder != null) {
            encoder.write(image, outputStream);
        }
    }

    /**
     * Encodes the image and writes the new image to an output stream
     *
     * @param image buffered image to be written to a output stream
     * @param outputImageType the ImageType in which the image must be created
     * @param outputStream output stream to write the image
     * @throws Exception
     */
    public static void write(final BufferedImage image, final OutputFormat outputImageType, final OutputStream outputStream) throws Exception {
        ImageWriter encoder = ImageFormats.getWriter(outputImageType, null);

        if (encoder != null) {
            encoder.write(image, outputStream);
        }
    }
}
