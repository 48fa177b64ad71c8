/*
 * Holds one byte slice of a code block's data as start and end offsets into a shared array, with
 * flags carrying the pass count that the packet decoder reads. Its static method separately copies
 * colour operands with four or more values, in reversed order, into either the fill or the spot
 * colour of a colour state, then records that colour's id.
 */
package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.color.DeviceColor;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.objects.ColorOperands;
import org.jpedal.objects.ValueRecorder;
import org.jpedal.state.ColorState;

public class Segment {
    public byte[] data;
    public int start;
    /**
     * Exclusive end offset, so end minus start is the slice's byte length.
     */
    public int end;
    public byte flags;

    /**
     * With more than three colour values, stores them in reversed order in the colour
     * selected by {@code spot} and records its id.
     */
    public static void apply(final boolean spot, final ColorState decodeParams, final ColorOperands color, final ValueRecorder res) {
        final boolean isFillOP = !spot;
        final float[] values = color.getValues();

        final int bandNum = values.length;

        // Three or fewer values leave the state unchanged and record nothing.
        if (bandNum > 3) {
            final float[] valuesFlipped = new float[bandNum];

            for (int ii = 0; ii < bandNum; ii++) {
                // For example, values {a,b,c,d} become {d,c,b,a}.
                valuesFlipped[bandNum - ii - 1] = values[ii];
            }

            if (isFillOP) {

                // A colour whose id is DEVICE_CMYK is reused; any other is replaced by a new
                // DeviceColor before the values are set.
                if (decodeParams.nonSpotColor.getId() != GenericColorSpace.DEVICE_CMYK) {
                    decodeParams.nonSpotColor = new DeviceColor();
                }

                decodeParams.nonSpotColor.setValues(valuesFlipped);
                res.record(1, decodeParams.nonSpotColor.getId(), "x");

            } else {
                if (decodeParams.spotColor.getId() != GenericColorSpace.DEVICE_CMYK) {
                    decodeParams.spotColor = new DeviceColor();
                }

                // Only the spot branch maps entries equal to 32767.0f to 1.0f.
                for (int ii = 0; ii < valuesFlipped.length; ii++) {
                    if (valuesFlipped[ii] == 32767.0f) {
                        valuesFlipped[ii] = 1.0f;
                    }
                }

                decodeParams.spotColor.setValues(valuesFlipped);
                res.record(1, decodeParams.spotColor.getId(), "x");
            }
        }
    }
}
