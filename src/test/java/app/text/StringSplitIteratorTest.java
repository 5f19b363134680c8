/*
 * Checks that the dot-splitting iterator gives the same pieces for each input and limit. A limit
 * of 0 means no limit, and a positive limit caps the number of pieces, with the last piece keeping
 * any remaining dots. It also checks the guard against reentry, the end-of-input behaviour, and
 * that remove is unsupported.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import splitting.EventQueue;

@RunWith(RobolectricTestRunner.class)
public class StringSplitIteratorTest {
    /**
     * Drains a new iterator into a list. The EventQueue and the iterator get separate MathUtil
     * instances.
     */
    private static List<Object> split(CharSequence input, int limit) {
        StringSplitIterator it = new StringSplitIterator(new EventQueue(new MathUtil(), limit), input, new MathUtil());
        List<Object> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    @Test
    public void splitsOnEveryDotUpToTheLimit() {
        // Empty pieces are kept: "a..b" gives an empty middle piece, a trailing dot gives an empty
        // last piece, and an empty input gives a single empty string.
        assertEquals(List.of("a", "", "b"), split("a..b", 0));
        assertEquals(List.of("a", ""), split("a.", 0));
        assertEquals(List.of(""), split("", 0));
        // With a limit of 2, "a.b.c" stops after the first cut, so "b.c" comes back whole.
        assertEquals(List.of("a", "b.c"), split("a.b.c", 2));
    }

    @Test
    public void refusesReentryRemoveAndReadingPastTheEnd() {
        // A one-slot array lets the anonymous CharSequence reach the iterator that is created
        // after it.
        StringSplitIterator[] it = new StringSplitIterator[1];
        CharSequence reentrant = new CharSequence() {
            public int length() { return 1; }
            // Each character read calls `hasNext` on the same iterator, so that iterator is
            // reentered while it is scanning.
            public char charAt(int i) { it[0].hasNext(); return 'x'; }
            public CharSequence subSequence(int s, int e) { return "x".subSequence(s, e); }
        };
        it[0] = new StringSplitIterator(new EventQueue(new MathUtil(), 0), reentrant, new MathUtil());
        assertThrows(IllegalStateException.class, it[0]::hasNext);

        StringSplitIterator done = new StringSplitIterator(new EventQueue(new MathUtil(), 0), "a", new MathUtil());
        assertEquals("a", done.next());
        assertFalse(done.hasNext());
        assertThrows(NoSuchElementException.class, done::next);
        assertThrows(UnsupportedOperationException.class, done::remove);
    }
}
