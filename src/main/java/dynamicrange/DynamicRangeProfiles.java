/*
 * Fills one static, insertion-ordered table when the class loads. For each dynamic range it lists
 * the encoder codec profiles that can record it, keyed first by the range, then by its HDR format,
 * then by encoder mime type. DynamicRangeTable reads this table to build its mappings.
 */
package dynamicrange;

import android.media.EncoderProfiles.VideoProfile;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import util.DynamicRangeEntry;

/** The codec profiles that record each dynamic range. */
public final class DynamicRangeProfiles {

    /** Dynamic range -> HDR format (VideoProfile.HDR_*) -> encoder mime type -> codec profiles. */
    public static final LinkedHashMap<DynamicRangeEntry, Map<Integer, Map<String, Set<Integer>>>> table =
            new LinkedHashMap<>();

    static {
        // SDR is the only range that lists AVC, with three of its profiles. The HDR rows use
        // 10-bit or HDR profiles of HEVC, VP9 and AV1. The inner maps and sets are Guava
        // immutables, so changing them throws UnsupportedOperationException.
        table.put(DynamicRangeEntry.SDR, ImmutableMap.of(VideoProfile.HDR_NONE, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_AVC, ImmutableSet.of(CodecProfileLevel.AVCProfileBaseline,
                        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh),
                MediaFormat.MIMETYPE_VIDEO_HEVC, ImmutableSet.of(CodecProfileLevel.HEVCProfileMain),
                MediaFormat.MIMETYPE_VIDEO_VP9, ImmutableSet.of(CodecProfileLevel.VP9Profile0),
                MediaFormat.MIMETYPE_VIDEO_AV1, ImmutableSet.of(CodecProfileLevel.AV1ProfileMain8))));
        // Each range has exactly one HDR format key, so a lookup by range and then by format finds
        // a single mime-type map.
        table.put(DynamicRangeEntry.HLG_10_BIT, ImmutableMap.of(VideoProfile.HDR_HLG, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_HEVC, ImmutableSet.of(CodecProfileLevel.HEVCProfileMain10),
                MediaFormat.MIMETYPE_VIDEO_VP9, ImmutableSet.of(CodecProfileLevel.VP9Profile2),
                MediaFormat.MIMETYPE_VIDEO_AV1, ImmutableSet.of(CodecProfileLevel.AV1ProfileMain10))));
        table.put(DynamicRangeEntry.HDR10_10_BIT, ImmutableMap.of(VideoProfile.HDR_HDR10, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_HEVC, ImmutableSet.of(CodecProfileLevel.HEVCProfileMain10HDR10),
                MediaFormat.MIMETYPE_VIDEO_VP9, ImmutableSet.of(CodecProfileLevel.VP9Profile2HDR),
                MediaFormat.MIMETYPE_VIDEO_AV1, ImmutableSet.of(CodecProfileLevel.AV1ProfileMain10HDR10))));
        table.put(DynamicRangeEntry.HDR10_PLUS_10_BIT, ImmutableMap.of(VideoProfile.HDR_HDR10PLUS, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_HEVC, ImmutableSet.of(CodecProfileLevel.HEVCProfileMain10HDR10Plus),
                MediaFormat.MIMETYPE_VIDEO_VP9, ImmutableSet.of(CodecProfileLevel.VP9Profile2HDR10Plus),
                MediaFormat.MIMETYPE_VIDEO_AV1, ImmutableSet.of(CodecProfileLevel.AV1ProfileMain10HDR10Plus))));
        // Both DOLBY_VISION ranges share HDR_DOLBY_VISION and the same mime type. Only the codec
        // profile tells the 8-bit entry from the 10-bit one.
        table.put(DynamicRangeEntry.DOLBY_VISION_8_BIT, ImmutableMap.of(VideoProfile.HDR_DOLBY_VISION, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, ImmutableSet.of(CodecProfileLevel.DolbyVisionProfileDvavSe))));
        table.put(DynamicRangeEntry.DOLBY_VISION_10_BIT, ImmutableMap.of(VideoProfile.HDR_DOLBY_VISION, ImmutableMap.of(
                MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, ImmutableSet.of(CodecProfileLevel.DolbyVisionProfileDvheSt))));
    }

    /**
     * The class has no instances; the table is only reached statically.
     */
    private DynamicRangeProfiles() {
    }
}
