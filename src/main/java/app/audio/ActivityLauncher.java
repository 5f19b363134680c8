package app.audio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;

import com.example.willy_mobile.MainActivity;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import logs.Logger;

/**
 * Bound to a PhoneActions receiver: kind 1 sends a PendingIntent, other kinds pass an Intent to
 * launch. requestCode is unboxed, so it must not be null.
 */
public final class ActivityLauncher extends FunctionReferenceImpl implements Function4 {
    public final int kind;

    public final LaunchResult invoke(Parcelable parcelable, String title, String text, Integer requestCode) {
        switch (this.kind) {
            case 0: {
                Intent intent = (Intent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.checkNotNullParameter(title, "p1");
                Intrinsics.checkNotNullParameter(text, "p2");
                return ((PhoneActions) this.receiver).launch(intent, title, text, intValue);
            }
            case 1: {
                PendingIntent pendingIntent = (PendingIntent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.checkNotNullParameter(title, "p1");
                Intrinsics.checkNotNullParameter(text, "p2");
                PhoneActions helper = (PhoneActions) this.receiver;
                // Starting directly only works while the app may start activities; otherwise a notification is posted.
                if (MainActivity.isResumed || Settings.canDrawOverlays(helper.context)) {
                    try {
                        pendingIntent.send();
                        return LaunchResult.OPENED;
                    } catch (Exception e) {
                        Logger.log("Direct send refused, posting a tap notification: ", e.getMessage(), "WillyPhone");
                    }
                }
                // Also reached when neither condition holds; if the notification can't be posted
                // the result is BLOCKED.
                return helper.postTapNotification(pendingIntent, title, text, intValue) ? LaunchResult.NOTIFIED : LaunchResult.BLOCKED;
            }
            default: {
                Intent intent = (Intent) parcelable;
                int intValue = requestCode.intValue();
                Intrinsics.checkNotNullParameter(title, "p1");
                Intrinsics.checkNotNullParameter(text, "p2");
                return ((PhoneActions) this.receiver).launch(intent, title, text, intValue);
            }
        }
    }

    @Override
    public final Object invoke(Object parcelable, Object title, Object text, Object requestCode) {
        return invoke((Parcelable) parcelable, (String) title, (String) text, (Integer) requestCode);
    }

    /**
     * The first six arguments go to FunctionReferenceImpl; kind picks the branch in invoke.
     */
    public ActivityLauncher(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }
}
