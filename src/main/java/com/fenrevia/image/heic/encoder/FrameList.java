package com.fenrevia.image.heic.encoder;

import java.util.ArrayList;
import java.util.List;

/**
 * List of {@link CodingState} frames.
 * {@link #findAvailable} scans in list order for a frame whose
 * offset is below 2 and returns it (or {@code null} if there is none).
 */
final class FrameList {

    List<CodingState> frames = new ArrayList<>();


    /**
     * Returns the earliest added match, so later states are reached only after earlier ones leave
     * the range.
     */
    final CodingState findAvailable() {
        for (CodingState frameInfo : this.frames) {
            CodingState frame = frameInfo;
            if (frame.offset < 2) {
                return frame;
            }
        }
        return null;
    }
}
