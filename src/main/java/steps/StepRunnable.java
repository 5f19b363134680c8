package steps;

import app.firebase.bridge.CapabilitiesResult;
import com.example.willy_mobile.MainActivity;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * One Runnable for several follow-up steps, picked by kind: 7 answers a registered Firebase app's
 * map (first = the app, second = its TaskCompletionSource, third = the CapabilitiesResult), 11 sends
 * a PC-media command to the Dart side (first = MainActivity, second = command, third = value), 12
 * answers a phone action (first = the MethodChannel.Result, second = the result map).
 */
public final class StepRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public StepRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                ((TaskCompletionSource<Object>) second).setResult(((CapabilitiesResult) third).appToMap((FirebaseApp) first));
                break;
            case 11: {
                Map<String, Object> args = new HashMap<>();
                args.put("command", second);
                args.put("value", third);
                ((MainActivity) first).channel.invokeMethod("pcMediaCommand", args);
                break;
            }
            case 12:
                ((MethodChannel.Result) first).success(second);
                break;
        }
    }
}
