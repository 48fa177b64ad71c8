package org.jpedal.state;

import org.jpedal.color.GenericColorSpace;

/**
 * The colour spaces of a colour operator's target: the non-stroking (fill) one and the stroking
 * one, each holding its current colour. Both start as DeviceGray, as in a new graphics state.
 */
public class ColorState {

    /** The non-stroking colour space. */
    public GenericColorSpace nonSpotColor = new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);

    /** The stroking colour space. */
    public GenericColorSpace spotColor = new GenericColorSpace(GenericColorSpace.DEVICE_GRAY);
}
