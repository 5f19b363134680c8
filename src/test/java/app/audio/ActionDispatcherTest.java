/*
 * Exercises ActionDispatcher, which picks a behaviour from the integer kind given to its
 * constructor, or from a DailyTracker, and applies it to one argument through invoke. Each test
 * feeds small values to several kinds and checks either the returned value or a side effect on the
 * argument, such as pruned preferences or a log entry. The helper apply builds a new dispatcher
 * for every call, so no state carries between kinds. The preferences test reuses one
 * MutablePreferences across two calls, so it can see the count key first set and then removed.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;

import camera.CameraRequest;
import camera.CameraResult;

import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.NonCancellable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tracking.DailyTracker;

@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest {
    /**
     * A new dispatcher per call keeps each kind independent of the others.
     */
    private static Object apply(int kind, Object arg) {
        return new ActionDispatcher(kind).invoke(arg);
    }

    @Test
    public void sortKeysAndHex() {
        // Kind 0 is expected to turn a LabeledItem built from "OK" into "ok".
        assertEquals("ok", apply(0, new LabeledItem("OK")));
        // Kind 1 yields the pair's second element, 3 here.
        assertEquals(3, apply(1, new Pair<>("a", 3)));
        // The notification is posted at time 500, which kind 2 turns into -500, so ascending order
        // of the key puts later posts first.
        StatusBarNotification sbn = new StatusBarNotification("p", "p", 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 500L);
        assertEquals(-500L, apply(2, sbn));
        // Kind 6 formats a byte as two lower-case hex digits: 10 becomes "0a".
        assertEquals("0a", apply(6, (byte) 10));
    }

    @Test
    public void dailyPruningKeepsOnlyTodaysEntries() {
        // Today's key comes from the tracker's own date format, so the test holds on any day.
        String today = DailyTracker.dateKey(System.currentTimeMillis());
        Preferences.Key<Set<String>> seen = PreferencesKeys.stringSetKey("seen");
        Preferences.Key<Set<String>> stale = PreferencesKeys.stringSetKey("stale");
        Preferences.Key<String> name = PreferencesKeys.stringKey("name");
        MutablePreferences prefs = PreferencesFactory.createMutable();
        // One set mixes today with a past day, and another holds only a past day.
        prefs.set(seen, Set.of(today, "2000-01-01"));
        prefs.set(stale, Set.of("2000-01-01"));
        // A plain string entry that pruning must leave untouched.
        prefs.set(name, "x");

        // Dispatching on a DailyTracker returns null and changes prefs in place: past days leave
        // each set, a set left empty is removed, and the count becomes 1, the number of sets still
        // holding today.
        assertNull(new ActionDispatcher(new DailyTracker()).invoke(prefs));
        assertEquals(Set.of(today), prefs.get(seen));
        assertFalse(prefs.contains(stale));
        assertEquals("x", prefs.get(name));
        assertEquals(Long.valueOf(1), prefs.get(DailyTracker.countKey));

        // Once no set holds today, kind 10 is expected to drop the count key rather than keep it.
        prefs.remove(seen);
        apply(10, prefs);
        assertFalse(prefs.contains(DailyTracker.countKey));
    }

    @Test
    public void cameraAndCoroutineCallbacks() {
        // Kind 11 returns null for a CameraResult, and kind 12 returns true for a CameraRequest.
        assertNull(apply(11, new CameraResult()));
        assertEquals(Boolean.TRUE, apply(12, new CameraRequest()));
        // The tag is made loggable at debug level before kind 13 runs, and kind 13's completion
        // message must be the first entry recorded under that tag.
        ShadowLog.setLoggable("CXCP", Log.DEBUG);
        assertSame(Unit.INSTANCE, apply(13, null));
        assertEquals("setTorchIfRequired: torch control completed", ShadowLog.getLogsForTag("CXCP").get(0).msg);
        // Kind 15 also completes with Unit, and kind 16 returns its argument as the same instance.
        assertSame(Unit.INSTANCE, apply(15, new CameraResult()));
        Object value = new Object();
        assertSame(value, apply(16, value));
        assertEquals(Boolean.TRUE, apply(17, Unit.INSTANCE));
        // Kind 18 keeps a NonCancellable element and gives null for a CoroutineName.
        assertSame(NonCancellable.INSTANCE, apply(18, NonCancellable.INSTANCE));
        assertNull(apply(18, new CoroutineName("x")));
        // Kind 20 accepts an empty list and returns Unit.
        assertSame(Unit.INSTANCE, apply(20, List.of()));
    }

    @Test
    public void formatsNestedArrays() {
        // Kind 19 renders nested arrays recursively, shows null elements as null and an empty
        // array as [].
        assertEquals("[1, [a, null], []]", apply(19, new Object[]{1, new Object[]{"a", null}, new Object[0]}));
        // A null argument yields the string "null", not a null reference.
        assertEquals("null", apply(19, null));
    }
}
