package app.audio;

import java.util.concurrent.ThreadFactory;

// kind 0 names threads for message work, any other kind for social work
public final class DaemonThreadFactory implements ThreadFactory {
        public final int kind;

        public DaemonThreadFactory(int kind) {
            this.kind = kind;
        }

        @Override // java.util.concurrent.ThreadFactory
        public final Thread newThread(Runnable runnable) {
            // Any kind other than 0, including negatives, gets the social name.
            switch (this.kind) {
                case 0: {
                    Thread thread = new Thread(runnable, "willy-messages");
                    // Daemon threads do not keep the JVM alive once other threads have ended.
                    thread.setDaemon(true);
                    return thread;
                }
                default: {
                    Thread thread = new Thread(runnable, "willy-social");
                    thread.setDaemon(true);
                    return thread;
                }
            }
        }
    }
