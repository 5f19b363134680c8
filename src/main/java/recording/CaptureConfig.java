package recording;

/** A recording being set up: its builder, and whether it has been closed. */
public final class CaptureConfig {
    public final ConfigBuilder builder;
    public boolean closed;

    public CaptureConfig(ConfigBuilder builder) {
        this.builder = builder;
    }
}
