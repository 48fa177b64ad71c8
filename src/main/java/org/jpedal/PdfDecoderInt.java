package org.jpedal;

import java.io.InputStream;
import java.util.Map;

import org.jpedal.exception.PdfException;
import org.jpedal.forms.render.FormRenderer;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.info.ViewerPreferences;
import org.w3c.dom.Document;

/**
 * The PDF decoder as the converter uses it: open a file, describe it, decode its pages onto the
 * page output registered as external handler 20, close it. Pages are numbered from 1.
 */
public interface PdfDecoderInt {

    /** Encrypts the temporary files written while decoding. */
    void setEncryptTempFiles();

    /**
     * Keeps a handler under its key (3 JavaScript, 5 settings, 20 page output, 31 error
     * tracker); a later handler replaces an earlier one under the same key.
     */
    void addExternalHandler(Object handler, int key);

    /** Opens a PDF file. */
    void openPdfFile(String path) throws PdfException;

    /** Opens a PDF file with a (user or owner) password. */
    void openPdfFile(String path, String password) throws PdfException;

    /** Opens a PDF held in memory. */
    void openPdfArray(byte[] data) throws PdfException;

    /** Opens a PDF held in memory, with a password. */
    void openPdfArray(byte[] data, String password) throws PdfException;

    /** Opens a PDF from a stream; with cacheToDisk the stream is copied to a temporary file. */
    void openPdfFileFromInputStream(InputStream stream, boolean cacheToDisk) throws PdfException;

    /** Opens a PDF from a stream, with a password. */
    void openPdfFileFromInputStream(InputStream stream, boolean cacheToDisk, String password) throws PdfException;

    /** Closes the open file and removes its temporary files. */
    void closePdfFile();

    /** True when the open file is encrypted. */
    boolean isEncrypted();

    /** False when the file is encrypted and no password, or a wrong one, was given. */
    boolean isFileViewable();

    /** True when a password was given and it opened the file. */
    boolean isPasswordSupplied();

    /** True when the file's permissions allow extracting its text and images. */
    boolean isExtractionAllowed();

    /** Number of pages (0 when no file is viewable). */
    int getPageCount();

    /** The sizes of the pages. */
    PdfPageData getPdfPageData();

    /** The document information. */
    DocumentInfo getFileInformationData();

    /**
     * The bookmarks as XML: a root element "PDFBookmarks" holding nested "title" elements with
     * attributes "title" and, when the bookmark leads to a page, "page"; null without bookmarks.
     */
    Document getOutlineAsXML();

    /** The viewer preferences. */
    ViewerPreferences getViewerPreferences();

    /** The reader of the open file (its {@code getDocumentData()} gives the page labels). */
    PdfObjectReader getIO();

    /** The store of temporary files. */
    ObjectStore getObjectStore();

    /** The document's interactive form. */
    FormRenderer getFormRenderer();

    /** True when the document is a form (an AcroForm with fields). */
    boolean isForm();

    /** The document-level JavaScript by name, in the document's order (empty when none). */
    Map<String, String> getJavaScript();

    /** Decodes a page onto the page output kept under key 20. */
    void decodePage(int page) throws PdfException;

    /** A status of the last decoded page: 2 = every image was processed. */
    boolean getPageDecodeStatus(int status);

    /** Releases what decoding cached; with reset the temporary files go too. */
    void flushObjectValues(boolean reset);
}
