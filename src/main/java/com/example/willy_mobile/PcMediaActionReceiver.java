/*
 * Turns four media broadcast actions into string commands (play, pause, next, prev) for the shared
 * command handler in MediaBridge. The handler is read again on each broadcast, so a command is
 * silently dropped while it is null. Unknown or null actions do nothing, and an exception from the
 * handler is logged under the WillyPcMedia tag instead of leaving onReceive.
 */
package com.example.willy_mobile;

import logs.Logger;

import app.audio.CommandHandler;
import app.audio.MediaBridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PcMediaActionReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.example.willy_mobile.PCMEDIA_PLAY":
                    // The static field is copied into a local so the null check and the call use
                    // the same handler even if the field changes between them.
                    try { CommandHandler h = MediaBridge.commandHandler; if (h != null) h.invoke("play", null); } catch (Exception e) { Logger.log("command play failed: ", e.getMessage(), "WillyPcMedia"); }
                    break;
                case "com.example.willy_mobile.PCMEDIA_PAUSE":
                    try { CommandHandler h = MediaBridge.commandHandler; if (h != null) h.invoke("pause", null); } catch (Exception e) { Logger.log("command pause failed: ", e.getMessage(), "WillyPcMedia"); }
                    break;
                case "com.example.willy_mobile.PCMEDIA_NEXT":
                    try { CommandHandler h = MediaBridge.commandHandler; if (h != null) h.invoke("next", null); } catch (Exception e) { Logger.log("command next failed: ", e.getMessage(), "WillyPcMedia"); }
                    break;
                case "com.example.willy_mobile.PCMEDIA_PREV":
                    try { CommandHandler h = MediaBridge.commandHandler; if (h != null) h.invoke("prev", null); } catch (Exception e) { Logger.log("command prev failed: ", e.getMessage(), "WillyPcMedia"); }
                    break;
            }
        }
    }
}
