/*
 * Function0 whose which code selects which helper object to build for the activity. Code 0 builds
 * an AudioRouter with frame handler code 1, and code 1 builds a PhoneActions. Code 2 builds a
 * FileUriResolver with activity callbacks code 0, and any other value builds a SoundSceneState
 * with frame handler code 0. Every call creates new instances, so invoking it twice gives two
 * separate objects.
 */
package app.audio;

import app.permissions.PermissionStore;

import com.example.willy_mobile.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ServiceFactory implements Function0 {
    public final int which;
    public final MainActivity activity;

    public ServiceFactory(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int i = this.which;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    MainActivity activity = this.activity;
                    ActivityCallbacks callbacks = new ActivityCallbacks(activity, 0);
                    return new FileUriResolver(activity, callbacks);
                } else {
                    MainActivity activity2 = this.activity;
                    ActivityFrameHandler handler = new ActivityFrameHandler(activity2, 0);
                    return new SoundSceneState(activity2, handler);
                }
            } else {
                // A new PermissionStore is created on each call and passed straight to
                // PhoneActions.
                PermissionStore store = new PermissionStore();
                MainActivity activity3 = this.activity;
                return new PhoneActions(activity3, store);
            }
        } else {
            MainActivity activity4 = this.activity;
            ActivityFrameHandler handler2 = new ActivityFrameHandler(activity4, 1);
            return new AudioRouter(activity4, handler2);
        }
    }
}
