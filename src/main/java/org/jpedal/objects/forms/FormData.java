package org.jpedal.objects.forms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jpedal.i.f.PdfObject;
import org.jpedal.objects.pdf.FormObject;

/**
 * The form of a document: its AcroForm dictionary and the form objects (widgets and other
 * annotations) of each page decoded so far.
 */
public class FormData {

    private final PdfObject acroForm;
    private final Set<Integer> decodedPages = new HashSet<>();
    private List<FormObject>[] formsByPage = newLists(0);

    /** The form over the document's AcroForm dictionary (null when it has none). */
    public FormData(final PdfObject acroForm) {
        this.acroForm = acroForm;
    }

    @SuppressWarnings("unchecked")
    private static List<FormObject>[] newLists(final int size) {
        return new List[size];
    }

    /** The AcroForm dictionary, or null. */
    public PdfObject getAcroForm() {
        return acroForm;
    }

    /**
     * False: the forms of a page are decoded once, kept in their page's list and drawn from it
     * (no drawing while decoding).
     */
    public boolean isAccelerated() {
        return false;
    }

    /** True once the forms of the page were decoded. */
    public boolean isPageDecoded(final int page) {
        return decodedPages.contains(page);
    }

    /** Keeps the form objects of a page (from 1) and marks the page decoded. */
    public void setPageForms(final int page, final List<FormObject> forms) {
        if (page >= formsByPage.length) {
            final List<FormObject>[] grown = newLists(page + 1);
            System.arraycopy(formsByPage, 0, grown, 0, formsByPage.length);
            formsByPage = grown;
        }
        formsByPage[page] = forms;
        decodedPages.add(page);
    }

    /**
     * The form objects by page number (index 0 unused); with create, an empty list stands for
     * each page not decoded.
     */
    public List<FormObject>[] getFormsByPage(final boolean create) {
        for (int i = 0; create && i < formsByPage.length; i++) {
            if (formsByPage[i] == null) {
                formsByPage[i] = new ArrayList<>();
            }
        }
        return formsByPage;
    }
}
