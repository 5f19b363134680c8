/*
 * Uses a ThresholdFilter as the predicate for Kotlin's collection filter over name and count
 * pairs.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThresholdFilterTest {
    @Test
    public void keepsPairsAtOrBelowTheThreshold() {
        List<Pair<String, Integer>> pairs = List.of(new Pair<>("a", 4), new Pair<>("b", 5), new Pair<>("c", 6));
        // With a limit of 5, the counts 4 and 5 pass and 6 fails, so only the first two pairs
        // remain.
        assertEquals(pairs.subList(0, 2), CollectionsKt.filter(pairs, new ThresholdFilter(5)));
    }
}
