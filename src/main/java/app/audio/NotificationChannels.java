/*
 * Static wrappers that fix the notification channel ids, names, importance levels and
 * descriptions, plus small helpers for vibration, time and keyguard calls. Each create method has
 * a matching find method with the same id; for example "willy_alerts" is shared by
 * createAlertsChannel and findAlertsChannel. A find call returns null until a channel with that id
 * has been registered with the NotificationManager. Importance 2 is Android's IMPORTANCE_LOW and 4
 * is IMPORTANCE_HIGH.
 */
package app.audio;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public abstract class NotificationChannels {
    public static NotificationChannel findAlertsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("willy_alerts");
    }

    public static void describeReminders(NotificationChannel nc) {
        nc.setDescription("Reminders, alarms and notes from Willy");
    }

    public static void describeVoiceListener(NotificationChannel nc) {
        nc.setDescription("Keeps Willy voice assistant active and listening for 'Hey Willy'");
    }

    public static void describeWakeAlert(NotificationChannel nc) {
        nc.setDescription("Alerts and wakes up phone when 'Hey Willy' is spoken");
    }

    public static Notification.Builder createMediaBuilder(Context ctx) {
        // Uses the same id as createMediaChannel, so notifications built here go to that channel
        // once it is registered.
        return new Notification.Builder(ctx, "willy_pc_media");
    }

    public static NotificationChannel createMediaChannel() {
        return new NotificationChannel("willy_pc_media", "PC media player", 2);
    }

    public static NotificationChannel findMediaChannel(NotificationManager manager) {
        return manager.getNotificationChannel("willy_pc_media");
    }

    public static NotificationChannel createCaptureChannel(String name) {
        return new NotificationChannel("willy_capture", name, 2);
    }

    public static VibrationEffect shortVibration() {
        // Vibrates once for 180 ms; -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        return VibrationEffect.createOneShot(180L, -1);
    }

    public static VibrationEffect oneShotVibration(long duration) {
        return VibrationEffect.createOneShot(duration, -1);
    }

    public static VibrationEffect waveformVibration(long[] pattern) {
        // Repeat index 0 makes the whole waveform loop from its first entry until the vibration is
        // cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static OffsetDateTime toUtcDateTime(Instant instant) {
        // Keeps the same instant and shows it with a zero offset.
        return instant.atOffset(ZoneOffset.UTC);
    }

    public static void dismissKeyguard(KeyguardManager manager, Activity activity) {
        // Passing null as the callback means the caller is not told whether the keyguard was
        // dismissed.
        manager.requestDismissKeyguard(activity, null);
    }

    public static void describeMediaControls(NotificationChannel nc) {
        nc.setDescription("Controls for what is playing on your PC");
    }

    public static NotificationChannel createActionsChannel() {
        return new NotificationChannel("willy_actions", "Willy actions", 4);
    }

    public static NotificationChannel findActionsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("willy_actions");
    }

    /**
     * Unlike the other channels, the caller supplies the id here, so it must use the same id when
     * finding or posting to this channel.
     */
    public static NotificationChannel createWakeWordChannel(String id) {
        return new NotificationChannel(id, "Willy Wake Word Listener", 2);
    }

    public static void silenceChannel(NotificationChannel nc) {
        // Descriptions and sound set on a NotificationChannel only take effect if set before the
        // channel is registered; after that, the user controls them.
        nc.setSound(null, null);
    }

    public static NotificationChannel createAlertsChannel() {
        return new NotificationChannel("willy_alerts", "Willy alerts", 4);
    }

    public static NotificationChannel findCaptureChannel(NotificationManager manager) {
        return manager.getNotificationChannel("willy_capture");
    }

    public static void describeTapToFinish(NotificationChannel nc) {
        nc.setDescription("Tap to finish something you asked Willy to do on this phone");
    }

    public static NotificationChannel createWakeAlertChannel() {
        return new NotificationChannel("willy_wake_alert_channel", "Willy Wake Up Alert", 4);
    }

}
