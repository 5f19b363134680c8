package recording;

import java.util.ArrayList;
import java.util.List;

import formats.VendorKeys;
import options.CaptureOption;

/** Collects a recording's entries, in the order they were added, and its options. */
public final class ConfigBuilder {
    public final ConfigSink sink;
    public final List<ConfigEntry> entries = new ArrayList<>();
    public final List<CaptureOption> options = new ArrayList<>();
    /** The index the next entry gets. */
    public int nextIndex;

    public ConfigBuilder(ConfigSink sink) {
        this.sink = sink;
    }

    /** Adds an option whose name is one of VendorKeys.keys, with the type given there. */
    public void addOption(CaptureOption option) throws ConfigException {
        Integer type = VendorKeys.keys.get(option.name);
        if (type == null || type != option.type) {
            throw new ConfigException("Unsupported option " + option.name);
        }
        options.add(option);
    }
}
