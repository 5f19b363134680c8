package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void channelRunsPhoneActionsAndAsksForRefreshOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        List<String> calls = new ArrayList<>();
        dart.setDartSide((channel, call, result) -> calls.add(channel + " " + call.method));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("willy/phone refresh"), calls);
        assertSame(controller.get(), MainActivity.instanceRef.get());

        Map<?, ?> status = (Map<?, ?>) StartMain.call(dart, "phoneAction", Map.of("action", "phone_skills_status", "args", Map.of())).value;
        assertEquals(true, status.get("success"));
        assertEquals("1.0.0", status.get("version"));
        assertEquals(Build.VERSION.SDK_INT, status.get("sdk_int"));
        assertEquals(false, ((Map<?, ?>) status.get("permissions")).get("read_sms"));
        assertEquals(Map.of("success", false, "error", "Unknown phone action: phone_fly"),
                StartMain.call(dart, "phoneAction", Map.of("action", "phone_fly", "args", Map.of())).value);
        controller.pause();
        assertFalse(MainActivity.isResumed);
    }
}
