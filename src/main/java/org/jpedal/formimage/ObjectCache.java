package org.jpedal.formimage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.jpedal.fonts.PdfFont;
import org.jpedal.i.f.PdfObject;

/**
 * The resources a content stream sees while it is decoded: its fonts (loaded and still raw), and
 * its XObjects, graphics states, colour spaces, patterns, shadings and properties by name. A form
 * copies the cache of its caller, adds its own resources and restores the caller's afterwards.
 */
public class ObjectCache {

    /** Resource categories. */
    public static final int XOBJECT = 0, EXTGSTATE = 1, COLORSPACE = 2, PATTERN = 3, SHADING = 4, PROPERTIES = 5, FONT = 6;

    private static final COSName[] CATEGORY = {COSName.XOBJECT, COSName.EXT_G_STATE, COSName.COLORSPACE, COSName.PATTERN,
            COSName.SHADING, COSName.PROPERTIES, COSName.FONT};

    /** Fonts loaded, by resource name (or name and fill colour for Type 3 fonts). */
    public Map<String, PdfFont> resolvedFonts = new HashMap<>();

    /** Fonts not loaded yet: the raw value of the resource entry ("n g R" or a dictionary). */
    public Map<String, byte[]> unresolvedFonts = new HashMap<>();

    /** Font keys by the reference of the font object. */
    public Map<String, String> fontKeysById = new HashMap<>();

    /** Font names waiting to be loaded. */
    public Set<String> pendingFonts = new HashSet<>();

    /** The transparency group of the form being decoded, or null. */
    public PdfObject groupObj;

    private Map<String, COSBase>[] resources = newResources();

    @SuppressWarnings("unchecked")
    private static Map<String, COSBase>[] newResources() {
        final Map<String, COSBase>[] maps = new Map[CATEGORY.length];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = new HashMap<>();
        }
        return maps;
    }

    /**
     * Adds the entries of a Resources dictionary; with reset, the resources held before are
     * dropped first.
     */
    public void addResources(final COSDictionary res, final boolean reset) {
        if (reset) {
            resources = newResources();
            unresolvedFonts = new HashMap<>();
            resolvedFonts = new HashMap<>();
        }
        if (res == null) {
            return;
        }
        for (int i = 0; i < CATEGORY.length; i++) {
            final COSDictionary dict = res.getCOSDictionary(CATEGORY[i]);
            if (dict != null) {
                for (final Map.Entry<COSName, COSBase> e : dict.entrySet()) {
                    resources[i].put(e.getKey().getName(), e.getValue());
                    if (i == FONT) {
                        // a font of this name defined again replaces the one loaded
                        resolvedFonts.remove(e.getKey().getName());
                        pendingFonts.add(e.getKey().getName());
                    }
                }
            }
        }
    }

    /** The resource of a category by name, unresolved (a reference stays a reference), or null. */
    public COSBase getResource(final int category, final String name) {
        return resources[category].get(name);
    }

    /** A copy of this cache (the maps copied, their values shared). */
    public ObjectCache copy() {
        final ObjectCache c = new ObjectCache();
        c.restore(this);
        return c;
    }

    /** Starts a nested content stream on the resources of saved (a form sees its caller's resources). */
    public void reset(final ObjectCache saved) {
        restore(saved);
        groupObj = null;
    }

    /** Puts back the resources of saved. */
    public void restore(final ObjectCache saved) {
        resolvedFonts = new HashMap<>(saved.resolvedFonts);
        unresolvedFonts = new HashMap<>(saved.unresolvedFonts);
        fontKeysById = new HashMap<>(saved.fontKeysById);
        pendingFonts = new HashSet<>(saved.pendingFonts);
        groupObj = saved.groupObj;
        final Map<String, COSBase>[] maps = newResources();
        for (int i = 0; i < maps.length; i++) {
            maps[i].putAll(saved.resources[i]);
        }
        resources = maps;
    }
}
