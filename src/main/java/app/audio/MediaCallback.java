package app.audio;

import android.media.session.MediaSession;
import D.m_2;

public final class MediaCallback extends MediaSession.Callback {
        @Override // android.media.session.MediaSession.Callback
        public void onPlay() {
            try {
                // The static sink is read into a local once, so it cannot turn null between the
                // check and the call.
                CommandSink it = MediaBridge.commandSink;
                // With no sink set, the command is dropped silently.
                if (it != null) {
                    it.send("play", null);
                }
            } catch (Exception ex) {
                m_2.k("command play failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onPause() {
            try {
                CommandSink it = MediaBridge.commandSink;
                if (it != null) {
                    it.send("pause", null);
                }
            } catch (Exception ex) {
                m_2.k("command pause failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onStop() {
            try {
                CommandSink it = MediaBridge.commandSink;
                if (it != null) {
                    it.send("stop", null);
                }
            } catch (Exception ex) {
                m_2.k("command stop failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSkipToNext() {
            try {
                CommandSink it = MediaBridge.commandSink;
                if (it != null) {
                    it.send("next", null);
                }
            } catch (Exception ex) {
                m_2.k("command next failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSkipToPrevious() {
            try {
                CommandSink it = MediaBridge.commandSink;
                if (it != null) {
                    it.send("prev", null);
                }
            } catch (Exception ex) {
                m_2.k("command prev failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }

        @Override // android.media.session.MediaSession.Callback
        public void onSeekTo(long pos) {
            try {
                CommandSink it = MediaBridge.commandSink;
                if (it != null) {
                    // Only seek sends a payload, the position boxed as a Long. The other commands
                    // pass null.
                    it.send("seek", Long.valueOf(pos));
                }
            } catch (Exception ex) {
                m_2.k("command seek failed: ", ex.getMessage(), "WillyPcMedia");
            }
        }
    }
