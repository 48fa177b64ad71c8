package org.jpedal.render.output;

import java.util.Map;

/**
 * Content output (mode 0): the pages and properties.json, to be placed in a page of your own.
 */
public class ContentOptions extends OutputModeOptions {

    private final boolean includeContent;
    private final String pagePrefix, pageFolder;

    /** Options from a map of values (null for none: system properties only). */
    public ContentOptions(final Map<String, String> properties) {
        super(properties);
        includeContent = values.getBoolean("includeContent", false);
        pagePrefix = values.get("pagePrefix");
        pageFolder = values.get("pageFolder");
    }

    @Override
    public int getMode() {
        return 0;
    }

    /** True to write each page as a whole HTML document rather than a div. */
    public boolean getIncludeContent() {
        return includeContent;
    }

    /** The file name of page 1 instead of "1", or null. */
    public String getPagePrefix() {
        return pagePrefix;
    }

    /** The id of each page's container element, or null for "p" and the page number. */
    public String getPageFolder() {
        return pageFolder;
    }
}
