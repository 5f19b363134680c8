/*
 * Drives WillyWakeWordService under Robolectric with a real MainActivity, and replaces the Dart
 * side of the Flutter engine with a recorder. Speech results and errors go straight into the
 * shadow recognizer that the service created. Each test then checks what reached the channel,
 * which notifications are posted, and when the service asks the recognizer to listen again. The
 * main looper only advances when a test idles it, so timed restarts are checked by moving its
 * clock by exact amounts.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class WillyWakeWordServiceTest {
    private final List<MethodCall> sent = new ArrayList<>();
    private ShadowSpeechRecognizer recognizer;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no Dart side set, the executor passes calls nowhere and only answers notImplemented
        // to a callback, so this recorder is what fills sent.
        activity.getFlutterEngine().getDartExecutor().setDartSide((channel, call, result) -> sent.add(call));
        WillyWakeWordService service = Robolectric.setupService(WillyWakeWordService.class);
        // This is taken after setupService so that it is the recognizer the service made, whose
        // callbacks the tests then fire.
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(text);
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
        return bundle;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void wakeWordWithCommandReachesTheChannel() {
        assertNotNull(notifications.getNotification(WillyWakeWordService.NOTIFICATION_ID));
        recognizer.triggerOnResults(heard("Hey Willy, turn on the lights"));
        // Idling for zero ms runs the work already posted to the main looper without moving the
        // clock.
        advance(0);
        assertEquals(1, sent.size());
        assertEquals("wakeWordCommand", sent.get(0).method);
        // The expected split gives trigger "Hey Willy", drops the comma and space, and keeps the
        // rest as the command.
        assertEquals("turn on the lights", sent.get(0).argument("command"));
        assertEquals("Hey Willy", sent.get(0).argument("trigger"));
        assertEquals("Hey Willy, turn on the lights", sent.get(0).argument("fullText"));
        assertNotNull(notifications.getNotification(WillyWakeWordService.WAKE_ALERT_ID));
    }

    @Test
    public void speechWithoutTheWakeWordIsIgnored() {
        recognizer.triggerOnResults(heard("turn on the lights"));
        advance(0);
        assertTrue(sent.isEmpty());
        assertNull(notifications.getNotification(WillyWakeWordService.WAKE_ALERT_ID));
    }

    @Test
    public void partialWakeWordAlertsButSendsNothing() {
        // Lowercase, differently spelled partial text still counts as the wake word here, but only
        // final results may reach the channel.
        recognizer.triggerOnPartialResults(heard("hey willie turn"));
        advance(0);
        assertNotNull(notifications.getNotification(WillyWakeWordService.WAKE_ALERT_ID));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void listeningRestartsAfterResultsAndErrors() {
        // Each pair is {error code, or -1 for a results callback; expected restart delay in ms},
        // so ERROR_CLIENT waits 800 ms while NO_MATCH and plain results wait 250 ms.
        long[][] cases = {{-1, 250}, {SpeechRecognizer.ERROR_CLIENT, 800}, {SpeechRecognizer.ERROR_NO_MATCH, 250}};
        for (long[] c : cases) {
            if (c[0] < 0) {
                recognizer.triggerOnResults(heard("nothing"));
            } else {
                recognizer.triggerOnError((int) c[0]);
            }
            Intent before = recognizer.getLastRecognizerIntent();
            // The last intent must be unchanged one ms short of the delay and replaced one ms
            // later, which pins the delay exactly, as 799 then 800 ms for ERROR_CLIENT.
            advance(c[1] - 1);
            assertSame(before, recognizer.getLastRecognizerIntent());
            advance(1);
            assertNotSame(before, recognizer.getLastRecognizerIntent());
        }
    }
}
