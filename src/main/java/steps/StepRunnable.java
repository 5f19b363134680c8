package steps;

import app.firebase.bridge.CapabilitiesResult;
import apps.AppRegistry;
import com.example.willy_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import tasks.TaskCompletion;

import java.util.HashMap;
import java.util.Map;

/**
 * One Runnable for several follow-up steps, picked by kind: 7 answers a registered Firebase app's
 * map (a = the app, b = its TaskCompletion, c = the CapabilitiesResult), 11 sends a PC-media command to the
 * Dart side (a = MainActivity, b = command, c = value), 12 answers a phone action (a = the
 * MethodChannel.Result, b = the result map).
 */
public final class StepRunnable implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public StepRunnable(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                ((TaskCompletion<Object>) b).succeed(((CapabilitiesResult) c).appToMap((AppRegistry) a));
                break;
            case 11: {
                Map<String, Object> args = new HashMap<>();
                args.put("command", b);
                args.put("value", c);
                ((MainActivity) a).channel.invokeMethod("pcMediaCommand", args);
                break;
            }
            case 12:
                ((MethodChannel.Result) a).success(b);
                break;
        }
    }
}
