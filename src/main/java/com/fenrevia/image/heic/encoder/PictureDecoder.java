/*
 * Starts a new picture by building its coding state. decodeImage fills a CodingState's
 * slice-header fields with fixed values (first slice segment, slice type 2, zero offsets and
 * flags) and appends it to the frame list. It then sets NAL unit type 20 and offset 1, which
 * FrameList.findAvailable accepts because it is below 2. setFrameList must run before decodeImage
 * and setCallback before resetState, since both fields start null.
 */
package com.fenrevia.image.heic.encoder;

import java.awt.image.BufferedImage;

/**
 * Holds the frame list and callback used when a picture is started,
 * and registers a fresh coding state with default settings for it.
 */
final class PictureDecoder {

    private FrameList frames;

    private IntraFrameEncoder callback = null;

    PictureDecoder() {
        frames = null;
    }

    final void setCallback(IntraFrameEncoder callback) {
        this.callback = callback;
    }

    final void setFrameList(FrameList list) {
        frames = list;
    }


    final void resetState() {
        callback.sps.pcmBits = 6;
    }

    final void decodeImage(BufferedImage image) {


        CodingState state = new CodingState();
        state.bitCount = 0;
        state.byteSink.firstSliceSegmentInPic = 1;
        state.byteSink.noOutputOfPriorPics = 0;
        state.byteSink.slicePpsId = 0;
        state.byteSink.dependentSliceSegment = 0;
        state.byteSink.sliceSegmentAddress = 0;
        state.byteSink.sliceType = 2;
        state.byteSink.picOutput = 1;
        state.byteSink.colourPlaneId = 0;
        state.byteSink.picOrderCntLsb = 0;
        state.byteSink.shortTermRefPicSetSps = 0;
        state.byteSink.shortTermRefPicSetIdx = 0;
        state.byteSink.numLongTermSps = 0;
        state.byteSink.numLongTermPics = 0;
        state.byteSink.temporalMvpEnabled = 0;
        state.byteSink.saoLuma = 0;
        state.byteSink.saoChroma = 0;
        state.byteSink.qpDelta = 0;
        state.byteSink.cbQpOffset = 0;
        state.byteSink.crQpOffset = 0;
        state.byteSink.deblockingOverride = 0;
        state.byteSink.deblockingDisabled = 0;
        state.byteSink.betaOffset = 0;
        state.byteSink.tcOffset = 0;
        frames.frames.add(state);


        state.residuals.nalUnitType = 20;
        state.byteSink.sliceType = 2;
        // Re-reads the last list entry, which is the state just appended, so offset 1 lands on it.
        state = this.frames.frames.get(this.frames.frames.size() - 1);
        state.offset = 1;
    }

}
