package session;

import recording.CaptureConfig;

/** Holds the recording a capture session writes to. */
public final class CaptureSessionHolder {
    public final CaptureConfig config;

    public CaptureSessionHolder(CaptureConfig config) {
        this.config = config;
    }
}
