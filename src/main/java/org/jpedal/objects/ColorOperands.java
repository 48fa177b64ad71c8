package org.jpedal.objects;

/**
 * The operands of a colour: its component values.
 */
public interface ColorOperands {

    /** The component values, in operand order. */
    float[] getValues();
}
