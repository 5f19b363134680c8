package options;

/** A named metadata value of a recording, as raw bytes with a type indicator. */
public final class CaptureOption {
    public final String name;
    public final byte[] bytes;
    public final int type;

    public CaptureOption(String name, byte[] bytes, int type) {
        this.name = name;
        this.bytes = bytes;
        this.type = type;
    }
}
