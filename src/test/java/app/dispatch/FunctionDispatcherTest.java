/*
 * Builds FunctionDispatcher with an integer kind and applies it to an argument with invoke. Kinds
 * 1 to 5 log a failed Result's cause at error level under a fixed tag and return null. Kind 6
 * returns the shared Container, and kinds 7 to 9 format bytes and stack frames. The rest read sort
 * keys from audio, text and scroll records.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import app.audio.ScrollResult;
import app.audio.TextInfo;
import app.di.Container;

import audio.AudioInfo;

import java.util.List;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import reporting.Result;

@RunWith(RobolectricTestRunner.class)
public class FunctionDispatcherTest {
    private static Object apply(int kind, Object arg) {
        return new FunctionDispatcher(kind).invoke(arg);
    }

    @Test
    public void reportKindsLogFailuresUnderTheirLabel() {
        String[] labels = {"Analyzer.analyze", "DeviceOrientationManager.onDeviceOrientationChanged",
                "Observer.onChanged", "SystemServicesManager.onCameraError", "VideoRecordEventListener.onEvent"};
        // Each kind's tag is found at labels[kind - 1], and the logged throwable must be the very
        // cause object that was passed in.
        for (int kind = 1; kind <= 5; kind++) {
            RuntimeException cause = new RuntimeException("boom " + kind);
            assertNull(apply(kind, new Result(true, cause)));
            ShadowLog.LogItem item = ShadowLog.getLogsForTag(labels[kind - 1]).get(0);
            assertEquals(Log.ERROR, item.type);
            assertSame(cause, item.throwable);
        }
        // A Result whose flag is false logs nothing, so the count under that tag stays at 1.
        assertNull(apply(1, new Result(false, null)));
        assertEquals(1, ShadowLog.getLogsForTag("Analyzer.analyze").size());
        // For kind 3, a true flag with a null cause throws NullPointerException.
        assertThrows(NullPointerException.class, () -> apply(3, new Result(true, null)));
    }

    @Test
    public void sharedContainerHexAndFrameKinds() {
        assertSame(Container.instance, apply(6, null));
        assertNotNull(Container.instance.store);
        // Kind 6 casts its argument: a String throws, and null passes.
        assertThrows(ClassCastException.class, () -> apply(6, "x"));
        // Bytes become two lowercase hex digits, with -1 read as unsigned, giving "ff".
        assertEquals("0a", apply(7, (byte) 10));
        assertEquals("ff", apply(8, (byte) -1));
        // A frame becomes "  at Class.method(File:line)" with a two-space indent.
        assertEquals("  at A.b(A.java:3)", apply(9, new StackTraceElement("A", "b", "A.java", 3)));
    }

    @Test
    public void sortKeysOverAudioTextAndScrollInfo() {
        AudioInfo on = new AudioInfo("Speaker", true, false, true, 2);
        AudioInfo off = new AudioInfo("Ear", false, true, false, 1);
        Pair<AudioInfo, Integer> onPair = new Pair<>(on, 4);
        // For the enabled record paired with 4, kinds 12 and -1 both give the lowercased name, and
        // kind 13 gives the pair's Integer.
        assertEquals(List.of(0, 7, "speaker", 4, 0, 1, 0, 0, 0, "speaker"), List.of(apply(10, onPair), apply(11, onPair),
                apply(12, onPair), apply(13, onPair), apply(24, on), apply(25, on), apply(26, on), apply(27, on), apply(28, on), apply(-1, on)));
        assertEquals(List.of(1, 1, 0, 1, 1), List.of(apply(10, new Pair<>(off, 0)), apply(24, off), apply(25, off), apply(26, off), apply(28, off)));

        TextInfo text = new TextInfo("Button", null, "OK Go", "ok go");
        Pair<TextInfo, String> textPair = new Pair<>(text, "k");
        // Kind 16 is true for a record with a type and a non-empty key, and false for one with a
        // null type and an empty key.
        assertEquals(List.of(5, "ok go", "k", 5, "OK Go", true, false), List.of(apply(14, textPair), apply(15, textPair),
                apply(17, textPair), apply(18, textPair), apply(19, textPair), apply(16, text), apply(16, new TextInfo(null, null, "x", ""))));

        ScrollResult scroll = new ScrollResult(3, "Scrolled DOWN", true, List.of());
        assertEquals(List.of(3, 0, 13, "scrolled down"), List.of(apply(20, scroll), apply(21, scroll), apply(22, scroll), apply(23, scroll)));
        // A zero-count scroll with a null list gives 1 for kind 21, where the first scroll gives
        // 0.
        assertEquals(1, apply(21, new ScrollResult(0, "", false, null)));
    }
}
