/*
 * Forwards single-argument callbacks to MainActivity's UI thread, chosen by kind. Kind 0 expects a
 * Scene and wraps it in a TaskDispatcher with code 4. Any other kind expects a byte array frame
 * and uses code 3. A wrong argument type throws ClassCastException, and a null argument fails the
 * not-null check.
 */
package app.audio;

import app.tasks.TaskDispatcher;
import com.example.willy_mobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityFrameHandler implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public ActivityFrameHandler(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                Scene scene = (Scene) obj;
                Intrinsics.checkNotNullParameter(scene, "scene");
                activity.runOnUiThread(new TaskDispatcher(4, activity, scene));
                return Unit.INSTANCE;
            }
            default: {
                byte[] frame = (byte[]) obj;
                Intrinsics.checkNotNullParameter(frame, "frame");
                activity.runOnUiThread(new TaskDispatcher(3, activity, frame));
                return Unit.INSTANCE;
            }
        }
    }
}
