package com.example.willy_mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.ServiceCompat;
import androidx.core.content.IntentCompat;

import app.audio.NotificationChannels;
import app.audio.PhoneResults;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kotlin.Pair;
import logs.Logger;

/**
 * Takes one frame of the screen through the MediaProjection the user approved, answers the
 * waiting capture with it as a base64 JPEG, and stops.
 */
public final class ScreenCaptureService extends Service {
    private static final String TAG = "WillyCapture";
    private static final int NOTIFICATION_ID = 7411;
    static final long CAPTURE_DELAY_MS = 800;

    MediaProjection projection;
    VirtualDisplay display;
    ImageReader reader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (NotificationChannels.findCaptureChannel(manager) == null) {
            manager.createNotificationChannel(NotificationChannels.createCaptureChannel("Screen capture"));
        }
        Notification notification = new Notification.Builder(this, "willy_capture")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Willy is taking a screenshot")
            .build();
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // ScreenCaptureActivity moves Willy's task to the back 250 ms after it starts this service;
        // the capture waits past that switch so that its frame shows the app behind Willy.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                int code = intent.getIntExtra("willy_capture_code", 0);
                Intent data = IntentCompat.getParcelableExtra(intent, "willy_capture_data", Intent.class);
                projection = getSystemService(MediaProjectionManager.class).getMediaProjection(code, data);
                capture();
            } catch (Exception e) {
                Logger.log("capture failed: ", e.getMessage(), TAG);
                finish(PhoneResults.errorResult("I couldn't capture the screen."));
            }
        }, CAPTURE_DELAY_MS);
        return START_NOT_STICKY;
    }

    private void capture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireNextImage();
            if (image != null) {
                Map<String, Object> result;
                try {
                    result = encode(image, width, height);
                } catch (Exception e) {
                    Logger.log("frame unreadable: ", String.valueOf(e), TAG);
                    result = PhoneResults.errorResult("I couldn't capture the screen.");
                } finally {
                    image.close();
                }
                finish(result);
            }
        }, null);
        // Android 14 refuses a virtual display to a projection without a callback.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                finish(PhoneResults.errorResult("The screen capture was stopped before it got a picture."));
            }
        }, null);
        display = projection.createVirtualDisplay("willy_capture", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    /** The frame as a JPEG in base64, in the form of a prepared photo's result. */
    private static Map<String, Object> encode(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Rows may be padded past the screen's width; the bitmap takes the padding and is cut back.
        int rowWidth = plane.getRowStride() / plane.getPixelStride();
        Bitmap padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        Bitmap bitmap = rowWidth == width ? padded : Bitmap.createBitmap(padded, 0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream(262144);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        if (bitmap != padded) {
            bitmap.recycle();
        }
        padded.recycle();
        return PhoneResults.successResult("Screenshot taken.",
            new Pair("image_base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)),
            new Pair("format", "jpeg"),
            new Pair("width", width),
            new Pair("height", height));
    }

    /** Answers the waiting capture (a no-op when it is already answered), then stops. */
    private void finish(Map<String, Object> result) {
        synchronized (PhoneResults.captureLock) {
            CompletableFuture<Map<String, Object>> mailbox = PhoneResults.captureMailbox;
            if (mailbox != null) {
                mailbox.complete(result);
            }
        }
        release();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void release() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (projection != null) {
            MediaProjection stopping = projection;
            projection = null;
            stopping.stop();
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
