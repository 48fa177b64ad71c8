package org.jpedal.objects.color;

/**
 * The colour space recorded with a page's display list; a render state that holds one has a
 * display list.
 */
public class GlyphColorSpaceHolder {
}
