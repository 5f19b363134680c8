package dynamicrange;

import java.util.Map;
import java.util.Set;

/** The codec profiles of one dynamic range. */
public final class DynamicRangeMapping {
    /** HDR format -> encoder mime type -> codec profiles (a Map<String, Set<Integer>>). */
    public final Map<Integer, ?> byProfile;

    public DynamicRangeMapping(Map<Integer, Map<String, Set<Integer>>> byProfile) {
        this.byProfile = byProfile;
    }
}
