package core;

import android.util.Size;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.DynamicRangeEntry;

/** What a camera reports: its dynamic ranges and its output sizes per image format. */
public final class CameraInfoHolder {
    private final Set<DynamicRangeEntry> dynamicRanges;
    private final Map<Integer, List<Size>> sizesByFormat;

    public CameraInfoHolder(Set<DynamicRangeEntry> dynamicRanges, Map<Integer, List<Size>> sizesByFormat) {
        this.dynamicRanges = dynamicRanges;
        this.sizesByFormat = sizesByFormat;
    }

    public Set<DynamicRangeEntry> getDynamicRanges() {
        return dynamicRanges;
    }

    /** The output sizes of an ImageFormat, empty when the camera has none. */
    public List<Size> getSupportedSizes(int format) {
        List<Size> sizes = sizesByFormat.get(format);
        return sizes != null ? sizes : Collections.emptyList();
    }
}
