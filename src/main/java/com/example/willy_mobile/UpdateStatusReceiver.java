/*
 * Reacts to install-session status broadcasts for an app update. When the installer needs user
 * confirmation, it launches the confirmation Intent and also posts a notice carrying it as a
 * PendingIntent. On success it empties the cache's updates folder, and on an aborted install it
 * does nothing. Any other failure empties the same folder and posts a notice whose text depends on
 * the status code.
 */
package com.example.willy_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateStatusReceiver extends BroadcastReceiver {

    public void onReceive(android.content.Context context, android.content.Intent intent) {
        if ("com.example.willy_mobile.UPDATE_STATUS".equals(intent.getAction())) {
            // A missing status extra defaults to STATUS_FAILURE, which falls through to the
            // generic failure branch at the bottom.
            int status = intent.getIntExtra("android.content.pm.extra.STATUS", android.content.pm.PackageInstaller.STATUS_FAILURE);
            String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            // From API 33 the confirmation intent is read through IntentCompat; older versions
            // use the untyped getter.
            Intent confirm = android.os.Build.VERSION.SDK_INT >= 33
                ? (Intent) androidx.core.content.IntentCompat.getParcelableExtra(intent, "android.intent.extra.INTENT", Intent.class)
                : (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");

            Context appContext = context.getApplicationContext();
            if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                if (confirm != null) {
                    // The Intent is started from the application context rather than an activity,
                    // so it needs FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        appContext.startActivity(confirm);
                    } catch (Exception ignored) {
                    }
                    // The notice is posted even if startActivity failed, so the user can still
                    // confirm by tapping it. FLAG_IMMUTABLE keeps the PendingIntent's Intent from
                    // being changed by whoever sends it.
                    int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;
                    android.app.PendingIntent pending = android.app.PendingIntent.getActivity(appContext, 0, confirm, flags);
                    app.audio.UpdateInstaller.INSTANCE.showNotice(appContext,
                        "Tap to finish the Willy update",
                        "Android needs one tap to install it.", pending);
                }
                // Also returns when confirm is null, so a pending-user-action status without a
                // confirmation Intent shows nothing.
                return;
            }

            if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                java.io.File[] files = new java.io.File(appContext.getCacheDir(), "updates").listFiles();
                if (files != null) {
                    for (java.io.File file : files) {
                        file.delete();
                    }
                }
                return;
            }

            // An aborted install is left as it is, with no cleanup and no notice.
            if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED) {
                return;
            }

            String message2 = "Try again from Willy. ";
            if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED) {
                message2 = "Android blocked the update. Allow Willy to install updates in Settings, then try again.";
            } else if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                message2 = "Android won't update Willy in place (for example the update is signed with a different key). Reinstall Willy from apps.example.";
            } else if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE) {
                message2 = "There isn't enough free space on the phone for the update.";
            } else {
                // Unrecognized failures append the installer's own message to the generic prefix.
                // With no message, trim removes the trailing space, giving just "Try again from
                // Willy."
                if (message == null) {
                    message = "";
                }
                message2 = kotlin.text.StringsKt.trim(message2 + message).toString();
            }
            // Downloaded update files are removed on every reported failure except an abort.
            java.io.File[] files = new java.io.File(appContext.getCacheDir(), "updates").listFiles();
            if (files != null) {
                for (java.io.File file : files) {
                    file.delete();
                }
            }
            app.audio.UpdateInstaller.INSTANCE.showNotice(appContext, "Willy update didn't finish", message2, null);
        }
    }
}
