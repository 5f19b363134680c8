package app.audio;

/**
 * The PendingIntent launcher returns STARTED after a direct send, POSTED or BLOCKED otherwise.
 */
public enum LaunchResult {
    STARTED,
    POSTED,
    NO_HANDLER,
    BLOCKED
}
