/*
 * Turns the PDF annotations of each page into JSON records, keeps them in a per-page map, and
 * writes them all to annotations.json in the output root once the last page finishes. init must
 * run first: it reuses or creates the shared store held as the ObjectStore attribute, may install
 * a TextFlowBuilder link detector on the renderer, and registers the page listener. For each
 * annotation, processAnnotation maps its subtype code to the enum, then adds basic fields, subtype
 * fields (actions, attachments, sounds, rich media) and an appearance image, and appends the
 * record to the current page's list. Media, attachments, sounds and appearance images are written
 * as separate files through the renderer's IO, and their relative paths go into the JSON.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jpedal.pdf.annotations.AnnotationFilter;
import org.jpedal.pdf.annotations.media.AudioConverter;
import org.jpedal.pdf.annotations.appearance.AppearanceRenderer;
import org.jpedal.io.ObjectStore;
import org.jpedal.pdf.objects.AppearanceHelper;
import org.jpedal.i.f.PdfArray;
import org.jpedal.pdf.objects.PdfAnnotation;
import org.jpedal.pdf.objects.PdfFileSpec;
import org.jpedal.i.f.PdfObject;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.render.output.json.JsonBuilder;
import org.jpedal.render.output.json.JsonObject;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.ByteUtils;
import org.jpedal.utils.LogWriter;

import com.fenrevia.image.heic.encoder.DestinationResolver;

/**
 * Renders the PDF Annotations and outputs them as JSON
 */
public final class AnnotationRenderer extends AbstractOutputRenderer {

    /**
     * Maps the integer subtype code read from an annotation to a constant. The usesAppearance flag
     * only decides, in addSubtypeFields, between addSubtypeContent (title plus attachment or
     * sound) and the action-based handlers. addAppearance runs for every subtype whatever the flag
     * says.
     */
    enum AnnotationSubtype {
        Text(607471684, true),
        Link(473513531, false),
        FreeText(980909433, true),
        Line(473513525, true),
        Square(1160865142, true),
        Circle(1110658926, true),
        Polygon(1230470778, true),
        PolyLine(1014528638, true),
        Highlight(1919840408, true),
        Underline(2053993372, true),
        Squiggly(1517846914, true),
        StrikeOut(2036432546, true),
        Stamp(1144077667, true),
        Caret(826422615, true),
        Ink(1654331, true),
        Popup(1061176672, false),
        FileAttachment(-1113876231, true),
        Sound(1061502534, true),
        Movie(1061566802, false),
        Widget(876043389, false),
        Screen(1110792305, false),
        PrinterMark(1536539062, false),
        TrapNet(1078097781, false),
        Watermark(1853192100, false),
        ThreeD(788, false),
        Projection(-2089577293, true),
        RichMedia(1852273008, false);

        private final int code;
        private final boolean usesAppearance;

        AnnotationSubtype(final int nameCode, final boolean usesAppearance) {
            this.code = nameCode;
            this.usesAppearance = usesAppearance;
        }

        /**
         * "3D" cannot be a Java identifier because it starts with a digit, so ThreeD prints as
         * "3D" in the JSON type field instead.
         */
        @Override
        public final String toString() {
            return this == ThreeD ? "3D" : super.toString();
        }

        /**
         * Linear search over a copy of the constants. It returns null for an unlisted code, and
         * processAnnotation logs that and skips the annotation.
         */
        static AnnotationSubtype fromCode(final int code) {
            for (final AnnotationSubtype type : AnnotationSubtype.copyValues()) {

                if (type.code == code) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Returns a clone of values(), so a caller that changes the array does not affect any
         * other caller.
         */
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public static AnnotationSubtype[] copyValues() {
            return values().clone();
        }
    }

    /**
     * Set from renderer flag 64 in init. When true, no text link detector is created and
     * writeAction drops URI actions.
     */
    private boolean noLinkDetection;
    /**
     * Non-null only when init created a detector; pageFinished uses this to decide whether to add
     * detected text links.
     */
    TextFlowBuilder linkDetector;

    /**
     * The renderer must be an AbstractPageOutput or the cast throws. The store is read back from
     * the ObjectStore attribute, so instances sharing that ObjectStore add to one map.
     */
    @Override
    public final void init(final GlyphRenderer renderer) {
        this.renderer = (AbstractPageOutput) renderer;

        noLinkDetection = this.renderer.hasFlag(64);

        final ObjectStore objectStore = this.renderer.getObjectStore();

        // The attribute is expected to be an AnnotationStore or null; any other type makes this
        // cast throw ClassCastException.
        AnnotationStore store = (AnnotationStore) objectStore.getAttribute();
        if (store == null) objectStore.setAttribute(store = new AnnotationStore());

        annotationsByPage = store.annotationsByPage;

        // Link detection is on unless the flag is set, link generation is disabled, or the
        // experimentalLinkDetection system property equals "false" ignoring case. When the
        // property is unset, detection stays on.
        if (!noLinkDetection && !this.renderer.disableLinkGeneration && !"false".equalsIgnoreCase(System.getProperty("experimentalLinkDetection"))) {
            linkDetector = new TextFlowBuilder();
            this.renderer.flowBuilder = linkDetector;
        }
        this.renderer.setPageListener(completionListener);
    }

    /**
     * The renderer calls this back as each page completes or is cancelled. It adds detected links
     * and, on the last page, writes the output.
     */
    private final AbstractPageOutput.PageListener completionListener = new AbstractPageOutput.PageListener() {
        @Override
        public final void pageFinished() {
            if (linkDetector != null) {
                try {
                    // A failure here is only logged, and whatever links the detector holds are
                    // still collected below.
                    linkDetector.detectLinks();
                } catch (final Exception e) {
                    LogWriter.writeLog("[Warning] Unexpected Exception encountered when detecting links");
                }

                // Each detected link becomes a TextLink record: its bounds are transformed to page
                // space and scaled by renderer.scale, and it gets a URI action with the link's
                // URL.
                final List<JsonObject> list = linkDetector.getLinks().stream()
                        .map(link -> {
                            final TextLink.Builder builder = new TextLink.Builder(pageDecoder, link.getBounds(), renderer.pageNo);
                            builder.transformBounds();
                            builder.setResizeRatio(renderer.scale);
                            final int[] bounds = builder.getBounds();
                            return new JsonObject().put("type", "TextLink").put("bounds", bounds)
                                    .put("action", new JsonObject().put("type", "URI").put("uri", link.getUrl()));
                        }).collect(Collectors.toList());

                // addAll at index 0 puts the detected text links ahead of the annotations already
                // recorded for the page. An empty list creates no map entry.
                if (!list.isEmpty()) annotationsByPage.computeIfAbsent(renderer.currentPage, n -> new ArrayList<>()).addAll(0, list);
            }

            // Pages before the last one stop here, so annotations.json is written once and holds
            // every page gathered so far.
            if (renderer.currentPage != renderer.lastPage) return;

            final StringBuilder stringBuilder = new StringBuilder();

            // One entry per page key present in the map; pages with no records, or removed by
            // pageCancelled, are absent.
            final JsonObject[] pages = annotationsByPage.entrySet().stream()
                    .map(entry -> JsonBuilder.create().put("page", entry.getKey())
                            .put("annotations", entry.getValue().toArray(new JsonObject[0])))
                    .toArray(JsonObject[]::new);

            stringBuilder.append(JsonBuilder.create().put("pages", pages));

            renderer.getIO().writePlainTextFile(renderer.rootDir, "/annotations.json", stringBuilder);
        }

        // Drops whatever was recorded for the cancelled page, so it never reaches
        // annotations.json.
        @Override
        public final void pageCancelled() {
            annotationsByPage.remove(renderer.currentPage);
        }
    };

    @Override
    public final Object handleAnnotation(final PdfAnnotation annotation) {
        return processAnnotation(annotation);
    }

    /**
     * Always returns null. The result is the side effect of appending a JSON record to the current
     * page's list.
     */
    @Override
    public final Object processAnnotation(final PdfAnnotation annotation) {
        final int subtypeInt = annotation.getInt(1147962727);
        final AnnotationSubtype subtype = AnnotationSubtype.fromCode(subtypeInt);

        if (subtype == null) {
            LogWriter.writeLog("Unknown annotation subtype: " + subtypeInt);
            return null;
        }

        // Hidden widgets return before markRendered, so they are neither marked rendered nor
        // recorded.
        if (subtype == AnnotationSubtype.Widget && !isWidgetVisible(annotation)) return null;

        // Popups are marked rendered here even though the next check gives them no record.
        annotation.markRendered(true);

        if (subtype == AnnotationSubtype.Popup) return null;

        // Fields are added in a fixed order: type, bounds, objref and contents first, then subtype
        // fields, then the appearance path.
        final JsonObject json = new JsonObject();
        this.addBasicFields(json, annotation, subtype);
        this.addSubtypeFields(annotation, json, subtype);
        this.addAppearance(json, annotation, subtype);

        final int pageNumber = renderer.currentPage;
        annotationsByPage.computeIfAbsent(pageNumber, pn -> new ArrayList<>()).add(json);

        return null;
    }

    /**
     * Draws the annotation to an image and records its path or base64 string. Appearance streams
     * are fetched only when one of the two sub-dictionaries checked below exists, and element 2 of
     * the returned array is taken as the stream to draw. Without it, AppearanceRenderer draws the
     * annotation directly. A null image leaves the "appearance" key out.
     */
    private void addAppearance(final JsonObject json, final PdfAnnotation annotation, final AnnotationSubtype subtype) {
        PdfObject normalAP = null;

        final PdfObject ap = annotation.getDict(4384), mk = annotation.getDict(7451);
        if (ap != null && ap.getDict(30) != null || mk != null && mk.getDict(25) != null) {
            final Object[] streams = AppearanceHelper.getAppearanceStreams(annotation, objectReader.getCacheDirectory());
            normalAP = (PdfObject) streams[2];
        }

        final BufferedImage image;

        if (normalAP != null) {
            // Rendered with the subtype's code, zero for the remaining numeric arguments, and the
            // renderer's current scale.
            image = AppearanceHelper.renderForm(annotation, objectReader, normalAP,
                    subtype.code, 0, 0, 0, renderer.getScale());
        } else {
            image = AppearanceRenderer.render(annotation);
        }

        if (image != null) {
            final CustomIO imageIO = renderer.getIO();

            final ImageFileType type = imageIO.getImageTypeUsed(ImageType.FORM);
            String outputImagePath;

            // With flag 58 the image is embedded as a base64 stream. Otherwise it is written under
            // pageName/annots/ named by the formatted object ref, and the image type's extension
            // is appended so the JSON path matches the written file.
            if (renderer.hasFlag(58)) {
                outputImagePath = imageIO.createBase64ImageStream(image, type);
            } else {
                outputImagePath = renderer.pageName + "/annots/" + PdfFormat.formatRef(annotation.getObjectRef());
                imageIO.writeImage(renderer.rootDir, outputImagePath, image, ImageType.FORM);
                outputImagePath += type.getFileExtension();
            }

            json.put("appearance", outputImagePath);
        }
    }

    /**
     * When formatRef yields "0", the annotation gets no "objref" key. "contents" is put even when
     * the string is null.
     */
    private void addBasicFields(final JsonObject json, final PdfAnnotation annotation, final AnnotationSubtype subtype) {
        json.put("type", subtype.toString());
        json.put("bounds", this.getBounds(annotation, false, renderer.pageNo));
        final String objRef = PdfFormat.formatRef(annotation.getObjectRef());
        if (!"0".equals(objRef)) json.put("objref", objRef);
        json.put("contents", annotation.getString(1216184967));
    }

    /**
     * Non-appearance subtypes without a case here (Movie, PrinterMark, TrapNet, Watermark, ThreeD)
     * get no subtype fields. Popup never reaches this method.
     */
    private void addSubtypeFields(final PdfAnnotation annotation, final JsonObject json, final AnnotationSubtype subtype) {
        if (subtype.usesAppearance) this.addSubtypeContent(annotation, json, subtype);
        else switch (subtype) {
            case Link: this.addLinkAction(annotation, json); break;
            case Widget: this.addWidget(annotation, json); break;
            case Screen: this.addScreen(annotation, json); break;
            case RichMedia: this.addRichMedia(annotation, json); break;
        }
    }

    /**
     * Reads the rich media asset array as alternating name and file-spec entries and writes each
     * recognised video or audio asset under media/. It returns output path mapped to MIME type in
     * asset order. Assets with other extensions, or with no embedded data, are skipped. With no
     * dictionary, no configuration, or an empty asset array, the map is empty.
     */
    private Map<String, String> extractMedia(final PdfAnnotation annotation) {
        final Map<String, String> linked = new LinkedHashMap<>();
        final PdfArray annotationObjs;
        final PdfObject richMediaDict = annotation.getDict(-1263082253);

        if (richMediaDict == null) {
            annotationObjs = null;
        } else {
            objectReader.readObject(richMediaDict);

            final PdfObject configNode = richMediaDict.getDict(1127568774);
            if (configNode == null) {
                annotationObjs = null;
            } else {
                objectReader.readObject(configNode);

                PdfArray assets = configNode.getArray(826094945);

                if (assets == null || assets.size() == 0) assets = null;
                annotationObjs = assets;
            }
        }

        if (annotationObjs == null) return linked;

        // Each pass consumes two entries: the file name bytes, then the file spec string.
        while (annotationObjs.hasNext()) {
            final String fileName = ByteUtils.decode(annotationObjs.nextBytes(true), false);
            final String fileSpec = annotationObjs.nextString(true);

            final PdfFileSpec fileObj = new PdfFileSpec(fileSpec);
            if (fileSpec.charAt(0) == '<') fileObj.setOffset(2);
            else fileObj.setOffset(1);

            fileObj.setValue(ByteUtils.toBytes(fileSpec), 5667);
            objectReader.readObject(fileObj);

            final PdfObject embeddedNode = fileObj.getDict(5398);
            final PdfObject dataObject;

            if (embeddedNode == null) {
                dataObject = null;
            } else {
                objectReader.readObject(embeddedNode);
                dataObject = embeddedNode.getDict(22);
            }

            String fileExtension = fileName;
            String mimeType = null;
            String outFileName = null;

            // An asset is written only when its embedded-file sub-dictionary holds a data object
            // and its extension maps to a MIME type.
            if (dataObject != null) {

                // The extension is the text after the last dot, in lower case. For example,
                // "clip.MOV" gives "mov", which maps to video/mp4.
                final int i = fileExtension.lastIndexOf('.');

                if (i != -1) {
                    fileExtension = fileExtension.substring(i + 1).toLowerCase();
                    switch (fileExtension) {
                        case "m4v":
                        case "mov":
                        case "mp4":
                            mimeType = "video/mp4";
                            break;
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                    }
                }

                if (mimeType != null) {
                    // Strips any directory part using either slash style, then inserts "_" plus
                    // the formatted data-object ref before the extension. For example,
                    // "movies/clip.mp4" with ref R becomes "media/clip_R.mp4", so same-named
                    // assets do not collide.
                    final String baseName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    outFileName = "media/" + baseName.substring(0, baseName.lastIndexOf('.')) + '_' + PdfFormat.formatRef(dataObject.getObjectRef()) + baseName.substring(baseName.lastIndexOf('.'));
                    this.writeResource(dataObject, outFileName, dataObject);

                    linked.put(outFileName, mimeType);
                }
            }
        }

        return linked;
    }

    /**
     * Add Subtype content (e.g. title)
     */
    private void addSubtypeContent(final PdfAnnotation annotation, final JsonObject json, final AnnotationSubtype subtype) {
        // Every appearance-using subtype gets a title. Only FileAttachment and Sound add anything
        // more.
        this.addTitle(annotation, json);

        switch (subtype) {
            case Text: break;
            case Link: break;
            case FreeText: break;
            case Line: break;
            case Square: break;
            case Circle: break;
            case Polygon: break;
            case PolyLine: break;
            case Highlight: break;
            case Underline: break;
            case Squiggly: break;
            case StrikeOut: break;
            case Stamp: break;
            case Caret: break;
            case Ink: break;
            case Popup: break;
            case FileAttachment: this.addAttachment(annotation, json); break;
            case Sound: this.addSound(annotation, json); break;
            case Movie: break;
            case Widget: break;
            case Screen: break;
            case RichMedia: break;
            case ThreeD: break;
            case Projection: break;
        }
    }

    /**
     * Key 36 may be absent, in which case "title" is put with a null value.
     */
    private static void addTitle(final PdfAnnotation annotation, final JsonObject json) {
        json.put("title", annotation.getString(36));
    }

    /**
     * A resolved, non-empty destination takes precedence. The action dictionary is consulted only
     * when there is no usable destination.
     */
    private void addLinkAction(final PdfAnnotation annotation, final JsonObject json) {
        final PdfArray dest = DestinationResolver.resolveDestination(annotation,
                annotation.getArray(339034948), objectReader);

        if (dest != null && dest.size() > 0) {
            this.addGoToAction(dest, json);
        } else {
            final PdfObject action = annotation.getDict(17);

            if (action != null) {
                this.writeAction(action, json);
            }
        }
    }

    private void addGoToAction(final PdfArray dest, final JsonObject json) {
        // The target's position among the pages converted; a page not converted gets no page.
        final int pageNum = renderer.findPageIndex(DestinationResolver.getPageIndex(dest, objectReader));

        // "page" is set only for a positive index from findPageIndex. The zoom array uses that
        // page's left x, top y and scale.
        final JsonObject action = new JsonObject();
        action.put("type", "GoTo");
        if (pageNum > 0) action.put("page", pageNum);

        final Object[] zoomParams = DestinationResolver.getZoomParams(objectReader, dest);
        if (zoomParams != null) action.put("zoom", PdfFormat.zoomArray(
                DestinationResolver.getZoomType(zoomParams),
                renderer.getPageBounds(pageNum).getX(),
                renderer.getPageBounds(pageNum).getMaxY(),
                renderer.getPageScale(pageNum)
        ));

        json.put("action", action);
    }

    /**
     * Dispatches on the action's type name code. Every branch that succeeds overwrites "action",
     * and unlisted types add nothing. URI actions are dropped when noLinkDetection is set, named
     * actions are dropped when getNamedAction returns "", and Launch needs a non-empty target.
     */
    private void writeAction(final PdfObject action, final JsonObject json) {
        switch (action.getNameId(35)) {
            case 2433561:
                if (!noLinkDetection) {
                    final String uri = action.getString(2433561);
                    json.put("action", JsonBuilder.create().put("type", "URI").put("uri", uri));
                }
                break;
            case 826094930:
                final String name = getNamedAction(action);
                if (!name.isEmpty()) json.put("action", JsonBuilder.create().put("type", "Named").put("name", name));
                break;
            case 390014015:
                final PdfArray dest = DestinationResolver.resolveDestination(action,
                        action.getArray(20), objectReader);
                if (dest != null) this.addGoToAction(dest, json);
                break;
            case 1059340089:
                this.addRemoteGoTo(action, json);
                break;
            case 1161711465:
                final PdfObject win = action.getDict(22);
                if (win != null) {
                    final String target = win.getString(22);
                    if (target != null && !target.isEmpty())
                        json.put("action", JsonBuilder.create().put("type", "Launch").put("target", target));
                }
                break;
            case 2037871513:
                this.addRendition(action, json);
                break;
            case 1061502534:
                final String soundFilePath = this.writeSound(action.getDict(1061502534));
                if (soundFilePath != null)
                    json.put("action", JsonBuilder.create().put("type", "Sound").put("sound", soundFilePath));
                break;
        }
    }

    /**
     * A GoToR action: the other file (/F) and, for an explicit destination, its page.
     */
    private void addRemoteGoTo(final PdfObject action, final JsonObject json) {
        final PdfObject fileSpec = action.getDict(22);
        // The target file may be a dictionary or a plain string under the same key; the dictionary
        // form is tried first.
        final String file = fileSpec != null ? fileSpec.getString(22) : action.getString(22);
        if (file != null && !file.isEmpty()) {
            final JsonObject goTo = JsonBuilder.create().put("type", "GoToR").put("file", file);
            final int page = DestinationResolver.getPageIndex(action.getArray(20), objectReader);
            if (page > 0) goTo.put("page", page);
            json.put("action", goTo);
        }
    }

    /**
     * Decodes the PDF sound stream into AudioInputStream then writes to
     * a wav at the defined path.
     */
    private String writeSound(final PdfObject sound) {
        // Returns media/<formatted ref>.wav. It returns null when the sound is absent or any step
        // throws, so callers add no key. The WAVE data is fully buffered in memory before being
        // written.
        String soundFilePath = null;

        if (sound != null) {
            objectReader.readObject(sound);

            try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                final AudioInputStream audio = AudioConverter.convert(sound);
                AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);

                soundFilePath = "media/" + PdfFormat.formatRef(sound.getObjectRef()) + ".wav";
                try (final ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray())) {
                    renderer.getIO().writeFileFromStream(renderer.rootDir, soundFilePath, is);
                }
            } catch (Exception e) {
                LogWriter.writeLog("Exception: " + e.getMessage());
                soundFilePath = null;
            }
        }
        return soundFilePath;
    }

    private void addRendition(final PdfObject action, final JsonObject json) {
        final PdfObject renditionObj = action.getDict(34);
        if (renditionObj == null) return;

        final PdfObject mediaClipObj = renditionObj.getDict(19);
        if (mediaClipObj == null) return;

        if (mediaClipObj.getNameId(35) != 1905428) return;

        final PdfObject mediaObj = mediaClipObj.getDict(20);
        if (mediaObj == null) return;

        final String ct = mediaClipObj.getString(4900);
        if (ct == null) return;

        final String extension = mimeToExtension(ct);
        if (extension == null) return;

        final PdfObject dictionary = mediaObj.getDict(5398);
        if (dictionary == null) return;

        objectReader.readObject(dictionary);

        final PdfObject fileSpec = dictionary.getDict(22);
        if (fileSpec == null) return;

        final String path = "media/" + PdfFormat.formatRef(fileSpec.getObjectRef()) + '.' + extension;

        this.writeResource(fileSpec, path, fileSpec);

        json.put("action", JsonBuilder.create().put("type", "Rendition")
                .put("media", JsonBuilder.create().put("src", path).put("type", ct)));
    }

    /**
     * Only these two MIME types are supported; any other returns null and the rendition is
     * skipped.
     */
    private static String mimeToExtension(final String mime) {
        switch (mime) {
            case "audio/mpeg": return "mp3";
            case "video/mp4": return "mp4";
            default: return null;
        }
    }

    /**
     * Recognises four page-navigation names. Any other name yields "", which writeAction treats as
     * no action.
     */
    private static String getNamedAction(final PdfObject action) {
        switch (action.getNameId(30)) {
            case 1046904697: return "NextPage";
            case 1081306235: return "PrevPage";
            case 1500740239: return "FirstPage";
            case 1013086841: return "LastPage";
            default: return "";
        }
    }

    /**
     * Writes out file attachments
     */
    private void addAttachment(final PdfAnnotation annotation, final JsonObject json) {
        // "attachment" and "filename" are put before checking for embedded data. The file itself
        // is written, without an extension, only when the embedded-file dictionary exists.
        final PdfObject fileSpec = annotation.getDict(5667);
        objectReader.readObject(fileSpec);

        final String filePath = renderer.pageName + "/attachments/" + PdfFormat.formatRef(fileSpec.getObjectRef());

        json.put("attachment", filePath)
                .put("filename", fileSpec.getString(22));

        final PdfObject ef = fileSpec.getDict(5398);

        if (ef != null) {
            objectReader.readObject(ef);
            this.writeResource(fileSpec, filePath, ef.getDict(22));
        }
    }

    /**
     * Prefers the copy cached under the reader's cache directory. It falls back to file.getBytes()
     * when there is no cache path or reading it fails, and writes nothing when both give null. IO
     * errors are logged, not thrown.
     */
    private void writeResource(final PdfObject fileSpec, final String filePath, final PdfObject file) {
        byte[] data = null;
        final String cachedPath = fileSpec.getCachedPath(objectReader.getCacheDirectory());
        if (cachedPath != null) {
            try {
                data = ObjectStore.readBytes(cachedPath, null);
            } catch (IOException e) {
                LogWriter.writeLog("Exception reading cached file " + cachedPath);
            }
        }

        if (data == null) data = file.getBytes();

        if (data != null) {
            try (final ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
                renderer.getIO().writeFileFromStream(renderer.rootDir, filePath, stream);
            } catch (final IOException e) {
                LogWriter.writeLog("Exception writing file from Stream");
            }
        }
    }

    /**
     * "sound" is added only when writeSound produced a file path.
     */
    private void addSound(final PdfAnnotation annotation, final JsonObject json) {
        final String fileName = this.writeSound(annotation.getDict(1061502534));
        if (fileName != null) json.put("sound", fileName);
    }

    /**
     * A Screen annotation's own action dictionary is written like a link action.
     */
    private void addScreen(final PdfAnnotation annotation, final JsonObject json) {
        final PdfObject action = annotation.getDict(17);

        if (action != null) {
            final PdfObject dict = annotation.getDict(17);
            this.writeAction(dict, json);
        }
    }

    /**
     * The widget's action dictionary comes from getWidgetDict; when there is none, no action is
     * written.
     */
    private void addWidget(final PdfAnnotation annotation, final JsonObject json) {
        final PdfObject action = getWidgetDict(annotation);
        if (action != null) this.writeAction(action, json);
    }

    /**
     * The media array follows extractMedia's insertion order. "richmedia" is always put, and is an
     * empty array when no asset was written.
     */
    private void addRichMedia(final PdfAnnotation annotation, final JsonObject json) {
        final Map<String, String> linked = this.extractMedia(annotation);

        final JsonObject[] media = new JsonObject[linked.size()];
        int index = 0;
        for (final Map.Entry<String, String> entry : linked.entrySet()) {
            media[index++] = JsonBuilder.create().put("src", entry.getKey())
                    .put("type", entry.getValue());
        }

        json.put("richmedia", media);
    }

    @Override
    public final int getOrder() {
        return 4;
    }

    /**
     * Alias of the store's map, set in init and keyed by renderer.currentPage; it is null until
     * init runs.
     */
    Map<Integer, ArrayList<JsonObject>> annotationsByPage;

    /**
     * Holder kept as the ObjectStore attribute so the per-page map outlives any one renderer
     * instance. The private constructor means only this class creates it.
     */
    static final class AnnotationStore {
        private final Map<Integer, ArrayList<JsonObject>> annotationsByPage;

        private AnnotationStore() {
            annotationsByPage = new HashMap<>();
        }
    }

    @Override
    public final boolean acceptsAnnotation(final PdfAnnotation annotation) {
        // Rejects an annotation only when the filter skips it and it is either not a widget (code
        // 876043389, the Widget constant's code) or a visible widget. A skipped, invisible widget
        // is still accepted, and processAnnotation then discards it.
        return !(AnnotationFilter.isSkipped(annotation) && (annotation.getInt(1147962727) != 876043389 || isWidgetVisible(annotation)));
    }

}
