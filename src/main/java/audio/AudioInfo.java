package audio;

public final class AudioInfo {
    public final String text;
    public final boolean active;
    public final boolean enabled;
    public final boolean muted;
    public final int mode;

    public AudioInfo(String text, boolean active, boolean enabled, boolean muted, int mode) {
        this.text = text;
        this.active = active;
        this.enabled = enabled;
        this.muted = muted;
        this.mode = mode;
    }
}
