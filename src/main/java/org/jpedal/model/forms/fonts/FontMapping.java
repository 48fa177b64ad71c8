package org.jpedal.model.forms.fonts;

import java.util.HashMap;

/**
 * The fonts used for the form fields: a PDF font name to the font file used for it.
 */
public class FontMapping extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
