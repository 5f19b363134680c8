package com.example.willy_mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.audio.ActivityTask;
import app.audio.AudioRouter;
import app.audio.CommandHandler;
import app.audio.FileUriResolver;
import app.audio.MediaBridge;
import app.audio.PcMediaNotice;
import app.audio.PhoneActions;
import app.audio.ServiceFactory;
import app.audio.SoundSceneState;
import app.firebase.bridge.BackgroundTask;
import app.firebase.bridge.CapabilitiesResult;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The app's start: opens the "willy/phone" channel to the Dart side and answers its calls with the
 * phone actions, the audio frames, the sound scene, the file resolver, the wake word and the PC media
 * notification; it also registers the Firebase core plugin on the same engine.
 */
public class MainActivity extends FlutterActivity {
    public static WeakReference<MainActivity> instanceRef;
    /** True between onResume and onPause, while Android lets the app start activities. */
    public static volatile boolean isResumed;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String tag = "WillyMain";
    public MethodChannel channel;
    public final Lazy<AudioRouter> audioRouter = LazyKt.lazy(new ServiceFactory(this, 0));
    public final Lazy<PhoneActions> phoneActions = LazyKt.lazy(new ServiceFactory(this, 1));
    public final Lazy<FileUriResolver> fileUriResolver = LazyKt.lazy(new ServiceFactory(this, 2));
    public final Lazy<SoundSceneState> soundScene = LazyKt.lazy(new ServiceFactory(this, 3));
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final PcMediaNotice pcMedia = new PcMediaNotice(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instanceRef = new WeakReference<>(this);
        MediaBridge.commandHandler = new CommandHandler(0, this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "willy/phone");
        channel.setMethodCallHandler(this::onMethodCall);
        new CapabilitiesResult(getApplicationContext()).register(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        mainHandler.post(new ActivityTask(this, 0));
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    /** Asks the Dart side to read the phone's state again, e.g. after a trip to the settings. */
    public void refresh() {
        channel.invokeMethod("refresh", null);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "phoneAction": {
                String action = call.argument("action");
                Map<String, Object> args = call.argument("args");
                pool.execute(new BackgroundTask(phoneActions.getValue(), action, args, this, result));
                break;
            }
            case "audioStart":
                audioRouter.getValue().start();
                result.success(null);
                break;
            case "audioStop":
                audioRouter.getValue().stop();
                result.success(null);
                break;
            case "soundSceneStart":
                soundScene.getValue().start();
                result.success(null);
                break;
            case "soundSceneStop":
                soundScene.getValue().stop();
                result.success(null);
                break;
            case "wakeWordStart":
                ContextCompat.startForegroundService(this, new Intent(this, WillyWakeWordService.class));
                result.success(null);
                break;
            case "wakeWordStop":
                stopService(new Intent(this, WillyWakeWordService.class));
                result.success(null);
                break;
            case "pcMediaUpdate": {
                String title = call.argument("title");
                boolean playing = call.argument("playing");
                pcMedia.update(title, playing);
                result.success(null);
                break;
            }
            case "pcMediaClear":
                pcMedia.clear();
                result.success(null);
                break;
            case "resolveFileUri": {
                String uri = call.argument("uri");
                String id = call.argument("id");
                pool.execute(() -> {
                    try {
                        String path = fileUriResolver.getValue().resolve(uri, id);
                        mainHandler.post(() -> result.success(path));
                    } catch (Exception e) {
                        mainHandler.post(() -> result.error("resolve_failed", e.getMessage(), null));
                    }
                });
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
