package com.example.willy_mobile;

import android.service.notification.NotificationListenerService;

/** Gives the phone skills the active notifications while Android keeps the listener connected. */
public class WillyNotificationListenerService extends NotificationListenerService {
    public static volatile WillyNotificationListenerService instance;
    public static volatile boolean isConnected;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        isConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        isConnected = false;
        instance = null;
        super.onListenerDisconnected();
    }
}
