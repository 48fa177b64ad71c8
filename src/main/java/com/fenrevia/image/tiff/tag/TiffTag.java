/*
 * Names the TIFF tag ids this package recognizes. fromId turns a numeric id into its constant
 * through a map built once at class initialization. Any unknown id gives JDELI_UNSUPPORTED.
 */
package com.fenrevia.image.tiff.tag;

import java.util.HashMap;

/**
 *  Enum to make tags easy to use
 */
public enum TiffTag {
        
    ImageWidth(0x100),
    ImageHeight(0x101),
    BitsPerSample(0x102),
    Compression(0x103),
    PhotometricInterpolation(0x106),
    FillOrder(0x10A),
    StripOffsets(0x111),
    Orientation(0x112),
    SamplesPerPixel(0x115),
    RowsPerStrip(0x116),
    StripByteCounts(0x117),
    Xresolution(0x11A),
    Yresolution(0x11B),
    PlanarConfiguration(0x11C),
    T4Options(0x124),
    T6Options(0x125),
    ResolutionUnit(0x128),
    Predictor(0x13D),
    ColorMap(0x140),
    TileWidth(0x142),
    TileLength(0x143),
    TIleOffsets(0x144),
    TIleByteCounts(0x145),
    SampleFormat(0x153),
    JPEGTables(0x15B),
    JPEGProc(0x200),
    JPEGInterchangeFormat(0x201),
    JPEGInterchangeFormatLength(0x202),
    JPEGRestartInterval(0x203),
    JPEGQTables(0x207),
    JPEGDCTables(0x208),
    JPEGACTables(0x209),
    XMP(0x2BC),
    ICC(0x8773),

    //private. Non-existent tag
    JDELI_UNSUPPORTED(-1);

    private static final HashMap<Integer,TiffTag> byId;

    // Populate map for easy look-up
    static {
        // Each constant's id is unique, so no entry overwrites another.
        byId = new HashMap<>();
        for(final TiffTag tag : copyValues()){
            byId.put(tag.id, tag);
        }
    }

    /**
     * Returns a fresh array on each call, so callers can change it without affecting the enum.
     */
    public static TiffTag[] copyValues(){
        return values().clone();
    }

    public static TiffTag fromId(final int id) {
        final TiffTag tag =byId.get(id);
        if(tag == null){
            return JDELI_UNSUPPORTED;
        }
        return tag;
    }

    public final int id;
    TiffTag(final int id) {
        this.id = id;
    }
}
