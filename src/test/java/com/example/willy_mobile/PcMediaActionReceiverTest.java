/*
 * Checks how media and call events from outside Flutter reach the app. Notification action intents
 * and media session callbacks must each become one "pcMediaCommand" call on the channel. A
 * pcMediaUpdate must post a notification with working controls, and pcMediaClear must remove it.
 * Nothing must be sent while no command handler is set, and declining a call must cancel only its
 * own notification. Each test starts from a running MainActivity whose outgoing calls are
 * collected in `sent`.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;

import app.audio.MediaBridge;
import app.audio.MediaCallback;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PcMediaActionReceiverTest {
    private final List<MethodCall> sent = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Engine of the activity built in `setUp`; tests use it to call the app as Dart would.
     */
    private DartExecutor dart;

    @Before
    public void setUp() {
        // Starting the activity is what connects the app to the channel; the handler check below
        // relies on that connection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartSide((channel, call, result) -> sent.add(call));
    }

    /**
     * Sends the receiver the intent for one action suffix, then idles the main looper because the
     * command reaches the channel through posted work.
     */
    private void receive(String action) {
        new PcMediaActionReceiver().onReceive(context, new Intent("com.example.willy_mobile." + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationActionsAndSeekReachTheChannel() {
        // Builds the suffixes PCMEDIA_PLAY, PCMEDIA_PAUSE, PCMEDIA_NEXT and PCMEDIA_PREV, in that
        // order.
        for (String command : new String[]{"play", "pause", "next", "prev"}) {
            receive("PCMEDIA_" + command.toUpperCase());
        }
        // Seek is given in milliseconds; 42000 is 42 s, and it should arrive as the "value"
        // argument of a "seek" command.
        new MediaCallback().onSeekTo(42000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, sent.size());
        String[] expected = {"play", "pause", "next", "prev", "seek"};
        for (int i = 0; i < 5; i++) {
            assertEquals("pcMediaCommand", sent.get(i).method);
            assertEquals(expected[i], sent.get(i).argument("command"));
        }
        // Only seek carries a value; the button commands leave it out.
        assertNull(sent.get(0).argument("value"));
        assertEquals(42000L, (long) (Long) sent.get(4).argument("value"));
    }

    @Test
    public void pcMediaUpdatePostsControlsThatReachTheChannel() throws Exception {
        // With playing set to true, the middle control is expected to be Pause rather than Play.
        StartMain.call(dart, "pcMediaUpdate", Map.of("title", "Song", "playing", true));
        ShadowNotificationManager manager = shadowOf(context.getSystemService(NotificationManager.class));
        // 9043 is the notification ID this feature posts under; pcMediaClear is checked against
        // the same ID.
        Notification notice = manager.getNotification(9043);
        assertEquals("willy_pc_media", notice.getChannelId());
        assertEquals(List.of("Previous", "Pause", "Next"), List.of(notice.actions[0].title, notice.actions[1].title, notice.actions[2].title));
        assertNotNull(notice.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
        // Firing the first action's PendingIntent runs the broadcast path end to end, so it should
        // come back as "prev".
        notice.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prev", sent.get(0).argument("command"));
        StartMain.call(dart, "pcMediaClear", null);
        assertNull(manager.getNotification(9043));
    }

    @Test
    public void withoutHandlerNothingIsSent() {
        // The handler is static; clearing it after setUp means the receiver and the callback have
        // nowhere to deliver their commands.
        MediaBridge.commandHandler = null;
        receive("PCMEDIA_PLAY");
        new MediaCallback().onPlay();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void callDeclineCancelsOnlyItsNotification() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The same notification is posted under two IDs, so only the ID decides which one is
        // cancelled.
        Notification notification = new Notification.Builder(context, "willy_actions").setSmallIcon(R.drawable.ic_notification).build();
        manager.notify(9040, notification);
        manager.notify(9041, notification);
        new CallActionReceiver().onReceive(context, new Intent("com.example.willy_mobile.CALL_DECLINE"));
        assertNull(shadowOf(manager).getNotification(9040));
        assertNotNull(shadowOf(manager).getNotification(9041));
    }
}
