package app.audio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;

import com.example.willy_mobile.MainActivity;

import core.Function;
import diag.LogHelper;
import runtime.Intrinsics;
import runtime.MethodReference;

/**
 * Bound to a LaunchHelper receiver: kind 1 sends a PendingIntent, other kinds pass an Intent to
 * launch. requestCode is unboxed, so it must not be null.
 */
public final class ActivityLauncher extends MethodReference implements Function {
    public final int kind;

    public final LaunchResult invoke(Parcelable parcelable, String title, String text, Integer requestCode) {
        switch (this.kind) {
            case 0: {
                Intent intent = (Intent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.e(title, "p1");
                Intrinsics.e(text, "p2");
                return ((LaunchHelper) this.receiver).launch(intent, title, text, intValue);
            }
            case 1: {
                PendingIntent pendingIntent = (PendingIntent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.e(title, "p1");
                Intrinsics.e(text, "p2");
                LaunchHelper helper = (LaunchHelper) this.receiver;
                // Starting directly only works while the app may start activities; otherwise a notification is posted.
                if (MainActivity.isInForeground || Settings.canDrawOverlays(helper.context)) {
                    try {
                        pendingIntent.send();
                        return LaunchResult.STARTED;
                    } catch (Exception e) {
                        LogHelper.log("Direct send refused, posting a tap notification: ", e.getMessage(), "WillyPhone");
                    }
                }
                // Also reached when neither condition holds; if the notification can't be posted
                // the result is BLOCKED.
                return helper.postTapNotification(pendingIntent, title, text, intValue) ? LaunchResult.POSTED : LaunchResult.BLOCKED;
            }
            default: {
                Intent intent = (Intent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.e(title, "p1");
                Intrinsics.e(text, "p2");
                return ((LaunchHelper) this.receiver).launch(intent, title, text, intValue);
            }
        }
    }

    /**
     * The first six arguments go to MethodReference; kind picks the branch in invoke.
     */
    public ActivityLauncher(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }
}
