/*
 * Wraps a PDFBox PDDocument behind the decoder interface. Each open method hands a loader to open,
 * which first closes whatever was open and then records the encryption flags, page boxes, page
 * labels, the form and a PdfFileReader. closePdfFile undoes all of this, so a null document means
 * no viewable file and most accessors give empty or default results. decodePage does its work only
 * when a GlyphRenderer is kept under handler key 20. It feeds the page's resources and content,
 * then its annotations, to a PdfStreamDecoder and keeps the decoder's status for
 * getPageDecodeStatus; the handlers under keys 3, 21 and 31 are looked up by type along the way.
 */
package org.jpedal;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.fenrevia.image.ConverterBase;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.formimage.FormImageRenderer;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.forms.render.FormRenderer;
import org.jpedal.forms.render.factory.FormFactory;
import org.jpedal.i.f.PdfObject;
import org.jpedal.interactive.forms.actions.JavaScriptHandler;
import org.jpedal.io.ObjectReader;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PageLabels;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.security.SecurityHandler;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.info.ViewerPreferences;
import org.jpedal.objects.pdf.PageObject;
import org.jpedal.pdf.objects.PdfAnnotation;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.utils.LogWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Opens, reads and describes a PDF file, and decodes its pages onto the page output kept as
 * external handler 20. Apache PDFBox parses and decrypts the file underneath.
 */
public class PdfDecoderServer implements PdfDecoderInt {

    /**
     * Handlers by integer key; decodePage and getJavaScript cast them only after an instanceof
     * check, except key 31.
     */
    private final Map<Integer, Object> handlers = new HashMap<>();
    /**
     * The status map of the last decoded page only, cleared at the start of each decodePage.
     */
    private final Map<Integer, Boolean> pageDecodeStatus = new HashMap<>();
    /**
     * Replaced with a new store on every close; encryptTempFiles lets the encryption setting carry
     * over to each new store.
     */
    private ObjectStore objectStore = new ObjectStore();
    private boolean encryptTempFiles;

    private PDDocument document;
    private File tempFile;
    private PdfFileReader reader;
    private PdfPageData pageData = new PdfPageData(0);
    private FormRenderer formRenderer = new FormRenderer(null);
    private boolean encrypted, viewable, passwordSupplied, extractionAllowed;

    /** A decoder. renderPages is not read: a page is decoded whenever a page output is kept under key 20. */
    public PdfDecoderServer(final boolean renderPages) {
    }

    /**
     * Shows the trial state: the trial check that the image library keeps (its warning as the
     * end nears, its exit once it has run out) runs here.
     */
    public static void showExpiry() {
        new ConverterBase() {
        };
    }

    @Override
    public void setEncryptTempFiles() {
        encryptTempFiles = true;
        objectStore.setEncryptTempFiles();
    }

    @Override
    public void addExternalHandler(final Object handler, final int key) {
        handlers.put(key, handler);
    }

    // ---- opening and closing ----

    @Override
    public void openPdfFile(final String path) throws PdfException {
        openPdfFile(path, null);
    }

    @Override
    public void openPdfFile(final String path, final String password) throws PdfException {
        // A null password is given to PDFBox as the empty string, which still opens a file whose
        // user password is empty.
        open(() -> Loader.loadPDF(new File(path), password == null ? "" : password), password);
    }

    @Override
    public void openPdfArray(final byte[] data) throws PdfException {
        openPdfArray(data, null);
    }

    @Override
    public void openPdfArray(final byte[] data, final String password) throws PdfException {
        open(() -> Loader.loadPDF(data, password == null ? "" : password), password);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean cacheToDisk) throws PdfException {
        openPdfFileFromInputStream(stream, cacheToDisk, null);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean cacheToDisk, final String password) throws PdfException {
        final String pw = password == null ? "" : password;
        if (cacheToDisk) {
            open(() -> {
                // This runs inside open after closePdfFile has cleared tempFile, so the new file
                // is not deleted straight away; it is deleted on the next close.
                tempFile = File.createTempFile("pdf-input", ".pdf");
                tempFile.deleteOnExit();
                Files.copy(stream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return Loader.loadPDF(tempFile, pw);
            }, password);
        } else {
            // Without caching, the whole stream is read into memory before parsing.
            open(() -> Loader.loadPDF(stream.readAllBytes(), pw), password);
        }
    }

    private interface Source {
        PDDocument load() throws IOException;
    }

    private void open(final Source source, final String password) throws PdfException {
        // Closing first means a failed open never leaves the previous document, reader or flags in
        // place.
        closePdfFile();
        try {
            document = source.load();
        } catch (final InvalidPasswordException e) {
            // An encrypted file with no password or a wrong one: open, but not viewable.
            encrypted = true;
            // document stays null here, so the page count is 0, decodePage throws and
            // extractionAllowed keeps false from the close.
            viewable = false;
            passwordSupplied = false;
            return;
        } catch (final IOException e) {
            throw new PdfException(e.getMessage());
        }

        encrypted = document.isEncrypted();
        viewable = true;
        // An encrypted file that opens with an empty or absent password counts as not supplied.
        // For example, an encrypted file with no user password opened with null gives encrypted
        // true and passwordSupplied false.
        passwordSupplied = encrypted && password != null && !password.isEmpty();
        extractionAllowed = document.getCurrentAccessPermission().canExtractContent();

        final PDDocumentCatalog catalog = document.getDocumentCatalog();
        final int count = document.getNumberOfPages();
        pageData = new PdfPageData(count);
        // PdfPageData is 1-based while PDFBox pages are 0-based, so page n reads index n - 1.
        for (int page = 1; page <= count; page++) {
            final PDPage p = document.getPage(page - 1);
            pageData.setPage(page, box(p.getMediaBox()), box(p.getCropBox()), p.getRotation());
        }

        final PageLabels labels = new PageLabels();
        try {
            final PDPageLabels pageLabels = catalog.getPageLabels();
            if (pageLabels != null) {
                final String[] byIndex = pageLabels.getLabelsByPageIndices();
                for (int i = 0; i < byIndex.length; i++) {
                    // Labels are stored under 1-based page numbers; a failure while reading them
                    // leaves the labels read so far and is only logged.
                    labels.put(i + 1, byIndex[i]);
                }
            }
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }

        final COSDictionary acroForm = catalog.getCOSObject().getCOSDictionary(COSName.ACRO_FORM);
        // A document without an AcroForm still gets a FormRenderer, built from null.
        formRenderer = new FormRenderer(acroForm == null ? null : new PdfObject(null, acroForm));

        // The permissions are wrapped for the reader only when the file is encrypted.
        final SecurityHandler security = encrypted ? new SecurityHandler(document.getCurrentAccessPermission()) : null;
        reader = new PdfFileReader(new ObjectReader(document.getDocument(), objectStore), security, objectStore, labels);
    }

    private static float[] box(final PDRectangle r) {
        // The box as origin plus size, [llx, lly, width, height], not as two corners.
        return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()};
    }

    @Override
    public void closePdfFile() {
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        }
        if (tempFile != null && !tempFile.delete()) {
            // A temporary file that cannot be deleted now is deleted when the JVM exits instead.
            tempFile.deleteOnExit();
        }
        objectStore.flush();
        objectStore = new ObjectStore();
        if (encryptTempFiles) {
            // The encryption setting from setEncryptTempFiles carries over to the next file's
            // store.
            objectStore.setEncryptTempFiles();
        }
        document = null;
        tempFile = null;
        reader = null;
        pageData = new PdfPageData(0);
        formRenderer = new FormRenderer(null);
        encrypted = viewable = passwordSupplied = extractionAllowed = false;
    }

    // ---- what the file is ----

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isFileViewable() {
        return viewable;
    }

    @Override
    public boolean isPasswordSupplied() {
        return passwordSupplied;
    }

    @Override
    public boolean isExtractionAllowed() {
        return extractionAllowed;
    }

    @Override
    public int getPageCount() {
        return pageData.getPageCount();
    }

    @Override
    public PdfPageData getPdfPageData() {
        return pageData;
    }

    @Override
    public PdfObjectReader getIO() {
        return reader;
    }

    @Override
    public ObjectStore getObjectStore() {
        return objectStore;
    }

    @Override
    public FormRenderer getFormRenderer() {
        return formRenderer;
    }

    @Override
    public boolean isForm() {
        return formRenderer.hasFormFields();
    }

    @Override
    public DocumentInfo getFileInformationData() {
        // Built anew on each call; with no document open every field keeps its default.
        final DocumentInfo info = new DocumentInfo();
        if (document != null) {
            final COSDictionary dict = document.getDocumentInformation().getCOSObject();
            for (final String field : DocumentInfo.getFieldNames()) {
                final COSBase value = dict.getDictionaryObject(COSName.getPDFName(field));
                // Only string and name values are copied, so an entry of any other kind leaves its
                // field untouched.
                if (value instanceof COSString) {
                    info.setFieldValue(field, ((COSString) value).getString());
                } else if (value instanceof COSName) {
                    info.setFieldValue(field, ((COSName) value).getName());
                }
            }
        }
        return info;
    }

    @Override
    public ViewerPreferences getViewerPreferences() {
        final COSDictionary prefs = document == null ? null
                : document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.VIEWER_PREFERENCES);
        // Without a document or a ViewerPreferences entry the object is built from null.
        return new ViewerPreferences(prefs == null ? null : new PdfObject(null, prefs));
    }

    @Override
    public Document getOutlineAsXML() {
        final PDDocumentOutline outline = document == null ? null : document.getDocumentCatalog().getDocumentOutline();
        // An outline with no items gives null, the same as having no outline at all.
        if (outline == null || !outline.hasChildren()) {
            return null;
        }
        try {
            final Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = xml.createElement("PDFBookmarks");
            xml.appendChild(root);
            addBookmarks(outline, root, xml);
            return xml;
        } catch (final ParserConfigurationException e) {
            LogWriter.writeLog(e);
            return null;
        }
    }

    private void addBookmarks(final PDOutlineNode node, final Node parent, final Document xml) {
        for (final PDOutlineItem item : node.children()) {
            final Element title = xml.createElement("title");
            title.setAttribute("title", item.getTitle() == null ? "" : item.getTitle());
            try {
                final PDPage page = item.findDestinationPage(document);
                // The page attribute is the 1-based position of the destination page. It is left
                // out when the destination cannot be resolved to a page of this document, and a
                // read error is only logged while the title element is still added.
                final int index = page == null ? -1 : document.getPages().indexOf(page);
                if (index >= 0) {
                    title.setAttribute("page", String.valueOf(index + 1));
                }
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
            parent.appendChild(title);
            // Recursion nests each item's children inside its own title element, so the XML
            // mirrors the outline's depth.
            addBookmarks(item, title, xml);
        }
    }

    @Override
    public Map<String, String> getJavaScript() {
        // Insertion order follows the traversal: each node's own names, then its kids in turn. A
        // name met twice keeps its first position but takes the later script.
        final Map<String, String> scripts = new LinkedHashMap<>();
        final PDDocumentNameDictionary names = document == null ? null : document.getDocumentCatalog().getNames();
        if (names != null && names.getJavaScript() != null) {
            try {
                addScripts(names.getJavaScript(), scripts);
            } catch (final IOException e) {
                LogWriter.writeLog(e);
            }
        }
        // The collected scripts are also handed to the JavaScript handler under key 3, when there
        // is one, on every call.
        if (handlers.get(3) instanceof JavaScriptHandler) {
            ((JavaScriptHandler) handlers.get(3)).setDocumentScripts(scripts);
        }
        return scripts;
    }

    private static void addScripts(final PDNameTreeNode<PDActionJavaScript> node, final Map<String, String> scripts) throws IOException {
        final Map<String, PDActionJavaScript> here = node.getNames();
        if (here != null) {
            for (final Map.Entry<String, PDActionJavaScript> e : here.entrySet()) {
                // Each entry maps the name-tree key to the action's script text.
                scripts.put(e.getKey(), e.getValue().getAction());
            }
        }
        if (node.getKids() != null) {
            for (final PDNameTreeNode<PDActionJavaScript> kid : node.getKids()) {
                addScripts(kid, scripts);
            }
        }
    }

    // ---- pages ----

    /**
     * The page's dictionary, read through its reference, with the Resources it has or inherits
     * set on it. Null when no file is viewable.
     */
    public PageObject getPageObject(final int page) {
        if (document == null) {
            return null;
        }
        // page is 1-based; PDFBox's index is page - 1.
        final PDPage p = document.getPage(page - 1);
        final COSDictionary dict = p.getCOSObject();
        // The reference is written as "number generation R" when the dictionary came from an
        // indirect object, and is null otherwise.
        final PageObject pageObject = new PageObject(dict.getKey() == null ? null
                : dict.getKey().getNumber() + " " + dict.getKey().getGeneration() + " R");
        pageObject.setCOSObject(dict);
        pageObject.setPageNumber(page);
        final PDResources resources = p.getResources();
        if (resources != null) {
            final PdfObject res = new PdfObject(null, resources.getCOSObject());
            res.setObjectType(2004251818); // Resources
            // The resources are wrapped and stored under the same key that decodePage later reads
            // back for the decoder.
            pageObject.setDictionary(2004251818, res);
        }
        return pageObject;
    }

    /** The page's content stream: every Contents stream decoded and joined; empty when none. */
    public byte[] getPageContent(final int page) throws PdfException {
        if (document == null) {
            return new byte[0];
        }
        try (InputStream in = document.getPage(page - 1).getContents()) {
            return in.readAllBytes();
        } catch (final IOException e) {
            throw new PdfException(e.getMessage());
        }
    }

    @Override
    public void decodePage(final int page) throws PdfException {
        // The range is checked against pageData, which is 0 pages when nothing viewable is open.
        if (document == null || page < 1 || page > getPageCount()) {
            throw new PdfException("Page " + page + " is not in the open file");
        }
        // The status is cleared before anything else, so a page that decodes nothing does not
        // report the previous page's status.
        pageDecodeStatus.clear();
        final GlyphRenderer renderer = handlers.get(20) instanceof GlyphRenderer ? (GlyphRenderer) handlers.get(20) : null;
        // Without a GlyphRenderer under key 20 nothing is decoded and no error is raised.
        if (renderer != null) {
            final ErrorTracker tracker = (ErrorTracker) handlers.get(31);
            if (tracker != null) {
                tracker.startedPageDecoding(page);
            }
            // The renderer is sized to the page, with a white background, before anything is drawn
            // on it.
            renderer.init(pageData.getPageWidth(page), pageData.getPageHeight(page), Color.WHITE);
            final PageObject pageObject = getPageObject(page);
            final byte[] content = getPageContent(page);
            final PdfStreamDecoder decoder = new PdfStreamDecoder(reader);
            decoder.setRenderFlags(true, false, 0, 7, false); // fit page, show text and forms
            decoder.setObjectValue(-8, objectStore);
            decoder.setObjectValue(-18, pageData);
            decoder.setObjectValue(-10, page);
            decoder.setObjectValue(31, tracker);
            decoder.setOptionalContent(document.getDocumentCatalog().getOCProperties());
            decoder.setRenderer(renderer);
            // The page's resources are loaded into the decoder before its content stream is
            // decoded.
            decoder.readResources(pageObject.getDictionary(2004251818), true);
            decoder.decodeStream(content, true, false);
            // The decoder's statuses replace the cleared map; keys it does not set read as true in
            // getPageDecodeStatus.
            pageDecodeStatus.putAll(decoder.decodeStatus);
            // Annotations are decoded after the page content, so they are drawn over it.
            decodeAnnotations(page, decoder);
            if (tracker != null) {
                tracker.finishedPageDecoding(page);
            }
            renderer.setObjectValue(19, page);
        }
    }

    /**
     * Hands each annotation of the page to the factory kept under key 21 when it accepts it; an
     * annotation it leaves undrawn is drawn onto the page from its appearance when the decoder
     * shows forms.
     */
    private void decodeAnnotations(final int page, final PdfStreamDecoder decoder) throws PdfException {
        final FormFactory factory = handlers.get(21) instanceof FormFactory ? (FormFactory) handlers.get(21) : null;
        // Entries may be references or direct dictionaries; a reference is resolved only to check
        // that it points at a dictionary, and anything else is skipped.
        final COSArray annots = document.getPage(page - 1).getCOSObject().getCOSArray(COSName.ANNOTS);
        for (int i = 0; annots != null && i < annots.size(); i++) {
            final COSBase item = annots.get(i);
            final COSBase value = item instanceof COSObject ? ((COSObject) item).getObject() : item;
            if (value instanceof COSDictionary) {
                // The annotation gets the entry as it stands in the array, reference or not, so
                // refOf can take its reference when there is one.
                final PdfAnnotation annotation = new PdfAnnotation(PdfObject.refOf(item));
                annotation.setCOSObject(item);
                annotation.setPageNumber(page);
                if (factory != null && factory.acceptsAnnotation(annotation)) {
                    factory.handleAnnotation(annotation);
                }
                // A factory that draws an annotation marks it rendered, so it is not drawn a
                // second time from its appearance.
                if (!annotation.isRendered() && decoder.renderState.isShowForms()) {
                    new FormImageRenderer().renderForm(decoder, annotation, false, formRenderer.getAcroForm());
                }
            }
        }
    }

    @Override
    public boolean getPageDecodeStatus(final int status) {
        // An unrecorded status reads as true; for example, status 2 is true unless the last decode
        // set it to false.
        return pageDecodeStatus.getOrDefault(status, Boolean.TRUE);
    }

    @Override
    public void flushObjectValues(final boolean reset) {
        if (reader != null) {
            // Only the reader's object cache is cleared; a reset also flushes the temporary-file
            // store but keeps the same store object.
            reader.getObjectReader().getCache().clear();
        }
        if (reset) {
            objectStore.flush();
        }
    }
}
