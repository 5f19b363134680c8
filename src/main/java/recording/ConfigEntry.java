package recording;

import media.Descriptor;

/** One entry of a recording: its index and what it carries. */
public final class ConfigEntry {
    public final int index;
    public final Descriptor descriptor;

    public ConfigEntry(int index, Descriptor descriptor) {
        this.index = index;
        this.descriptor = descriptor;
    }
}
