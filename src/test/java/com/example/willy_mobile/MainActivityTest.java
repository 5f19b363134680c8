/*
 * Drives MainActivity through its Flutter engine the way the Dart side would. The first test
 * covers the lifecycle: on resume the app asks Dart for a refresh and publishes itself, the phone
 * skills status reply and the reply to an unknown action are checked, and pausing clears the
 * resumed flag. The second test covers two things: the core Firebase setup call answering through
 * the engine, and the wake-word calls starting and stopping WillyWakeWordService.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void channelRunsPhoneActionsAndAsksForRefreshOnResume() throws Exception {
        // Only created, not resumed, so that the Dart-side recorder can be attached before resume
        // sends anything.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        List<String> calls = new ArrayList<>();
        // Logs each call the app makes toward Dart as "channel method".
        dart.setDartSide((channel, call, result) -> calls.add(channel + " " + call.method));
        controller.start().resume();
        // Runs the work that resume posted to the main looper, so the refresh call is already
        // recorded when the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("willy/phone refresh"), calls);
        assertSame(controller.get(), MainActivity.instanceRef.get());

        Map<?, ?> status = (Map<?, ?>) StartMain.call(dart, "phoneAction", Map.of("action", "phone_skills_status", "args", Map.of())).value;
        assertEquals(true, status.get("success"));
        assertEquals("1.0.0", status.get("version"));
        assertEquals(Build.VERSION.SDK_INT, status.get("sdk_int"));
        // Read SMS is expected to show as not granted, because the test grants no permissions.
        assertEquals(false, ((Map<?, ?>) status.get("permissions")).get("read_sms"));
        assertEquals(Map.of("success", false, "error", "Unknown phone action: phone_fly"),
                StartMain.call(dart, "phoneAction", Map.of("action", "phone_fly", "args", Map.of())).value);
        controller.pause();
        assertFalse(MainActivity.isResumed);
    }

    @Test
    public void firebaseCoreAndWakeWordAnswerThroughTheEngine() throws Exception {
        // `setup()` takes the activity through create, start and resume in one call.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        StartMain.Answer core = new StartMain.Answer("initializeCore");
        dart.callFromDart("dev.flutter.pigeon.FirebaseCoreHostApi.initializeCore", new MethodCall("initializeCore", null), core);
        // This call is not routed through `StartMain.call`, so the main looper is never idled
        // here; the loop waits up to 500 × 10 ms, about 5 s, for the reply.
        for (int i = 0; core.line == null && i < 500; i++) {
            Thread.sleep(10);
        }
        // The reply line is used as the failure message, so a timeout or error shows up in the
        // report.
        assertTrue(core.line, core.value instanceof List);

        StartMain.call(dart, "wakeWordStart", null);
        assertEquals(WillyWakeWordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        StartMain.call(dart, "wakeWordStop", null);
        assertEquals(WillyWakeWordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
