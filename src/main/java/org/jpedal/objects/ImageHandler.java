package org.jpedal.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The images met while a page is decoded: the name each was stored under, its page and where it
 * sits on the page (x, y, width, height in page units).
 */
public class ImageHandler {

    private final List<Object[]> images = new ArrayList<>();

    /** Records an image stored under name on page, at x, y with the given size. */
    public void addImageArea(final String name, final int page, final float x, final float y, final float w, final float h) {
        images.add(new Object[]{name, page, new float[]{x, y, w, h}});
    }

    /** Same as {@link #addImageArea}, for a size in whole units. */
    public void addImageInfo(final String name, final int page, final float x, final float y, final int w, final int h) {
        addImageArea(name, page, x, y, w, h);
    }
}
