package app.audio;

import android.media.session.MediaSession;
import logs.Logger;

public final class MediaCallback extends MediaSession.Callback {
        @Override // android.media.session.MediaSession.Callback
        public void onPlay() {
            try {
                // The static sink is read into a local once, so it cannot turn null between the
                // check and the call.
                CommandHandler it = MediaBridge.commandHandler;
                // With no sink set, the command is dropped silently.
                if (it != null) {
                    it.invoke("play", null);
                }
            } catch (Exception ex) {
                Logger.log("command play failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onPause() {
            try {
                CommandHandler it = MediaBridge.commandHandler;
                if (it != null) {
                    it.invoke("pause", null);
                }
            } catch (Exception ex) {
                Logger.log("command pause failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onStop() {
            try {
                CommandHandler it = MediaBridge.commandHandler;
                if (it != null) {
                    it.invoke("stop", null);
                }
            } catch (Exception ex) {
                Logger.log("command stop failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSkipToNext() {
            try {
                CommandHandler it = MediaBridge.commandHandler;
                if (it != null) {
                    it.invoke("next", null);
                }
            } catch (Exception ex) {
                Logger.log("command next failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSkipToPrevious() {
            try {
                CommandHandler it = MediaBridge.commandHandler;
                if (it != null) {
                    it.invoke("prev", null);
                }
            } catch (Exception ex) {
                Logger.log("command prev failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSeekTo(long pos) {
            try {
                CommandHandler it = MediaBridge.commandHandler;
                if (it != null) {
                    // Only seek sends a payload, the position boxed as a Long. The other commands
                    // pass null.
                    it.invoke("seek", Long.valueOf(pos));
                }
            } catch (Exception ex) {
                Logger.log("command seek failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }
    }
