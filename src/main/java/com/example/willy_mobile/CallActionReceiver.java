/*
 * Handles a broadcast. When its action is the decline action, it cancels the notification with id
 * 9040 through NotificationManager. Any other action is ignored, and errors from the lookup or
 * cancel are swallowed.
 */
package com.example.willy_mobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.example.willy_mobile.CALL_DECLINE".equals(intent.getAction())) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.cancel(9040);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
