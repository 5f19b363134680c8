package app.tasks;

import app.audio.Scene;
import com.example.willy_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Sends what the audio side produced to the Dart side: kind 3 a PCM frame, kind 4 a sound scene. */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public TaskDispatcher(int kind, MainActivity activity, Object payload) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MethodChannel channel = activity.channel;
        if (channel == null) {
            return;
        }
        switch (kind) {
            case 3:
                channel.invokeMethod("audioFrame", payload);
                return;
            case 4: {
                Scene scene = (Scene) payload;
                channel.invokeMethod("soundScene", MapsKt.mapOf(
                        new Pair("category", scene.getCategory().key),
                        new Pair("description", scene.getCategory().description),
                        new Pair("label", scene.getLabel()),
                        new Pair("score", (double) scene.getScore())));
                return;
            }
        }
    }
}
