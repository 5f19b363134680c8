/*
 * Runs as a foreground service that keeps a SpeechRecognizer listening with partial results and
 * checks each transcript for a "hey willy" phrase. onCreate creates the notification channel,
 * posts the ongoing notification and creates the recognizer, then starts the first listen.
 * SpeechListener receives the recognizer's events, and the public deliverResults and
 * scheduleRestart let other code drive this service. The alerted flag is reset by every listen, so
 * the vibration alert fires at most once per listening pass. The command that follows the phrase
 * reaches MainActivity only from a final result.
 */
package com.example.willy_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import app.audio.ActivityCallbacks;
import app.audio.NotificationChannels;
import app.audio.SpeechListener;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that keeps a recognizer listening for "Hey Willy". When it is heard the phone is
 * alerted, and the words after it go to the Dart side through MainActivity.
 */
public final class WillyWakeWordService extends Service {
    static final String CHANNEL_ID = "willy_wake_word_channel";
    static final int NOTIFICATION_ID = 9030;
    static final int WAKE_ALERT_ID = 9031;
    /**
     * Matches "hey willy", "Hey, Willie" and similar phrases in any case; the \b anchors keep it
     * from matching inside longer words.
     */
    private static final Pattern TRIGGER = Pattern.compile("\\bhey,?\\s+will(?:y|ie)\\b", Pattern.CASE_INSENSITIVE);

    public final String tag = "WillyWakeWord";
    /**
     * Restarts are posted to the main looper, which is the thread SpeechRecognizer calls are meant
     * to run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable restart = this::listen;
    private SpeechRecognizer recognizer;
    private boolean alerted;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel = NotificationChannels.createWakeWordChannel(CHANNEL_ID);
        NotificationChannels.describeVoiceListener(channel);
        NotificationChannels.silenceChannel(channel);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // This runs after the channel is created because the notification names CHANNEL_ID.
        // NOTIFICATION_ID differs from WAKE_ALERT_ID, so a wake alert never replaces this ongoing
        // notification.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Willy is listening")
                .setContentText("Say \"Hey Willy\" and what you need")
                .setOngoing(true)
                .build());
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new SpeechListener(this, 1));
        listen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and starts listening again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Any pending restart is dropped first, so listen cannot run on a recognizer that has
        // already been destroyed.
        handler.removeCallbacks(restart);
        recognizer.destroy();
        super.onDestroy();
    }

    private void listen() {
        // Each new listening pass may raise the wake alert once more.
        alerted = false;
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    public void scheduleRestart(long ms) {
        // Removing the pending restart first means repeated calls keep only the latest delay, so
        // restarts do not stack.
        handler.removeCallbacks(restart);
        handler.postDelayed(restart, ms);
    }

    /**
     * The wake word in a partial result alerts the phone at once; a final result also hands the
     * command after it to MainActivity.
     */
    public static void deliverResults(WillyWakeWordService service, Bundle bundle, boolean isFinal) {
        // A null bundle or an empty list gives empty text, which cannot match, so nothing happens.
        // Only the top hypothesis is checked.
        ArrayList<String> texts = bundle != null ? bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        String fullText = texts != null && !texts.isEmpty() ? texts.get(0).trim() : "";
        Matcher trigger = TRIGGER.matcher(fullText);
        if (!trigger.find()) {
            return;
        }
        Log.d(service.tag, "Service: wake word in \"" + fullText + "\" (final " + isFinal + ")");
        if (!service.alerted) {
            service.alerted = true;
            service.raiseWakeAlert();
        }
        if (!isFinal) {
            return;
        }
        // For "Hey Willy, turn on the lights" the match ends after "Willy". Stripping the leading
        // ", " leaves "turn on the lights".
        String command = fullText.substring(trigger.end()).replaceFirst("^[\\s,.!?]+", "");
        Reference<MainActivity> reference = MainActivity.instanceRef;
        MainActivity activity = reference != null ? reference.get() : null;
        // If the activity is gone, the command is dropped, but the alert has already been raised.
        if (activity != null) {
            new ActivityCallbacks(activity, 1).invoke(command, trigger.group(), fullText);
        }
    }

    private void raiseWakeAlert() {
        NotificationChannel channel = NotificationChannels.createWakeAlertChannel();
        NotificationChannels.describeWakeAlert(channel);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        Intent open = new Intent(this, MainActivity.class).setAction("com.example.willy_mobile.ASSIST")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Because WAKE_ALERT_ID is fixed, a new alert replaces the previous one. Tapping it opens
        // MainActivity with the ASSIST action and dismisses the alert.
        manager.notify(WAKE_ALERT_ID, new Notification.Builder(this, channel.getId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Hey Willy")
                .setContentText("Willy heard you")
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.vibrate(NotificationChannels.shortVibration());
        }
    }
}
