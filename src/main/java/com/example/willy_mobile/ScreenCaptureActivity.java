/*
 * Shows the system screen-capture consent prompt for a pending request held in
 * PhoneResults.captureMailbox, a future guarded by PhoneResults.captureLock. onCreate opens the
 * prompt only while that future is still incomplete. onActivityResult either hands the granted
 * result to ScreenCaptureService or completes the future with an error. onDestroy completes it
 * with a cancellation error if the service never started. Whichever completion comes first is the
 * one the waiting caller sees, because later complete calls on a CompletableFuture have no effect.
 */
package com.example.willy_mobile;

import logs.Logger;

import app.audio.ActivityTask;
import app.audio.PhoneResults;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.Reference;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;

import androidx.core.content.ContextCompat;

public final class ScreenCaptureActivity extends Activity {
    /**
     * Request code passed to startActivityForResult; results arriving with any other code are
     * ignored in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_CONSENT = 7410;
    /**
     * Holds the most recently created activity. onDestroy clears it only if it still points at
     * this instance, so an older activity's destruction doesn't wipe a newer one's reference.
     */
    public static volatile ScreenCaptureActivity instance;

    private static final String TAG = "WillyCapture";

    /**
     * Set once the capture service has been started; onDestroy reads it to decide whether the
     * pending request still needs an error result.
     */
    public boolean serviceStarted;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        boolean pending;
        synchronized (PhoneResults.captureLock) {
            CompletableFuture future = PhoneResults.captureMailbox;
            pending = future != null && !future.isDone();
        }
        // No request is waiting, either because none exists or because it already completed, so
        // there is nothing to ask consent for. onDestroy then finds nothing pending either.
        if (!pending) {
            finish();
            return;
        }
        try {
            MediaProjectionManager mgr = getSystemService(MediaProjectionManager.class);
            // If the manager can't be obtained or the prompt can't be launched, the catch below
            // completes the request with an error so the caller isn't left waiting.
            startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_CAPTURE_CONSENT);
        } catch (Exception e) {
            Logger.log("consent dialog failed: ", e.getMessage(), TAG);
            LinkedHashMap result = PhoneResults.errorResult("This phone can't show the screen capture prompt.");
            synchronized (PhoneResults.captureLock) {
                CompletableFuture future = PhoneResults.captureMailbox;
                if (future != null) {
                    future.complete(result);
                }
            }
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE_CONSENT) return;
        // Both RESULT_OK and non-null data are required. The service receives the result code and
        // the consent Intent as extras.
        if (resultCode == RESULT_OK && data != null) {
            try {
                Intent service = new Intent(this, ScreenCaptureService.class)
                    .putExtra("willy_capture_code", resultCode)
                    .putExtra("willy_capture_data", data);
                // From Android O the service is started as a foreground service; older versions
                // use plain startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, service);
                } else {
                    startService(service);
                }
                // Set before finish so that onDestroy leaves the pending request untouched.
                serviceStarted = true;
                Reference reference = MainActivity.instanceRef;
                if (reference != null) {
                    MainActivity m = (MainActivity) reference.get();
                    if (m != null) {
                        // A task for MainActivity is posted on the main looper 250 ms later, but
                        // only when MainActivity.instanceRef still yields an activity.
                        new Handler(Looper.getMainLooper()).postDelayed(
                            new ActivityTask(m, 1), 250);
                    }
                }
            } catch (Exception e) {
                Logger.log("service start failed: ", e.getMessage(), TAG);
                LinkedHashMap result = PhoneResults.errorResult("I couldn't start the screen capture.");
                synchronized (PhoneResults.captureLock) {
                    CompletableFuture future = PhoneResults.captureMailbox;
                    if (future != null) {
                        future.complete(result);
                    }
                }
            }
        } else {
            LinkedHashMap result = PhoneResults.errorResult(
                "You didn't approve the screen capture, so I didn't take one.");
            synchronized (PhoneResults.captureLock) {
                CompletableFuture future = PhoneResults.captureMailbox;
                if (future != null) {
                    future.complete(result);
                }
            }
        }
        // Runs after every outcome for this request code, so the activity closes once the prompt
        // has been answered.
        finish();
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        // Destroyed before the service was started: complete the pending request
        // so it isn't left waiting.
        if (!serviceStarted) {
            boolean pending;
            synchronized (PhoneResults.captureLock) {
                CompletableFuture future = PhoneResults.captureMailbox;
                pending = future != null && !future.isDone();
            }
            if (pending) {
                LinkedHashMap result = PhoneResults.errorResult("The screen capture was cancelled.");
                synchronized (PhoneResults.captureLock) {
                    CompletableFuture future = PhoneResults.captureMailbox;
                    if (future != null) {
                        future.complete(result);
                    }
                }
            }
        }
        super.onDestroy();
    }
}
