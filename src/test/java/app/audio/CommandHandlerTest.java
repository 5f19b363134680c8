/*
 * Tests two modes of CommandHandler, chosen by its first constructor argument. Mode 1 looks for
 * the next of a set of delimiter characters in text from a start index. Mode 2 serves as the fold
 * operation that checks whether a coroutine context belongs to a flow collector, returning a
 * count, a mismatch marker, or throwing.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {

    @Test
    public void nextDelimiterIndex() {
        // From index 3 of "ab,c,d", the next comma is at 4, and the pair gives that index with 1.
        assertEquals(new Pair<>(4, 1), new CommandHandler(1, new char[] {','}).invoke("ab,c,d", 3));
        CommandHandler anyOf = new CommandHandler(1, new char[] {';', ','});
        // Any CharSequence works, and a start of -5 acts as 0, so the first delimiter, ';' at 2,
        // is found.
        assertEquals(new Pair<>(2, 1), anyOf.invoke(new StringBuilder("ab;c,d"), -5));
        // Text without a delimiter gives null.
        assertNull(anyOf.invoke("abc", 0));
    }

    @Test
    public void flowInvariantCheck() {
        Job collectJob = JobKt.Job(null);
        CoroutineName name = new CoroutineName("flow");
        // The collector's context is the collecting job plus a name.
        SafeCollector<Object> collector = new SafeCollector<>((value, continuation) -> Unit.INSTANCE, collectJob.plus(name));
        CommandHandler check = new CommandHandler(2, collector);

        // An emission from a scope coroutine inside the collecting job is the collector's own.
        Job scoped = new ScopeCoroutine<>(collectJob, collector);
        // A child scope coroutine of the collecting job, with the same name, folds to 2, one for
        // each of its two elements.
        assertEquals(2, (int) scoped.plus(name).fold(0, check));
        // A different name gives Integer.MIN_VALUE instead of throwing.
        assertEquals(Integer.MIN_VALUE, (int) collectJob.plus(new CoroutineName("other")).fold(0, check));
        // An unrelated job carrying the same name throws the flow invariant error.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> JobKt.Job(null).plus(name).fold(0, check));
        assertTrue(e.getMessage().startsWith("Flow invariant is violated"));
    }
}
