package app.audio;

/**
 * Where the PC-media controls find the Dart side: MainActivity sets the handler, and the media
 * session callback and the notification actions send their commands through it.
 */
public final class MediaBridge {
    public static volatile CommandHandler commandHandler;

    private MediaBridge() {
    }
}
