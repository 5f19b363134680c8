package app.audio;

/**
 * The PendingIntent launcher returns OPENED after a direct send, NOTIFIED or BLOCKED otherwise.
 */
public enum LaunchResult {
    OPENED,
    NOTIFIED,
    UNAVAILABLE,
    BLOCKED
}
