/*
 * Turns three-argument callbacks into work for MainActivity, chosen by kind. Kind 0 reads the
 * arguments as an id, a byte count and a total, and posts a TransferProgressTask to the activity's
 * mainHandler. Any other kind reads them as command, trigger and full text, and runs a
 * CommandRunnable on the UI thread. Each call returns Unit, so an instance can serve as a Kotlin
 * function value.
 */
package app.audio;

import com.example.willy_mobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityCallbacks implements Function3 {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        switch (kind) {
            case 0: {
                String id = (String) p0;
                // Unboxing casts: a null or non-Long argument throws here, before the id null
                // check runs.
                long bytes = (Long) p1;
                long total = (Long) p2;
                Intrinsics.checkNotNullParameter(id, "id");
                activity.mainHandler.post(new TransferProgressTask(activity, id, bytes, total, 0));
                return Unit.INSTANCE;
            }
            default: {
                String command = (String) p0;
                String trigger = (String) p1;
                String fullText = (String) p2;
                Intrinsics.checkNotNullParameter(command, "command");
                Intrinsics.checkNotNullParameter(trigger, "trigger");
                Intrinsics.checkNotNullParameter(fullText, "fullText");
                // The constructor takes trigger before command, which is the reverse of the order
                // the arguments arrive in.
                activity.runOnUiThread(new CommandRunnable(activity, trigger, command, fullText));
                return Unit.INSTANCE;
            }
        }
    }
}
