package org.jpedal.render.output;

import java.util.Map;

/**
 * How the converted pages are packaged (content pages or a viewer) and what comes with them:
 * thumbnails, the search file and named settings. Values are read as in {@link ConversionOptions}.
 */
public abstract class OutputModeOptions {

    /** The values read, for subclasses. */
    protected final OptionValues values;

    private final boolean generateThumbnails, generateSearchFile;
    private final int thumbnailMaxWidth, thumbnailMaxHeight;

    /** Options from a map of values (null for none: system properties only). */
    protected OutputModeOptions(final Map<String, String> properties) {
        values = new OptionValues(properties);
        generateThumbnails = values.getBoolean("generateThumbnails", false);
        thumbnailMaxWidth = values.getInt("thumbnailMaxWidth", 0);
        thumbnailMaxHeight = values.getInt("thumbnailMaxHeight", 0);
        generateSearchFile = values.getBoolean("generateSearchFile", false);
    }

    /** The output mode: 0 content, 12 viewer. */
    public abstract int getMode();

    /** The messages of the bad values given, one per line; empty when there are none. */
    public String getErrors() {
        return values.getErrors();
    }

    /** True to write a thumbnail of each page. */
    public boolean getGenerateThumbnails() {
        return generateThumbnails;
    }

    /** The largest thumbnail width in pixels (0 or less: not set). */
    public int getThumbnailMaxWidth() {
        return thumbnailMaxWidth;
    }

    /** The largest thumbnail height in pixels (0 or less: not set). */
    public int getThumbnailMaxHeight() {
        return thumbnailMaxHeight;
    }

    /** True to write search.json with the text of each page. */
    public boolean getGenerateSearchFile() {
        return generateSearchFile;
    }

    /** A named true/false setting, or the default when it is not given. */
    public boolean getBooleanValue(final String key, final boolean defaultValue) {
        return values.getBoolean(key, defaultValue);
    }

    /** A named text setting, or null. */
    public String getStringValue(final String key) {
        return values.get(key);
    }
}
