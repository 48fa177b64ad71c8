/*
 * Builds, with PDFBox, a two-page PDF of 300 by 400 points and saves it to the given file. Page 1
 * gets link annotations for several kinds of action and destination, two widgets with appearance
 * streams, and a file attachment, sound, note, free text and rich media annotation. Page 2 gets a
 * destination target and a line of text holding a URL. A single names dictionary carries both the
 * Dests name tree and the JavaScript tree, and it is attached to the catalog only after both are
 * set.
 */
package org.jpedal.render.output;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

/** Writes the PDF the annotation tests convert: links of each action kind, widgets, an attachment, a sound, rich media, a URL in text, JavaScript. */
final class AnnotationPdf {

    private AnnotationPdf() {
    }

    /**
     * The document is opened in try-with-resources, so it is saved before being closed; the same
     * File passed in is returned.
     */
    static File write(final File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            final PDPage p1 = new PDPage(new PDRectangle(300, 400)), p2 = new PDPage(new PDRectangle(300, 400));
            doc.addPage(p1);
            doc.addPage(p2);
            // Page 1's annotation list; every annotation below is added to it in this order.
            final List<PDAnnotation> annots = p1.getAnnotations();

            // GoTo target: page 2 with left 50, top 300 and zoom 2.
            final PDPageXYZDestination xyz = new PDPageXYZDestination();
            xyz.setPage(p2);
            xyz.setLeft(50);
            xyz.setTop(300);
            xyz.setZoom(2);
            final PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(xyz);
            annots.add(link(10, goTo));

            final PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/a");
            annots.add(link(40, uri));

            // a named destination in the /Names /Dests tree, used as the link's /Dest
            final PDPageFitWidthDestination fitH = new PDPageFitWidthDestination();
            fitH.setPage(p2);
            fitH.setTop(200);
            final PDDestinationNameTreeNode dests = new PDDestinationNameTreeNode();
            dests.setNames(Map.of("chap", fitH));
            final PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setDests(dests);
            // No action is passed, so this link carries only the named destination as its /Dest.
            final PDAnnotationLink named = link(70, null);
            named.setDestination(new PDNamedDestination("chap"));
            annots.add(named);

            // a GoTo whose /D is a name found in the catalog's /Dests dictionary
            final PDPageFitHeightDestination fitV = new PDPageFitHeightDestination();
            fitV.setPage(p1);
            fitV.setLeft(30);
            final COSDictionary oldDests = new COSDictionary();
            oldDests.setItem(COSName.getPDFName("old"), fitV);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.DESTS, oldDests);
            final PDActionGoTo goToName = new PDActionGoTo();
            // /D is set as a bare name on the COS dictionary, so the action must be resolved
            // through the catalog's /Dests.
            goToName.getCOSObject().setItem(COSName.D, COSName.getPDFName("old"));
            annots.add(link(100, goToName));

            final PDActionRemoteGoTo remote = new PDActionRemoteGoTo();
            final PDComplexFileSpecification other = new PDComplexFileSpecification();
            other.setFile("other.pdf");
            remote.setFile(other);
            // The remote /D is an explicit array of 3 and /Fit, pointing into other.pdf.
            remote.getCOSObject().setItem(COSName.D, new COSArray(List.of(COSInteger.get(3), COSName.getPDFName("Fit"))));
            annots.add(link(130, remote));

            final PDActionLaunch launch = new PDActionLaunch();
            final PDComplexFileSpecification app = new PDComplexFileSpecification();
            app.setFile("app.exe");
            launch.setFile(app);
            annots.add(link(160, launch));

            final PDActionNamed next = new PDActionNamed();
            next.setN("NextPage");
            annots.add(link(190, next));

            // a push button leading to a URI, drawn by its appearance stream
            final PDAnnotationWidget widget = new PDAnnotationWidget();
            widget.setRectangle(new PDRectangle(150, 10, 60, 20));
            final PDActionURI buttonUri = new PDActionURI();
            buttonUri.setURI("https://example.com/button");
            widget.setAction(buttonUri);
            final PDAppearanceStream stream = new PDAppearanceStream(doc);
            stream.setBBox(new PDRectangle(60, 20));
            try (OutputStream out = stream.getCOSObject().createOutputStream()) {
                out.write("1 0 0 rg 0 0 60 20 re f".getBytes(StandardCharsets.US_ASCII));
            }
            final PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            widget.setAppearance(ap);
            annots.add(widget);

            final PDAnnotationFileAttachment attachment = new PDAnnotationFileAttachment();
            attachment.setRectangle(new PDRectangle(150, 50, 20, 20));
            final PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("hello.txt");
            // The embedded file holds the five bytes of "hello".
            final PDEmbeddedFile embedded = new PDEmbeddedFile(doc, new java.io.ByteArrayInputStream("hello".getBytes(StandardCharsets.US_ASCII)));
            spec.setEmbeddedFile(embedded);
            attachment.setFile(spec);
            attachment.setContents("a note");
            annots.add(attachment);

            // a sound annotation: 8 kHz, 8-bit, one channel, unsigned samples
            final COSStream sound = doc.getDocument().createCOSStream();
            sound.setItem(COSName.TYPE, COSName.getPDFName("Sound"));
            sound.setInt(COSName.R, 8000);
            try (OutputStream out = sound.createOutputStream()) {
                for (int i = 0; i < 800; i++) {
                    out.write(128 + (int) (100 * Math.sin(i / 4.0)));
                }
            }
            // Built as a generic annotation from an empty dictionary, with Type and Subtype set by
            // hand before the Sound stream is attached.
            final PDAnnotation soundAnnot = PDAnnotation.createAnnotation(new COSDictionary());
            soundAnnot.getCOSObject().setName(COSName.TYPE, "Annot");
            soundAnnot.getCOSObject().setName(COSName.SUBTYPE, "Sound");
            soundAnnot.setRectangle(new PDRectangle(150, 80, 20, 20));
            soundAnnot.getCOSObject().setItem(COSName.getPDFName("Sound"), sound);
            annots.add(soundAnnot);

            // a note and a free text without appearance streams: drawn as the code generates them
            final PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(200, 10, 20, 20));
            note.setContents("note");
            annots.add(note);
            final PDAnnotationFreeText free = new PDAnnotationFreeText();
            free.setRectangle(new PDRectangle(200, 50, 80, 20));
            free.setContents("Free");
            // Default appearance: blue fill and Helv at 12 points.
            free.setDefaultAppearance("0 0 1 rg /Helv 12 Tf");
            annots.add(free);

            // rich media whose assets name an embedded MP4
            final PDComplexFileSpecification clip = new PDComplexFileSpecification();
            clip.setFile("clip.mp4");
            clip.setEmbeddedFile(new PDEmbeddedFile(doc, new java.io.ByteArrayInputStream("MOVIE".getBytes(StandardCharsets.US_ASCII))));
            final COSDictionary assets = new COSDictionary();
            // The Assets name array pairs the name "clip.mp4" with its file spec, which embeds the
            // five bytes of "MOVIE".
            assets.setItem(COSName.NAMES, new COSArray(List.of(new COSString("clip.mp4"), clip.getCOSObject())));
            final COSDictionary content = new COSDictionary();
            content.setItem(COSName.getPDFName("Assets"), assets);
            // Only Subtype is set on this dictionary, unlike the sound annotation, which also gets
            // Type Annot.
            final PDAnnotation richMedia = PDAnnotation.createAnnotation(new COSDictionary());
            richMedia.getCOSObject().setName(COSName.SUBTYPE, "RichMedia");
            richMedia.setRectangle(new PDRectangle(200, 90, 20, 20));
            richMedia.getCOSObject().setItem(COSName.getPDFName("RichMediaContent"), content);
            annots.add(richMedia);

            // a widget without an action: not in annotations.json, drawn onto the page
            final PDAnnotationWidget field = new PDAnnotationWidget();
            // The green square spans 240 to 280 across and 350 to 390 up, inside the 300 by 400
            // page.
            field.setRectangle(new PDRectangle(240, 350, 40, 40));
            final PDAppearanceStream green = new PDAppearanceStream(doc);
            green.setBBox(new PDRectangle(40, 40));
            try (OutputStream out = green.getCOSObject().createOutputStream()) {
                out.write("0 1 0 rg 0 0 40 40 re f".getBytes(StandardCharsets.US_ASCII));
            }
            field.setAppearance(new PDAppearanceDictionary());
            field.getAppearance().setNormalAppearance(green);
            annots.add(field);

            // a URL in the text of page 2
            try (PDPageContentStream cs = new PDPageContentStream(doc, p2)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(20, 300);
                cs.showText("See www.example.com/docs now");
                cs.endText();
            }

            final PDJavascriptNameTreeNode js = new PDJavascriptNameTreeNode();
            js.setNames(Map.of("init", new PDActionJavaScript("var opened = true;")));
            names.setJavascript(js);
            // The names dictionary built earlier gets the Dests tree and now the JavaScript tree;
            // it is attached to the catalog only here.
            doc.getDocumentCatalog().setNames(names);

            doc.save(file);
        }
        return file;
    }

    /**
     * Link rectangles are 100 by 20 points at x 10, so the y values 10, 40 … 190 used above stack
     * them 10 points apart without overlap; a null action skips setAction.
     */
    private static PDAnnotationLink link(final float y, final PDAction action) {
        final PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(10, y, 100, 20));
        if (action != null) {
            link.setAction(action);
        }
        return link;
    }
}
