package org.jpedal.color;

/**
 * The DeviceCMYK colour space, painting its initial colour (black).
 */
public class DeviceColor extends GenericColorSpace {

    /** A DeviceCMYK colour space. */
    public DeviceColor() {
        super(DEVICE_CMYK);
    }
}
