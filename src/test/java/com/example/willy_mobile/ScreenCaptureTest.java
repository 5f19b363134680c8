/*
 * Tests the screen-capture request flow. The phone action hands its result over through the static
 * `PhoneResults.captureMailbox`, and the request blocks until something completes that mailbox. A
 * request may have to start ScreenCaptureActivity for consent, and once consent is given that
 * activity starts ScreenCaptureService. Tests that go through consent therefore run the request on
 * another thread while the test thread plays the user and Android. Because the mailbox and
 * `MainActivity.isResumed` are static, `setUp` resets both before every test.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import app.audio.PhoneActions;
import app.audio.PhoneResults;
import app.permissions.PermissionStore;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneActions actions;

    @Before
    public void setUp() {
        actions = new PhoneActions(app, new PermissionStore());
        // A mailbox left over from an earlier test would make the next request count as a second
        // one.
        PhoneResults.captureMailbox = null;
        // Marks the app as in the foreground; without this, requests only come back asking for a
        // tap.
        MainActivity.isResumed = true;
    }

    private Map<String, Object> capture() {
        return actions.performAction("phone_screen_capture", Map.of());
    }

    /** Asks for a capture off the main thread and opens the consent screen it starts. */
    private ActivityController<ScreenCaptureActivity> requestConsent(FutureTask<Map<String, Object>> request) throws Exception {
        // The request blocks until the mailbox is completed, so it cannot run on the test thread
        // that has to answer the consent.
        new Thread(request).start();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(5);
        }
        // Builds the consent activity from the exact intent the request started, extras included.
        return Robolectric.buildActivity(ScreenCaptureActivity.class, started).setup();
    }

    private static void answer(ScreenCaptureActivity activity, int resultCode, Intent data) {
        // Takes the system consent request that the activity started for a result and returns the
        // given answer to it.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, resultCode, data);
    }

    @Test
    public void notResumedNeedsATap() {
        MainActivity.isResumed = false;
        assertEquals(true, capture().get("needs_user_action"));
    }

    @Test
    public void secondRequestIsRefused() {
        // A mailbox that is already set but not completed stands for a capture that is still
        // waiting.
        PhoneResults.captureMailbox = new CompletableFuture<>();
        assertTrue(capture().get("error").toString().contains("already waiting"));
    }

    @Test
    public void consentRefused() throws Exception {
        FutureTask<Map<String, Object>> request = new FutureTask<>(this::capture);
        ScreenCaptureActivity activity = requestConsent(request).get();
        answer(activity, Activity.RESULT_CANCELED, null);
        // The 5 s bound makes the test fail rather than hang if the refusal never completes the
        // mailbox.
        assertTrue(request.get(5, TimeUnit.SECONDS).get("error").toString().startsWith("You didn't approve"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Runs to the frame: Robolectric's default ImageReader shadow posts frames without pixel planes,
     * so the JPEG step fails there and the mailbox gets the error (the image result itself comes
     * only under native graphics, which Robolectric lacks on Linux Arm).
     */
    @Test
    public void consentGivenStartsTheCaptureService() throws Exception {
        FutureTask<Map<String, Object>> request = new FutureTask<>(this::capture);
        ScreenCaptureActivity activity = requestConsent(request).get();
        Bundle projection = new Bundle();
        // Puts a bare Binder under the media projection extra key, so the result looks like a
        // granted projection.
        projection.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        answer(activity, Activity.RESULT_OK, new Intent().putExtras(projection));
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
        // Builds the service from the intent the activity sent, then creates it and delivers start
        // ID 1 with no flags.
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
        assertEquals("willy_capture", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The image reader is only created after the capture delay, so right after start there is
        // neither a reader nor a result.
        assertNull(service.reader);
        assertFalse(request.isDone());
        // Moves the main-looper clock forward by the capture delay, so the delayed setup runs and
        // creates the reader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenCaptureService.CAPTURE_DELAY_MS));
        // Locking and posting an empty canvas pushes one frame into the reader's surface.
        Canvas canvas = service.reader.getSurface().lockCanvas(null);
        service.reader.getSurface().unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("I couldn't capture the screen.", request.get(5, TimeUnit.SECONDS).get("error"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyedBeforeServiceStartCancels() {
        // Pending mailbox with no service started yet; destroying the activity is then the only
        // thing that can complete it.
        PhoneResults.captureMailbox = new CompletableFuture<>();
        Robolectric.buildActivity(ScreenCaptureActivity.class).setup().destroy();
        // `getNow(null)` returns null if the mailbox was never completed, so the chained `get`
        // would then throw and fail the test.
        assertEquals("The screen capture was cancelled.", PhoneResults.captureMailbox.getNow(null).get("error"));
    }
}
