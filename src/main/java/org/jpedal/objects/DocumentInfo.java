package org.jpedal.objects;

/**
 * The document information dictionary: one value per field of {@link #getFieldNames()}, ""
 * where the document gives none; dates as the PDF writes them ("D:YYYYMMDD...").
 */
public class DocumentInfo {

    private static final String[] FIELD_NAMES = {"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate", "Trapped"};

    private final String[] values = new String[FIELD_NAMES.length];

    /** Information with every field empty. */
    public DocumentInfo() {
        java.util.Arrays.fill(values, "");
    }

    /** The names of the fields, in the order of {@link #getFieldValues()}. */
    public static String[] getFieldNames() {
        return FIELD_NAMES.clone();
    }

    /** The values of the fields, in the order of {@link #getFieldNames()}. */
    public String[] getFieldValues() {
        return values.clone();
    }

    /** Sets the value of the field with that name (a null value leaves ""). */
    public void setFieldValue(final String name, final String value) {
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            if (FIELD_NAMES[i].equals(name)) {
                values[i] = value == null ? "" : value;
            }
        }
    }
}
