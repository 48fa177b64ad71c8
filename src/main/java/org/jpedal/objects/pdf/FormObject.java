package org.jpedal.objects.pdf;

import java.awt.Rectangle;

import org.jpedal.i.f.KeyPairIterator;
import org.jpedal.i.f.PdfObject;

/**
 * A form field or widget annotation dictionary (also any annotation drawn as a form), with the
 * appearance state that shows it switched on.
 */
public class FormObject extends PdfObject {

    /** Field kinds of {@link #getFieldType()}: buttons. */
    public static final int PUSHBUTTON = 7, CHECKBOX = 8, RADIO = 9;

    private String normalOnState;

    /** A form object known by its reference "n g R". */
    public FormObject(final String ref) {
        super(ref);
        setObjectType(373244477); // Form
    }

    /**
     * The annotation flags (/F) as booleans, flag bit n at index n - 1: [0] Invisible, [1] Hidden,
     * [2] Print, [3] NoZoom, [4] NoRotate, [5] NoView, [6] ReadOnly, [7] Locked, [8] ToggleNoView,
     * [9] LockedContents.
     */
    public boolean[] getCharacteristics() {
        final int flags = Math.max(0, getInt(22)); // F
        final boolean[] characteristics = new boolean[10];
        for (int i = 0; i < characteristics.length; i++) {
            characteristics[i] = (flags & (1 << i)) != 0;
        }
        return characteristics;
    }

    /**
     * The name of the state that shows the field switched on: the one set, else the first state
     * of the normal appearance (/AP /N) other than Off; null when there is none.
     */
    public String getNormalOnState() {
        final PdfObject ap = normalOnState == null ? getDictionary(4384) : null; // AP
        final PdfObject normal = ap == null ? null : ap.getDictionary(30); // N
        if (normal != null && !normal.hasStream()) {
            final KeyPairIterator states = normal.getKeyIterator();
            while (states.hasNext() && normalOnState == null) {
                if (!"Off".equals(states.getKey())) {
                    normalOnState = states.getKey();
                }
                states.next();
            }
        }
        return normalOnState;
    }

    /** Sets the name of the on state. */
    public void setNormalOnState(final String state) {
        normalOnState = state;
    }

    /**
     * The kind of field: {@link #PUSHBUTTON}, {@link #CHECKBOX} or {@link #RADIO} for a button
     * (/FT /Btn, told apart by the /Ff bits 17 and 16), 0 for any other field type, -1 when the
     * object has no /FT.
     */
    public int getFieldType() {
        final int type = getNameConstant(5668); // FT
        if (type == -1) {
            return -1;
        } else if (type != 1197118) { // Btn
            return 0;
        }
        final int flags = Math.max(0, getInt(5686)); // Ff
        return (flags & (1 << 16)) != 0 ? PUSHBUTTON : (flags & (1 << 15)) != 0 ? RADIO : CHECKBOX;
    }

    /** The rectangle (/Rect) as x, y, width and height in page units, or null. */
    public Rectangle getBoundingRectangle() {
        final float[] r = getFloatArray(573911876); // Rect
        if (r == null || r.length < 4) {
            return null;
        }
        final int x = (int) Math.min(r[0], r[2]), y = (int) Math.min(r[1], r[3]);
        return new Rectangle(x, y, (int) Math.max(r[0], r[2]) - x, (int) Math.max(r[1], r[3]) - y);
    }

    /** True for a soft mask whose subtype (/S) is Alpha (the other kind is Luminosity). */
    public boolean isAlphaMask() {
        return getNameConstant(35) == 1010841666; // S, Alpha
    }
}
