/*
 * Tests parsing and loading PDF objects. ObjectParser reads a dictionary and its stream from a
 * byte array, and ObjectReader loads objects by reference from a document built in memory, leaving
 * referenced dictionaries unread until checkResolved is called on them. ObjectStore keeps cached
 * images as encrypted files until flush. PdfArray writes real numbers as plain decimals.
 */
package org.jpedal.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jpedal.PdfDecoderServer;
import org.jpedal.PdfDecoderServerTest;
import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.pdf.objects.PdfFileSpec;
import org.junit.jupiter.api.Test;

class ObjectParserTest {

    /**
     * Input for the parser. The string "(skip /Width 99)" must be passed over whole, "A\\)b" in
     * Java is the PDF string A\)b whose escape gives A)b, and the seven stream bytes 414243>
     * decode from hex to ABC, matching /Length 7.
     */
    private static final byte[] FORM = ("<< /Type /XObject /Subtype/Form /BBox [0 0 10 20.5] /Matrix [1 0 0 1 5 5]"
            + " /Resources << /Font << /F1 7 0 R >> >> /Group 9 0 R /Length 7 /Filter /ASCIIHexDecode"
            + " /Unknown (skip /Width 99) /Name (A\\)b) /ImageMask true /Width 10 >>\nstream\n414243>\nendstream\nendobj")
            .getBytes(StandardCharsets.ISO_8859_1);

    @Test
    void parsesADictionaryWithItsStream() {
        final PdfObject form = new PdfObject();
        form.setObjectType(979194486); // XObject
        // The reader has nothing behind it, so everything must come from FORM; references such as
        // 7 0 R are kept as text rather than read.
        final int end = new ObjectParser(new ObjectReader(null, null)).parseContent(form, 0, FORM);
        // The returned index lands on a '>' character in FORM.
        assertEquals('>', FORM[end]);

        assertEquals(979194486, form.getNameConstant(608780341)); // Type XObject
        assertEquals(373244477, form.getNameConstant(1147962727)); // Subtype Form
        assertArrayEquals(new float[]{0, 0, 10, 20.5f}, form.getFloatArray(303185736)); // BBox
        assertArrayEquals(new float[]{1, 0, 0, 1, 5, 5}, form.getFloatArray(1145198201)); // Matrix
        assertEquals(10, form.getInt(959726687)); // Width, not the one inside the skipped string
        assertTrue(form.getBoolean(1516403337)); // ImageMask
        assertEquals("A)b", form.getString(506543413)); // Name
        final PdfObject fonts = form.getDictionary(2004251818).getDictionary(373243460); // Resources, Font
        // The Font dictionary holds exactly one key, F1, whose value is still the reference text.
        assertEquals(1, fonts.getKeyIterator().size());
        assertEquals("F1", fonts.getKeyIterator().getKey());
        assertEquals("7 0 R", fonts.getKeyIterator().getValueString());
        assertEquals("9 0 R", form.getDictionary(1111442775).getReference()); // Group, left unread
        assertArrayEquals("ABC".getBytes(StandardCharsets.ISO_8859_1), form.getBytes());
    }

    @Test
    void readsReferencesAndDictionaryBytesFromTheFile() throws Exception {
        // makeDocument builds the file these checks expect: page 3 has a CropBox of 50 60 500 700,
        // page 1's content is a filled rectangle, and the page tree has three kids.
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfArray(PdfDecoderServerTest.makeDocument());
        final ObjectReader reader = decoder.getIO().getObjectReader();
        final String pageRef = decoder.getPageObject(3).getReference();

        // Through the parser: the reference's bytes are read from the file and parsed.
        final PdfObject page = new PdfObject(pageRef);
        // The page is marked PARSED before loadObject fills it from the bytes its reference points
        // to; loadObject returns true when they were found and parsed.
        page.setStatus(PdfObject.PARSED);
        assertTrue(ObjectParser.loadObject(page, reader));
        assertArrayEquals(new float[]{50, 60, 500, 700}, page.getFloatArray(1076199815)); // CropBox
        // Loading through the parser leaves no COS object on the page.
        assertNull(page.getCOSObject());
        final PdfObject parent = page.getDictionary(1110793845); // Parent: a reference left unread
        // Until checkResolved reads the Parent's bytes, its Type is not known and gives -1.
        assertEquals(-1, parent.getNameConstant(608780341));
        decoder.getIO().checkResolved(parent);
        assertEquals(825701731, parent.getNameConstant(608780341)); // Type Pages

        // A stream read through the parser: its raw data comes with it and decodes.
        final PdfObject content = new PdfObject(decoder.getPageObject(1).getDictionary(1216184967).getReference()); // Contents
        content.setStatus(PdfObject.PARSED);
        assertTrue(ObjectParser.loadObject(content, reader));
        // The stream read through the parser decodes to the same bytes the decoder returns for
        // page 1.
        assertArrayEquals(decoder.getPageContent(1), content.getBytes());
        assertEquals("10 20 30 40 re\nf\n", new String(content.getBytes(), StandardCharsets.ISO_8859_1));

        // A file specification given as dictionary bytes, as the annotation code makes one.
        final String pagesRef = decoder.getPageObject(1).getDictionary(1110793845).getReference();
        // A file spec built from dictionary text whose Parent points at the page tree node of page
        // 1.
        final String spec = "<< /Type /Filespec /F (a.txt) /Parent " + pagesRef + " >>";
        final PdfFileSpec fileSpec = new PdfFileSpec(spec);
        fileSpec.setOffset(2);
        fileSpec.setValue(spec.getBytes(StandardCharsets.ISO_8859_1), 5667);
        // readObject parses the bytes set just before it; the Parent inside stays a reference
        // until checkResolved on the next lines.
        decoder.getIO().readObject(fileSpec);
        assertEquals("a.txt", fileSpec.getString(22)); // F
        decoder.getIO().checkResolved(fileSpec.getDictionary(1110793845));
        final PdfArray kids = fileSpec.getDictionary(1110793845).getArray(456733763); // Parent's Kids
        assertEquals(3, kids.size());
        // The first kid of the page tree is page 1.
        assertEquals(decoder.getPageObject(1).getReference(), kids.nextString(true));
        assertTrue(kids.hasNext());
        // An object number that is not in the file makes readObject return false.
        assertFalse(reader.readObject(new FontObject("999 0 R")));
    }

    @Test
    void storeKeepsImagesEncryptedOnDisk() throws Exception {
        final ObjectStore store = new ObjectStore();
        store.setEncryptTempFiles();
        final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        assertTrue(store.saveStoredImage("im1", image, false));
        // Saving the same key again with the replace flag false is refused and returns false.
        assertFalse(store.saveStoredImage("im1", image, false));

        final File[] files = new File(store.getCacheDirectory()).listFiles();
        assertEquals(1, files.length);
        final byte[] onDisk = Files.readAllBytes(files[0].toPath());
        // The file on disk does not show the PNG marker, while the same bytes read back with the
        // store's key do, so the image is written encrypted.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("PNG"));
        assertTrue(new String(ObjectStore.readBytes(files[0].getPath(), store.getKey()), StandardCharsets.ISO_8859_1).contains("PNG"));

        final BufferedImage back = store.loadStoredImage("im1");
        assertNotNull(back);
        assertEquals(0xff0000, back.getRGB(1, 1) & 0xffffff);
        // flush deletes the cache files and forgets the key, so loading afterwards gives null and
        // the directory is empty.
        store.flush();
        assertNull(store.loadStoredImage("im1"));
        assertEquals(0, new File(store.getCacheDirectory()).listFiles().length);
    }

    @Test
    void storeKeepsAReplacedImageApartFromTheNextOne() {
        final ObjectStore store = new ObjectStore();
        final BufferedImage red = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        red.setRGB(0, 0, 0xff0000);
        final BufferedImage blue = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        blue.setRGB(0, 0, 0x0000ff);
        assertTrue(store.saveStoredImage("im1", blue, false));
        // With the replace flag true, red overwrites blue under im1; saving im2 afterwards must
        // leave im1 red.
        assertTrue(store.saveStoredImage("im1", red, true));
        assertTrue(store.saveStoredImage("im2", blue, false));
        assertEquals(0xff0000, store.loadStoredImage("im1").getRGB(0, 0) & 0xffffff);
        store.flush();
    }

    @Test
    void writesRealNumbersInPdfSyntax() {
        // Float.toString would give 1.0E-4 for 0.0001f, which is not PDF syntax; the check asks
        // for digits, a point and digits only.
        final byte[] bytes = new PdfArray(java.util.Collections.singletonList(new org.apache.pdfbox.cos.COSFloat(0.0001f))).getBytes(0);
        // Brackets and spaces of the written array are stripped, leaving only the number.
        final String number = new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("[\\[\\] ]", "");
        assertTrue(number.matches("[0-9]*\\.[0-9]+"), number);
        assertEquals(0.0001f, Float.parseFloat(number));
    }
}
