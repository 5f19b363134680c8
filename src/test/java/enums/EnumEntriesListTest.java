/*
 * Checks EnumEntriesList over TimeUnit's seven constants for lookup by position, for membership
 * and index tested against a constant of another enum, and for the exceptions raised by
 * out-of-range indexes.
 */
package enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnumEntriesListTest {
    private final EnumEntriesList units = new EnumEntriesList(TimeUnit.values());

    @Test
    public void looksUpByOrdinalAndRejectsOtherEnums() {
        // NANOSECONDS through DAYS gives seven entries, with SECONDS fourth at index 3.
        assertEquals(7, units.size());
        assertEquals(TimeUnit.SECONDS, units.get(3));
        assertTrue(units.contains(TimeUnit.DAYS));
        assertEquals(6, units.indexOf(TimeUnit.DAYS));
        // Thread.State.NEW has ordinal 0 like NANOSECONDS, but is another constant.
        assertFalse(units.contains(Thread.State.NEW));
        assertEquals(-1, units.indexOf(Thread.State.NEW));
    }

    @Test
    public void outOfRangeNamesIndexAndSize() {
        // Index 7 is one past the last valid position, where DAYS sits at 6.
        IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class, () -> units.get(7));
        assertEquals("index: 7, size: 7", e.getMessage());
        // Negative indexes fail too, not just those at or past the size.
        assertThrows(IndexOutOfBoundsException.class, () -> units.get(-1));
    }
}
