/*
 * Turns DynamicRangeProfiles.table into one DynamicRangeMapping per dynamic range, built once when
 * mappings is first accessed.
 */
package dynamicrange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import util.DynamicRangeEntry;

/** DynamicRangeProfiles.table as one DynamicRangeMapping per dynamic range, built on first use. */
public final class DynamicRangeTable {
    public static final String tag = "DynamicRangeTable";

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads build the map only once.
     * The LinkedHashMap keeps the table's order, with SDR first.
     */
    public static final Lazy<Map<DynamicRangeEntry, DynamicRangeMapping>> mappings = LazyKt.lazy(() -> {
        Map<DynamicRangeEntry, DynamicRangeMapping> map = new LinkedHashMap<>();
        for (Map.Entry<DynamicRangeEntry, Map<Integer, Map<String, Set<Integer>>>> entry
                : DynamicRangeProfiles.table.entrySet()) {
            map.put(entry.getKey(), new DynamicRangeMapping(entry.getValue()));
        }
        return map;
    });

    private DynamicRangeTable() {
    }
}
