package recording;

import java.util.ArrayList;

/** Where a recording's entries go, kept sorted. */
public final class ConfigSink {
    public final ArrayList<ConfigEntry> sortedEntries = new ArrayList<>();
}
