package org.jpedal.io;

import java.util.HashMap;

/**
 * The page labels of a document by page number (1-based); empty when the document defines
 * none.
 */
public class PageLabels extends HashMap<Integer, String> {

    private static final long serialVersionUID = 1L;
}
