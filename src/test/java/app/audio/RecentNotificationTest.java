/*
 * Checks that two RecentNotification values built from the same arguments, most of them null,
 * count as one entry in a HashSet, so equals and hashCode both accept null fields.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RecentNotificationTest {

    @Test
    public void nullableFieldsHashAndEqualInASet() {
        Set<RecentNotification> seen = new HashSet<>();
        assertTrue(seen.add(new RecentNotification(null, "Chat", null, null, null, 5L)));
        seen.add(new RecentNotification(null, "Chat", null, null, null, 5L));
        assertEquals(1, seen.size());
    }
}
