package profiles;

import android.util.Size;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import util.DynamicRangeEntry;

/**
 * The dynamic ranges a camera and an encoder share, and for each size profile the size both
 * support. Empty when they share none.
 */
public final class ProfileResult {
    public final Set<DynamicRangeEntry> dynamicRanges;
    public final Map<ProfileSize, Size> sizes;

    public ProfileResult() {
        this(Collections.emptySet(), Collections.emptyMap());
    }

    public ProfileResult(Set<DynamicRangeEntry> dynamicRanges, Map<ProfileSize, Size> sizes) {
        this.dynamicRanges = dynamicRanges;
        this.sizes = sizes;
    }
}
