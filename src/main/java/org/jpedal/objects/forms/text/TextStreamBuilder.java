package org.jpedal.objects.forms.text;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfFileReader;
import org.jpedal.objects.pdf.FormObject;

/**
 * Builds the appearance stream of a text field that has none: its value written on one line in
 * the font, size and colour of its default appearance (/DA), aligned as its /Q says.
 */
public final class TextStreamBuilder {

    private static final Pattern FONT = Pattern.compile("/(\\S+)\\s+([-+.\\d]+)\\s+Tf");

    private final FormObject form;
    private final PdfObject acroForm;
    private float width, height, fontSize;
    private String fontName = "Helv", colour = "0 g", text = "";
    private int quadding;

    /**
     * A builder for the field; acroForm is the document's AcroForm dictionary (its /DR fonts and
     * /DA default), or null.
     */
    public TextStreamBuilder(final FormObject form, final int rotation, final PdfFileReader reader, final PdfObject acroForm) {
        this.form = form;
        this.acroForm = acroForm;
    }

    /** Reads the field's size, default appearance and alignment. */
    public void readFormValues(final FormObject field) {
        final float[] rect = field.getFloatArray(573911876); // Rect
        if (rect != null && rect.length == 4) {
            width = Math.abs(rect[2] - rect[0]);
            height = Math.abs(rect[3] - rect[1]);
        }
        String da = field.getTextStreamValue(5137); // DA
        if (da == null && acroForm != null) {
            da = acroForm.getTextStreamValue(5137);
        }
        if (da != null) {
            final Matcher font = FONT.matcher(da);
            if (font.find()) {
                fontName = font.group(1);
                fontSize = Float.parseFloat(font.group(2));
            }
            final Matcher colourOp = Pattern.compile("((?:[-+.\\d]+\\s+){1,4})(g|rg|k)\\b").matcher(da);
            if (colourOp.find()) {
                colour = colourOp.group(1) + colourOp.group(2);
            }
        }
        quadding = Math.max(0, field.getInt(33)); // Q
        if (fontSize <= 0) {
            // auto size: the text fills the height of the field
            fontSize = Math.max(1, Math.min(12, height * 0.7f));
        }
    }

    /** Sets the text to show. */
    public void setText(final String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * The appearance stream: a form XObject over the field's rectangle with the AcroForm's /DR
     * as its resources.
     */
    public PdfObject build() {
        // Helvetica's mean advance is about half the size: enough to centre or right-align
        final float textWidth = text.length() * fontSize * 0.5f;
        final float x = quadding == 1 ? (width - textWidth) / 2 : quadding == 2 ? width - 2 - textWidth : 2;
        final float y = (height - fontSize) / 2 + fontSize * 0.22f;
        final StringBuilder s = new StringBuilder("/Tx BMC q BT ").append(colour).append(" /").append(fontName).append(' ')
                .append(fontSize).append(" Tf ").append(Math.max(2, x)).append(' ').append(y).append(" Td (");
        for (final char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                s.append('\\');
            }
            s.append(c);
        }
        s.append(") Tj ET Q EMC");

        final PdfObject stream = new PdfObject();
        stream.setConstant(1147962727, 373244477); // Subtype Form
        stream.setFloatArray(303185736, new float[]{0, 0, width, height}); // BBox
        final PdfObject dr = acroForm == null ? null : acroForm.getDictionary(5154); // DR
        if (dr != null) {
            stream.setDictionary(2004251818, dr); // Resources
        }
        stream.setDecodedStream(s.toString().getBytes(StandardCharsets.ISO_8859_1));
        stream.setRef(form.getObjectRef());
        return stream;
    }
}
