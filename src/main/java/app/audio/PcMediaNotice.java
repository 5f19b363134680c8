/*
 * Keeps one MediaSession across updates and reposts a single media notification under a fixed id,
 * so each update replaces the notice before it. The session token ties the notification's media
 * style to the session. The session callback and the action broadcasts carry the user's taps.
 * clear releases the session and removes the notice, and the next update builds a fresh session.
 */
package app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.example.willy_mobile.PcMediaActionReceiver;
import com.example.willy_mobile.R;

/** The "PC media player" notification and its media session, whose controls go to the PC through MediaBridge. */
public final class PcMediaNotice {
    /**
     * Differs from the tap-notice id (9042) and the update-notice id (9041), so these notices
     * never replace one another.
     */
    static final int NOTICE_ID = 9043;

    private final Context context;
    private MediaSession session;

    public PcMediaNotice(Context context) {
        this.context = context;
    }

    /** Shows what the PC plays, with prev / play-or-pause / next. */
    public void update(String title, boolean playing) {
        if (session == null) {
            session = new MediaSession(context, "WillyPcMedia");
            session.setCallback(new MediaCallback());
            session.setActive(true);
        }
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        // Only the state follows playing; the position is reported as unknown, with speed 1.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created only when it is missing, so repeated updates reuse it.
        if (NotificationChannels.findMediaChannel(manager) == null) {
            NotificationChannel channel = NotificationChannels.createMediaChannel();
            NotificationChannels.describeMediaControls(channel);
            manager.createNotificationChannel(channel);
        }
        // Compact view shows actions 0, 1 and 2, which are the three actions added below in order:
        // previous, play or pause, next.
        manager.notify(NOTICE_ID, NotificationChannels.createMediaBuilder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .addAction(action(android.R.drawable.ic_media_previous, "Previous", "PREV"))
                .addAction(playing ? action(android.R.drawable.ic_media_pause, "Pause", "PAUSE")
                        : action(android.R.drawable.ic_media_play, "Play", "PLAY"))
                .addAction(action(android.R.drawable.ic_media_next, "Next", "NEXT"))
                .build());
    }

    public void clear() {
        if (session != null) {
            session.release();
            session = null;
        }
        context.getSystemService(NotificationManager.class).cancel(NOTICE_ID);
    }

    private Notification.Action action(int icon, String title, String command) {
        // The three intents differ only in their action string, for example
        // "com.example.willy_mobile.PCMEDIA_NEXT". With the same request code 0 for all of them,
        // these distinct actions keep the PendingIntents from matching and overwriting each other.
        Intent intent = new Intent(context, PcMediaActionReceiver.class).setAction("com.example.willy_mobile.PCMEDIA_" + command);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(context, icon), title, pending).build();
    }
}
