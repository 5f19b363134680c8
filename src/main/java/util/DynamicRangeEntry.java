package util;

/** The dynamic ranges a camera can record in. */
public enum DynamicRangeEntry {
    SDR,
    HLG_10_BIT,
    HDR10_10_BIT,
    HDR10_PLUS_10_BIT,
    DOLBY_VISION_8_BIT,
    DOLBY_VISION_10_BIT
}
